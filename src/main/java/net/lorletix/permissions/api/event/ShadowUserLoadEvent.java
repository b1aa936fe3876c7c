/*
 * Announces a loaded user to Bukkit listeners; it carries only the user and cannot be cancelled.
 */
package net.lorletix.permissions.api.event;

import net.lorletix.permissions.api.model.User;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a user's data has been loaded. Not cancellable.
 */
public class ShadowUserLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final User user;

    public ShadowUserLoadEvent(User user, boolean async) {
        // The flag is passed to Bukkit's Event: an event marked async must be fired off the main
        // server thread, and an unmarked one must be fired on it.
        super(async);
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
