/*
 * Writes the holders' groups, tracks and, on request, users to one pretty-printed UTF-8 JSON
 * document, and applies such a document back to storage and the in-memory holders. An import runs
 * through apply(): an optional wipe, then groups, tracks and users, all while the holders are in
 * bulk mode, followed by a reload, default creation, cache invalidation and a sync publish.
 * readNodes is shared by imports and snapshot loading, and drops some nodes while recording
 * translatable Notes. Snapshots are user-less exports that are loaded straight into the holders
 * without touching storage. Backups are full exports to timestamped files, and Report carries the
 * import counts.
 */
package net.lorletix.permissions.core.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.TrackImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.setup.EssentialsNodeMigration;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Uuids;

/**
 * Imports and exports the complete state (groups, tracks, users, nodes) as a single JSON
 * document. The format is versioned and is also used for backups and the local snapshot.
 */
public final class TransferService {

    /**
     * Written as the "format" field of every export; the import path here does not branch on it.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Starts with the year and uses no colons, so backup file names sort chronologically as text
     * and stay valid file names.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final ShadowPerms core;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final MigrationService migrations;

    public TransferService(ShadowPerms core) {
        this.core = core;
        // The migration service receives this instance, so it can reuse these export and import
        // methods.
        this.migrations = new MigrationService(core, this);
    }

    public MigrationService migrations() {
        return migrations;
    }

    public File exportsFolder() {
        return ensure(new File(core.plugin().getDataFolder(), "data/exports"));
    }

    public File backupsFolder() {
        return ensure(new File(core.plugin().getDataFolder(), "data/backups"));
    }

    private File ensure(File folder) {
        // A failed mkdirs is only logged and the folder is still returned, so the later write
        // fails with an IOException instead.
        if (!folder.exists() && !folder.mkdirs()) {
            core.logger().warning("Could not create " + folder.getPath());
        }
        return folder;
    }

    public static String timestamp() {
        return LocalDateTime.now().format(STAMP);
    }

    // ------------------------------------------------------------------ export

    public File export(File target, boolean includeUsers) throws IOException {
        // The whole JSON tree is built in memory first, and the target file is opened only
        // afterwards.
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT_VERSION);
        // Milliseconds since the epoch, recorded for information only; apply never reads it.
        root.addProperty("exported", System.currentTimeMillis());
        root.addProperty("server", core.config().serverId);

        JsonArray groups = new JsonArray();
        for (GroupImpl group : core.holders().groups()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", group.name());
            // A null display name is left out entirely, and apply and loadSnapshot turn a missing
            // field back into null.
            if (group.rawDisplayName() != null) {
                entry.addProperty("displayName", group.rawDisplayName());
            }
            entry.addProperty("weight", group.weight());
            entry.add("nodes", writeNodes(group.rawNodes()));
            groups.add(entry);
        }
        root.add("groups", groups);

        JsonArray tracks = new JsonArray();
        for (TrackImpl track : core.holders().tracks()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", track.name());
            JsonArray list = new JsonArray();
            track.groups().forEach(list::add);
            entry.add("groups", list);
            tracks.add(entry);
        }
        root.add("tracks", tracks);

        JsonArray users = new JsonArray();
        if (includeUsers) {
            // Loaded users are written first, and the storage loop below skips them, so no user
            // appears twice.
            for (UserImpl user : core.holders().loadedUsers()) {
                users.add(writeUser(user));
            }
            // Users that are not currently loaded are read from storage and unloaded again
            // right after they have been written.
            for (UUID uuid : core.storage().allUserIds()) {
                // Skipping loaded users also keeps the unload below from evicting a user that is
                // currently in use.
                if (core.holders().user(uuid) != null) {
                    continue;
                }
                // Blocks on storage for each user not in memory, so a full export can be slow. A
                // null result is skipped without a note.
                UserImpl loaded = core.holders().loadUserBlocking(uuid, null);
                if (loaded != null) {
                    users.add(writeUser(loaded));
                    core.holders().unloadUser(uuid);
                }
            }
        }
        root.add("users", users);

        // Truncates any existing file, but only after the tree is complete, so a failure while
        // collecting data leaves the old file intact.
        try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(root, writer);
        }
        return target;
    }

    private JsonObject writeUser(UserImpl user) {
        JsonObject entry = new JsonObject();
        entry.addProperty("uuid", user.uniqueId().toString());
        if (user.rawUsername() != null) {
            entry.addProperty("username", user.rawUsername());
        }
        entry.addProperty("primaryGroup", user.primaryGroup());
        entry.add("nodes", writeNodes(user.rawNodes()));
        return entry;
    }

    private JsonArray writeNodes(Iterable<Node> nodes) {
        JsonArray array = new JsonArray();
        for (Node node : nodes) {
            JsonObject entry = new JsonObject();
            entry.addProperty("key", node.key());
            entry.addProperty("value", node.value());
            // Empty context sets are omitted, and readNodes restores them as ContextSet.empty().
            if (!node.contexts().isEmpty()) {
                entry.addProperty("contexts", node.contexts().serialize());
            }
            // Permanent nodes carry no expiry, which readNodes reads back as 0, the value it never
            // treats as expired.
            if (!node.isPermanent()) {
                entry.addProperty("expiry", node.expiry());
            }
            array.add(entry);
        }
        return array;
    }

    // ------------------------------------------------------------------ import

    public Report importFrom(File source, boolean replace) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(source.toPath(), StandardCharsets.UTF_8)) {
            // A document whose root is not an object throws from getAsJsonObject instead of
            // producing an empty report.
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        return apply(root, replace);
    }

    public Report apply(JsonObject root, boolean replace) {
        int groupCount = 0;
        int trackCount = 0;
        int userCount = 0;
        int nodeCount = 0;
        List<Note> notes = new ArrayList<>();

        // The finally block turns bulk mode off even when an entry throws, but the reload and
        // publish after it run only on success, and earlier entries stay applied.
        core.holders().setBulkMode(true);
        try {
            if (replace) {
                // Replacing wipes storage and reloads. Each user still in memory is then reset to
                // just the default-group inheritance node (when autoAssignDefault is set) and the
                // default primary group, so that stale permissions do not survive.
                core.storage().wipeAll();
                core.holders().loadAll();
                for (UserImpl user : core.holders().loadedUsers()) {
                    List<Node> base = new ArrayList<>();
                    if (core.config().autoAssignDefault) {
                        base.add(Node.inheritance(core.config().defaultGroup));
                    }
                    user.replaceNodesSilently(base);
                    user.setPrimaryGroupSilently(core.config().defaultGroup);
                    user.invalidate();
                }
            }

            JsonArray groups = root.getAsJsonArray("groups");
            if (groups != null) {
                for (var element : groups) {
                    JsonObject entry = element.getAsJsonObject();
                    // Names are lower-cased, so "Admin" and "admin" in one file target the same
                    // group, and the later entry is applied second.
                    String name = entry.get("name").getAsString().toLowerCase(Locale.ROOT);
                    List<Node> nodes = new ArrayList<>();
                    nodeCount += readNodes(entry, nodes::add, notes);
                    // A missing weight is passed as null, not 0. Only groups for which importGroup
                    // returns true are counted, although their nodes were already counted above.
                    if (core.holders().importGroup(name,
                            entry.has("displayName") ? entry.get("displayName").getAsString() : null,
                            entry.has("weight") ? entry.get("weight").getAsInt() : null, nodes)) {
                        groupCount++;
                    }
                }
            }

            JsonArray tracks = root.getAsJsonArray("tracks");
            if (tracks != null) {
                for (var element : tracks) {
                    JsonObject entry = element.getAsJsonObject();
                    String name = entry.get("name").getAsString().toLowerCase(Locale.ROOT);
                    List<String> list = new ArrayList<>();
                    JsonArray array = entry.getAsJsonArray("groups");
                    if (array != null) {
                        for (var group : array) {
                            // Track member names are lower-cased to match the lower-cased group
                            // names above.
                            list.add(group.getAsString().toLowerCase(Locale.ROOT));
                        }
                    }
                    // Each track is written to memory and storage and counted unconditionally,
                    // with the current time passed to insertTrack.
                    TrackImpl track = new TrackImpl(core.holders(), name, list);
                    core.holders().putTrack(track);
                    core.storage().insertTrack(name, System.currentTimeMillis());
                    core.storage().saveTrackGroups(name, list);
                    trackCount++;
                }
            }

            JsonArray users = root.getAsJsonArray("users");
            if (users != null) {
                for (var element : users) {
                    JsonObject entry = element.getAsJsonObject();
                    var uuid = Uuids.parse(entry.get("uuid").getAsString());
                    // A malformed UUID skips the whole user and records the raw string in a note.
                    // A missing "uuid" field throws instead.
                    if (uuid.isEmpty()) {
                        notes.add(Note.of("transfer.notes.invalid-uuid",
                                "value", Text.literal(entry.get("uuid").getAsString())));
                        continue;
                    }
                    String username = entry.has("username") ? entry.get("username").getAsString() : null;
                    // Without a primaryGroup field the configured default group is used, not
                    // whatever the user had before.
                    String primary = entry.has("primaryGroup")
                            ? entry.get("primaryGroup").getAsString().toLowerCase(Locale.ROOT)
                            : core.config().defaultGroup;
                    List<Node> nodes = new ArrayList<>();
                    nodeCount += readNodes(entry, nodes::add, notes);
                    core.holders().importUser(uuid.get(), username, primary, nodes);
                    // Counted whether or not importUser changed anything, unlike groups.
                    userCount++;
                }
            }
        } finally {
            core.holders().setBulkMode(false);
        }

        // Runs only after bulk mode has ended. It reloads everything from storage, creates any
        // missing defaults, invalidates caches and publishes all of it to sync.
        core.holders().loadAll();
        core.holders().ensureDefaults();
        core.holders().invalidateAll();
        core.sync().publishAll();

        return new Report(groupCount, trackCount, userCount, nodeCount, notes);
    }

    /**
     * Feeds each accepted node to the sink and returns how many were accepted. Skipped nodes go to
     * notes, except expired ones.
     */
    private int readNodes(JsonObject holder, Consumer<Node> sink, List<Note> notes) {
        JsonArray nodes = holder.getAsJsonArray("nodes");
        if (nodes == null) {
            return 0;
        }
        int count = 0;
        for (var element : nodes) {
            JsonObject entry = element.getAsJsonObject();
            String key = entry.get("key").getAsString();
            // Keys beginning with R= or r= are never imported and are reported under the
            // regex-skipped note.
            if (key.startsWith("R=") || key.startsWith("r=")) {
                notes.add(Note.of("transfer.notes.regex-skipped", "node", Text.literal(key)));
                continue;
            }
            // A missing value means true, so {"key":"a.b"} grants a.b.
            boolean value = !entry.has("value") || entry.get("value").getAsBoolean();
            ContextSet contexts = entry.has("contexts")
                    ? ContextSet.deserialize(entry.get("contexts").getAsString())
                    : ContextSet.empty();
            long expiry = entry.has("expiry") ? entry.get("expiry").getAsLong() : 0;
            // An expiry in the past drops the node silently. For example, expiry 1000 is dropped
            // against any current clock, while 0 is kept as permanent.
            if (expiry != 0 && expiry <= System.currentTimeMillis()) {
                continue;
            }
            // Only IllegalArgumentException from the key upgrade or the Node constructor is
            // caught. Errors from malformed contexts or values above propagate to the caller.
            try {
                sink.accept(new Node(
                        EssentialsNodeMigration.upgrade(key),
                        value, contexts, expiry));
                count++;
            } catch (IllegalArgumentException exception) {
                notes.add(Note.of("transfer.notes.invalid-node", "node", Text.literal(key)));
            }
        }
        return count;
    }

