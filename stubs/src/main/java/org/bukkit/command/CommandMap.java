/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.command;

public interface CommandMap {
    /** Registers the command under its name and aliases, and under {@code fallbackPrefix:name}. */
    boolean register(String fallbackPrefix, Command command);
}
