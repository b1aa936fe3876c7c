/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit;

public interface World {
    String getName();

    Environment getEnvironment();

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
