/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.event;

/** One per event class; the stand-in host keeps the registered handlers itself. */
public class HandlerList {
}
