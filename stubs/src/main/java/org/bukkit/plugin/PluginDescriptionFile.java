/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.plugin;

import java.util.List;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.permissions.Permission;

/** What plugin.yml says; the same data as {@link PluginMeta}. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;
    private final List<Permission> permissions;

    public PluginDescriptionFile(String name, String version, String main, List<String> authors, List<Permission> permissions) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.authors = List.copyOf(authors);
        this.permissions = List.copyOf(permissions);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    @Override
    public List<String> getAuthors() {
        return authors;
    }

    @Override
    public List<Permission> getPermissions() {
        return permissions;
    }
}