    // --------------------------------------------------------------- snapshot

    private File snapshotFile() {
        // Lives directly in the data folder, beside the exports and backups folders.
        return new File(ensure(new File(core.plugin().getDataFolder(), "data")), "snapshot.json");
    }

    public void writeSnapshot() {
        try {
            // Users are excluded, so writing a snapshot never loads users from storage. Failures
            // are logged, not thrown.
            export(snapshotFile(), false);
        } catch (Exception exception) {
            core.logger().log(Level.WARNING, "Could not write the local snapshot", exception);
        }
    }

    /**
     * Returns false when no file exists or on any error. Groups put before a failure remain in the
     * holders.
     */
    public boolean loadSnapshot() {
        File file = snapshotFile();
        if (!file.exists()) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray groups = root.getAsJsonArray("groups");
            if (groups != null) {
                for (var element : groups) {
                    JsonObject entry = element.getAsJsonObject();
                    String name = entry.get("name").getAsString().toLowerCase(Locale.ROOT);
                    // A missing weight defaults to 0 here, whereas apply passes null. Nothing is
                    // written to storage.
                    GroupImpl group = new GroupImpl(core.holders(), name,
                            entry.has("displayName") ? entry.get("displayName").getAsString() : null,
                            entry.has("weight") ? entry.get("weight").getAsInt() : 0,
                            System.currentTimeMillis());
                    // Notes go into a throwaway list, so skipped nodes are not reported.
                    readNodes(entry, group::loadNode, new ArrayList<>());
                    core.holders().putGroup(group);
                }
            }
            JsonArray tracks = root.getAsJsonArray("tracks");
            if (tracks != null) {
                for (var element : tracks) {
                    JsonObject entry = element.getAsJsonObject();
                    List<String> list = new ArrayList<>();
                    JsonArray array = entry.getAsJsonArray("groups");
                    if (array != null) {
                        for (var group : array) {
                            // Unlike apply, member names are kept in their original case.
                            list.add(group.getAsString());
                        }
                    }
                    core.holders().putTrack(
                            new TrackImpl(core.holders(), entry.get("name").getAsString().toLowerCase(Locale.ROOT), list));
                }
            }
            return true;
        } catch (Exception exception) {
            core.logger().log(Level.WARNING, "Could not read the local snapshot", exception);
            return false;
        }
    }

    public File backup(String reason) {
        // The reason is used verbatim in the file name, giving for example
        // "manual-<timestamp>.json".
        File file = new File(backupsFolder(), reason + "-" + timestamp() + ".json");
        try {
            // Includes users, so every stored user not in memory is loaded and unloaded one after
            // another.
            export(file, true);
            return file;
        } catch (Exception exception) {
            core.logger().log(Level.WARNING, "Could not create the backup", exception);
            // Null signals failure, and the details appear only in the log.
            return null;
        }
    }

    // --------------------------------------------------------------- report

    /** A translatable note about something that was skipped or could not be applied. */
    public record Note(String key, List<Object> placeholders) {

        /**
         * Null placeholders become empty strings, because List.copyOf rejects null elements with a
         * NullPointerException.
         */
        public static Note of(String key, Object... placeholders) {
            List<Object> values = new ArrayList<>(placeholders.length);
            for (Object value : placeholders) {
                values.add(value == null ? "" : value);
            }
            return new Note(key, List.copyOf(values));
        }

        /** The placeholder values as plain objects. */
        public Object[] args() {
            // Returns a fresh array on each call, so callers may modify it.
            return placeholders.toArray();
        }
    }

    public record Report(int groups, int tracks, int users, int nodes, List<Note> notes) {

        public static Report empty() {
            return new Report(0, 0, 0, 0, List.of());
        }

        public boolean isEmpty() {
            // Notes are ignored, so a report that holds only notes still counts as empty.
            return groups == 0 && tracks == 0 && users == 0 && nodes == 0;
        }
    }
}
