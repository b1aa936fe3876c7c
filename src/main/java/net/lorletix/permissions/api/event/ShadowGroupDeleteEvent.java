package net.lorletix.permissions.api.event;

import net.lorletix.permissions.api.model.Group;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a group is deleted. Cancellable: a cancelled delete keeps the group.
 */
public class ShadowGroupDeleteEvent extends Event implements Cancellable {
    /**
     * Bukkit finds an event's listeners through this list, so every event class keeps its own
     * static one.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Group group;
    private final CommandSender actor;
    private boolean cancelled;

    /**
     * @param group the group to be deleted
     * @param actor the sender that caused it, or null
     */
    public ShadowGroupDeleteEvent(Group group, CommandSender actor) {
        this.group = group;
        this.actor = actor;
    }

    /**
     * The group still exists while the event runs, and is removed only if no listener cancels.
     */
    public Group getGroup() {
        return group;
    }

    /**
     * Null when no sender caused the delete.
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
