/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package io.papermc.paper.configuration;

public interface ServerConfiguration {
    boolean isProxyOnlineMode();
}
