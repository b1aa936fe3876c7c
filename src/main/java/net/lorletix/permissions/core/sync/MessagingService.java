package net.lorletix.permissions.core.sync;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.event.ShadowUserRecalculateEvent;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.storage.StorageService;
import net.lorletix.permissions.core.util.Uuids;

/**
 * Keeps several servers on the same database consistent.
 *
 * <p>Every change is published as a message in the database; other servers
 * poll for new messages and reload the affected holders. Old messages are
 * removed by {@link #prune()}.
 *
 * <p>Echo suppression: the writer is stamped
 * {@code <truncated serverId>#<instance id>}, and this server skips messages
 * carrying its own stamp. A message from another instance with the same
 * (truncated) server-id means two servers share one server-id;
 * {@link #reportSharedId} then logs a one-time warning.
 */
public final class MessagingService {

    public static final String TYPE_USER = "USER";
    public static final String TYPE_GROUP = "GROUP";
    public static final String TYPE_TRACK = "TRACK";
    public static final String TYPE_ALL = "ALL";

    /** Maximum length of the server-id part of the writer stamp. */
    private static final int ID_ROOM = 39;

    private final ShadowPerms core;
    /**
     * Random per instance, so a restart on the same server-id gets a new stamp and does not skip
     * messages from its own earlier life.
     */
    private final String instanceTag = String.format("%08x", ThreadLocalRandom.current().nextInt());

    /** Highest processed message, for this instance only. */
    private volatile long cursor;
    /** When the last foreign message arrived, or the start before any did; drives the poll back-off. */
    private volatile long lastMessageAt;
    private volatile boolean started;
    private volatile boolean duplicateIdReported;

    public MessagingService(ShadowPerms core) {
        this.core = core;
    }

    private String origin() {
        return trimmedId() + "#" + instanceTag;
    }

    private String trimmedId() {
        String id = core.config().serverId;
        // Example: a 50-character server-id is cut to its first 39 characters, both in the stamp
        // and in the duplicate check.
        return id.length() <= ID_ROOM ? id : id.substring(0, ID_ROOM);
    }

    /**
     * Warns once when another server on this database carries the same
     * (truncated) server-id as this server.
     */
    private void reportSharedId(String writer) {
        if (duplicateIdReported || writer == null) {
            return;
        }
        // The last '#' is used, so a server-id that itself contains '#' still splits correctly
        // from the 8-hex-digit instance tag.
        int hash = writer.lastIndexOf('#');
        String id = hash >= 0 ? writer.substring(0, hash) : writer;
        // Messages carrying this server's full stamp are already excluded by poll(origin()). Any
        // remaining match on the id part therefore comes from another instance.
        if (!id.equals(trimmedId())) {
            return;
        }
        duplicateIdReported = true;
        core.logger().warning("Another server on this database uses the same server-id \""
                + core.config().serverId + "\". Synchronisation still works, but the server="
                + core.config().serverId + " context now matches both servers: give each server "
                + "its own server-id in config.yml.");
    }

    public boolean isEnabled() {
        // Local storage is never shared between servers, so there is nothing to synchronise.
        return core.config().syncEnabled && core.storage().isConnected() && !core.storage().isLocal();
    }

    /**
     * Starts the poll from the current end so historical messages are never
     * replayed.
     */
    public void start() {
        if (!isEnabled() || started) {
            return;
        }
        started = true;
        // Quiet is counted from the start, so a fresh server polls at the configured interval.
        lastMessageAt = System.currentTimeMillis();
        // The cursor is set asynchronously, so a poll running before it completes sees the old
        // value of 0.
        core.storage().async(() -> cursor = core.storage().lastMessageId());
        core.logger().info("Multi-server synchronisation is active (server-id: " + core.config().serverId + ").");
    }

    public void stop() {
        started = false;
    }

    // --- publishing ------------------------------------------------------

    public void publishUser(UUID uuid) {
        publish(TYPE_USER, uuid.toString());
    }

    public void publishGroup(String group) {
        publish(TYPE_GROUP, group);
    }

    public void publishTrack(String track) {
        publish(TYPE_TRACK, track);
    }

