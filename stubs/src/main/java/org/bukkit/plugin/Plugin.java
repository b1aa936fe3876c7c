/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();

    File getDataFolder();

    Server getServer();

    void onEnable();

    void onDisable();
}
