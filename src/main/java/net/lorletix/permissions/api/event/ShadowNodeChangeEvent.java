/*
 * Carries one node change on a holder to Bukkit listeners. Holder, node, action and acting sender
 * are fixed by the constructor, and only the cancelled flag can change afterwards, so a listener
 * can veto through setCancelled. Listeners are registered on one static handler list, which both
 * getHandlers and getHandlerList return.
 */
package net.lorletix.permissions.api.event;

import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.PermissionHolder;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a node on a permission holder is added, replaced, removed or
 * expires. Cancellable.
 */
public class ShadowNodeChangeEvent extends Event implements Cancellable {
    /**
     * One list is shared by every instance, and Bukkit's event system looks it up through the
     * static getHandlerList accessor.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PermissionHolder holder;
    private final Node node;
    private final Action action;
    private final CommandSender actor;
    /**
     * Starts false and changes only when a listener calls setCancelled.
     */
    private boolean cancelled;

    public ShadowNodeChangeEvent(PermissionHolder holder, Node node, Action action, CommandSender actor) {
        this.holder = holder;
        this.node = node;
        this.action = action;
        this.actor = actor;
    }

    public PermissionHolder getHolder() {
        return holder;
    }

    public Node getNode() {
        return node;
    }

    public Action getAction() {
        return action;
    }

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

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Action {
        ADD, REPLACE, REMOVE, EXPIRE
    }
}
