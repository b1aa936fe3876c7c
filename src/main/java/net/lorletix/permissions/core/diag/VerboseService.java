package net.lorletix.permissions.core.diag;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.permissions.ShadowPerms;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Streams node evaluations to the senders who enabled verbose output, filtered
 * by node prefix and player name and rate limited per second.
 *
 * <p>Each player sender has its own session; the console has a single one.</p>
 */
public final class VerboseService {
    private final ShadowPerms core;
    /**
     * The players currently receiving verbose output.
     */
    private final Map<UUID, Listener> listeners = new ConcurrentHashMap<>();
    /**
     * True while any listener exists. {@link #record} reads this first so the
     * evaluation hot path does no work when verbose is off.
     */
    private volatile boolean active;
    /**
     * Not volatile; record reads it without synchronisation.
     */
    private Listener console;

    public VerboseService(final ShadowPerms core) {
        this.core = core;
    }

    /**
     * Whether any viewer is listening.
     *
     * @return true while verbose output is being streamed to at least one viewer
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Starts streaming for a sender, replacing any verbose session they already have.
     */
    public void enable(final CommandSender sender, final String nodeFilter, final String playerFilter) {
        final Listener listener = new Listener(sender, nodeFilter.toLowerCase(Locale.ROOT),
            playerFilter.toLowerCase(Locale.ROOT));
        // Players are keyed by UUID, so enabling again replaces their session and resets its rate
        // window.
        if (sender instanceof Player player) {
            this.listeners.put(player.getUniqueId(), listener);
        } else {
            this.console = listener;
        }
        // Set after the listener is stored, so record never skips a listener that already exists.
        this.active = true;
    }

    /**
     * Stops streaming for a sender (or the console).
     *
     * @param sender the sender whose listening session is turned off
     * @return true when the sender had a session to turn off
     */
    public boolean disable(final CommandSender sender) {
        final boolean removed;
        if (sender instanceof Player player) {
            removed = this.listeners.remove(player.getUniqueId()) != null;
        } else {
            removed = this.console != null;
            this.console = null;
        }
        // Recomputed from what is left, so disabling one sender keeps output going to the others.
        this.active = !this.listeners.isEmpty() || this.console != null;
        return removed;
    }

    /**
     * Turns verbose output off for every listener, including the console.
     */
    public void disableAll() {
        this.listeners.clear();
        this.console = null;
        this.active = false;
    }

    /**
     * Whether a sender is currently listening.
     *
     * @param sender the sender to check
     * @return true when the sender has an active listening session
     */
    public boolean isListening(final CommandSender sender) {
        return sender instanceof Player player
            ? this.listeners.containsKey(player.getUniqueId()) : this.console != null;
    }

    /**
     * Records one evaluation, streaming it to the listeners whose filters
     * match. Listeners overflowing the configured rate cap are told
     * once that they are being rate limited.
     *
     * @param subject the player the node was evaluated for
     * @param node    the node
     * @param value   the resolved value
     * @param origin  the recorded origin
     */
    public void record(final Player subject, final String node, final boolean value, final String origin) {
        // Cheap exit checked first; this runs on every permission evaluation.
        if (!this.active) {
            return;
        }
        try {
            // The field is read once, so a disable on another thread cannot null it between the
            // check and the emit.
            final Listener console = this.console;
            if (console != null) {
                console.emit(this.core, subject, node, value, origin);
            }
            for (final Listener listener : this.listeners.values()) {
                listener.emit(this.core, subject, node, value, origin);
            }
        } catch (final Exception ignored) {
            // Never let telemetry destabilise the permission check being observed.
        }
    }

    private static final class Listener {
        private final CommandSender sender;
        private final String nodeFilter;
        private final String playerFilter;
        /**
         * Both fields start at 0, so the first emit always opens a new window.
         */
        private long windowStart;
        private int emittedInWindow;

        private Listener(final CommandSender sender, final String nodeFilter, final String playerFilter) {
            this.sender = sender;
            this.nodeFilter = nodeFilter;
            this.playerFilter = playerFilter;
        }

        void emit(final ShadowPerms core, final Player subject, final String node,
                  final boolean value, final String origin) {
            // The node filter is a lowercase prefix match against the node as given; an empty
            // filter matches all.
            if (!this.nodeFilter.isEmpty() && !node.startsWith(this.nodeFilter)) {
                return;
            }
            // The player filter needs an exact, case-insensitive name match.
            if (!this.playerFilter.isEmpty()
                && !subject.getName().toLowerCase(Locale.ROOT).equals(this.playerFilter)) {
                return;
            }
            final long now = System.currentTimeMillis();
            // A window opens at the first emit more than 1000 ms after the last one, not on fixed
            // second boundaries.
            if (now - this.windowStart > 1000L) {
                this.windowStart = now;
                this.emittedInWindow = 0;
            }
            final int limit = core.config().verboseMaxLines;
            if (this.emittedInWindow >= limit) {
                // The counter is pushed to limit + 1 once, so the rate-limited notice goes out
                // once per window; with limit 50 lines 1–50 are sent, then one notice, then
                // silence.
                if (this.emittedInWindow == limit) {
                    this.emittedInWindow++;
                    core.lang().send(this.sender, "verbose.rate-limited", "count", limit);
                }
                return;
            }
            this.emittedInWindow++;
            core.lang().send(this.sender, "verbose.line",
                "player", subject.getName(), "node", node,
                "value", core.lang().raw(this.sender, value ? "common.allowed" : "common.denied"),
                "origin", origin);
        }
    }
}
