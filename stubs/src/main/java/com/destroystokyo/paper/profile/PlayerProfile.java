/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
    boolean hasTextures();

    boolean completeFromCache(boolean lookupUUID, boolean onlineMode);
}
