/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package io.papermc.paper.plugin.configuration;

import java.util.List;

import org.bukkit.permissions.Permission;

public interface PluginMeta {
    String getName();

    String getVersion();

    List<String> getAuthors();

    List<Permission> getPermissions();
}
