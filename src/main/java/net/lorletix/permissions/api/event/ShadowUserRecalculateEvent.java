/*
 * Tells Bukkit listeners that a user's data was recalculated and why. The user and reason are
 * fixed at construction, and the event cannot be cancelled.
 */
package net.lorletix.permissions.api.event;

import net.lorletix.permissions.api.model.User;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a user's data is recalculated, with the {@link Reason} for it.
 */
public class ShadowUserRecalculateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public enum Reason {USER_CHANGED, GROUP_CHANGED, CONTEXT_CHANGED, EXPIRY, SYNC, RELOAD, LOAD}

    private final User user;
    private final Reason reason;

    public ShadowUserRecalculateEvent(User user, Reason reason, boolean async) {
        // As with the load event, this flag tells Bukkit whether the event is fired off the main
        // thread.
        super(async);
        this.user = user;
        this.reason = reason;
    }

    public User getUser() {
        return user;
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
