/* Stand-in for the PlaceholderAPI (not the real one): expansions register here and replace %identifier_params%. */
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderHook {
    /**
     * Always null here, whereas the real hook passes the request on to onPlaceholderRequest.
     */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }
}
