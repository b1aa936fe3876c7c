package net.lorletix.permissions.api.event;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a group is created. Cancellable: a cancelled create makes no group.
 */
public class ShadowGroupCreateEvent extends Event implements Cancellable {
    /**
     * Bukkit finds an event's listeners through this list, so every event class keeps its own
     * static one.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String name;
    private final CommandSender actor;
    private boolean cancelled;

    /**
     * @param name the lower-case name of the group to be created
     * @param actor the sender that caused it, or null
     */
    public ShadowGroupCreateEvent(String name, CommandSender actor) {
        // The name is stored as given; callers pass it already lower-cased.
        this.name = name;
        this.actor = actor;
    }

    /**
     * The name of a group that does not exist yet, so there is no Group object to hand out.
     */
    public String getName() {
        return name;
    }

    /**
     * Null when no sender caused the create.
     */
    public CommandSender getActor() {
        return actor;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit requires this static method on every event class it fires; it returns the same list
     * as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
