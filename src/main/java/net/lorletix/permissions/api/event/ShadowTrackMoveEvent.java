package net.lorletix.permissions.api.event;

import net.lorletix.permissions.api.model.Track;
import net.lorletix.permissions.api.model.User;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a user is promoted or demoted along a track. Cancellable.
 *
 * <p>{@link #getFrom()} is the group the move starts from, {@link #getTo()} the
 * group it leads to, and {@link #getDirection()} tells promotion and demotion
 * apart.</p>
 */
public class ShadowTrackMoveEvent extends Event implements Cancellable {
    /**
     * Shared by all instances, as Bukkit requires one handler list per event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final User user;
    private final Track track;
    /**
     * from and to are group names as strings, not Group objects.
     */
    private final String from;
    private final String to;
    private final Direction direction;
    private final CommandSender actor;
    /**
     * Starts false; listeners set it to ask the firing code to abort the move.
     */
    private boolean cancelled;

    public ShadowTrackMoveEvent(User user, Track track, String from, String to, Direction direction, CommandSender actor) {
        this.user = user;
        this.track = track;
        this.from = from;
        this.to = to;
        this.direction = direction;
        this.actor = actor;
    }

    public User getUser() {
        return user;
    }

    public Track getTrack() {
        return track;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Direction getDirection() {
        return direction;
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

    /**
     * Bukkit finds this static method by reflection when a listener registers, so it must stay.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Direction {PROMOTE, DEMOTE}
}