    public void publishAll() {
        publish(TYPE_ALL, "");
    }

    private void publish(String type, String payload) {
        if (!isEnabled()) {
            return;
        }
        String writer = origin();
        // Pending edits are written first, so the other servers read the change they are told of.
        core.tasks().async(() -> {
            core.holders().flushDirtyAndWait();
            core.storage().publish(writer, type, payload);
        });
    }

    // --- polling ---------------------------------------------------------

    /** Backs off the poll interval while no messages have arrived for a while. */
    public long nextDelaySeconds() {
        long quiet = (System.currentTimeMillis() - lastMessageAt) / 1000L;
        int base = core.config().syncPollInterval;
        // Example: with a base of 5s, polling is every 5s, then 10s after 2 minutes of quiet, then
        // 30s after 10 minutes. A base above a tier is never lowered.
        if (quiet > 600) {
            return Math.max(base, 30);
        }
        if (quiet > 120) {
            return Math.max(base, 10);
        }
        return base;
    }

    public void poll() {
        if (!isEnabled()) {
            return;
        }
        List<StorageService.MessageRow> messages = core.storage().poll(cursor, origin());
        if (messages.isEmpty()) {
            return;
        }
        lastMessageAt = System.currentTimeMillis();
        for (StorageService.MessageRow message : messages) {
            // Math.max keeps the cursor from moving backwards if rows arrive out of id order.
            cursor = Math.max(cursor, message.id());
            reportSharedId(message.serverId());
            handle(message);
        }
    }

    private void handle(StorageService.MessageRow message) {
        switch (message.type()) {
            case TYPE_USER -> {
                Optional<UUID> uuid = Uuids.parse(message.payload());
                uuid.ifPresent(this::reloadUser);
            }
            case TYPE_GROUP -> reloadGroup(message.payload());
            // A track change, like ALL, falls back to a full reload.
            case TYPE_TRACK, TYPE_ALL -> reloadEverything();
            default -> core.logger().fine("Unknown sync message type: " + message.type());
        }
    }

    private void reloadUser(UUID uuid) {
        UserImpl loaded = core.holders().user(uuid);
        if (loaded == null) {
            // Not cached on this server, so there is nothing to reload.
            return;
        }
        // The user is unloaded before reloading so the blocking load reads from storage instead of
        // returning the cached copy.
        core.holders().unloadUser(uuid);
        UserImpl fresh = core.holders().loadUserBlocking(uuid, loaded.rawUsername());
        if (fresh != null) {
            runOnMain(() -> {
                core.injector().refresh(uuid);
                core.plugin().getServer().getPluginManager().callEvent(
                        new ShadowUserRecalculateEvent(fresh, ShadowUserRecalculateEvent.Reason.SYNC, false));
            });
        }
    }

    private void reloadGroup(String name) {
        // Reload all groups rather than tracking every dependent one by one.
        core.holders().loadAll();
        GroupImpl group = core.holders().group(name);
        // Falls back to the message's name when the group no longer exists after the reload, for
        // example because it was deleted.
        core.holders().invalidateDependents(group != null ? group.name() : name);
        runOnMain(() -> core.injector().installAll());
    }

    private void reloadEverything() {
        // Local unsaved changes are written first so the reload does not overwrite them with older
        // database state.
        core.holders().flushDirtyAndWait();
        core.holders().loadAll();
        core.holders().reloadCachedUsers();
        core.holders().invalidateAll();
        runOnMain(() -> core.injector().installAll());
    }

    private void runOnMain(Runnable task) {
        core.tasks().global(task);
    }

    /** Polls immediately on the storage thread. */
    public void forcePoll() {
        core.storage().async(this::poll);
    }

    /** Deletes messages older than the configured time-to-live. */
    public void prune() {
        if (!isEnabled()) {
            return;
        }
        // syncMessageTtl is in seconds; 1000L makes the multiplication long.
        long cutoff = System.currentTimeMillis() - core.config().syncMessageTtl * 1000L;
        core.storage().async(() -> core.storage().pruneMessages(cutoff));
    }
}
