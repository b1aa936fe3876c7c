package net.lorletix.permissions.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.lorletix.permissions.api.event.ShadowNodeChangeEvent;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.core.calc.CachedData;
import net.lorletix.permissions.core.calc.Calculator;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.storage.StorageService;

/** The in-memory registry of every group, user and track. */
public final class HolderStore {
    private final Config config;
    private final StorageService storage;
    private final Logger logger;

    private final Map<String, GroupImpl> groups = new ConcurrentHashMap<>();
    private final Map<UUID, UserImpl> users = new ConcurrentHashMap<>();
    private final Map<String, TrackImpl> tracks = new ConcurrentHashMap<>();
    private final Map<String, UUID> usernameIndex = new ConcurrentHashMap<>();
    private final Set<String> dirtyGroups = ConcurrentHashMap.newKeySet();
    private final Set<UUID> dirtyUsers = ConcurrentHashMap.newKeySet();
    private final Set<String> dirtyTracks = ConcurrentHashMap.newKeySet();

    /**
     * Null until setCalculator is called.
     */
    private Calculator calculator;
    /**
     * Until a resolver is set every user resolves to the empty context set; setting null restores
     * this default.
     */
    private Function<UserImpl, ContextSet> situationResolver = user -> ContextSet.empty();
    private Consumer<UserImpl> invalidationListener = user -> {};
    /** Fires a node change event and answers whether it went uncancelled; allows all until set. */
    private Predicate<ShadowNodeChangeEvent> changeGate = event -> true;

    // While set, group and user mutations are not marked dirty.
    private volatile boolean bulkMode;

    public HolderStore(Config config, StorageService storage, Logger logger) {
        this.config = config;
        this.storage = storage;
        this.logger = logger;
    }

    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }

    public void setSituationResolver(Function<UserImpl, ContextSet> resolver) {
        this.situationResolver = resolver == null ? user -> ContextSet.empty() : resolver;
    }

    public void setInvalidationListener(Consumer<UserImpl> listener) {
        this.invalidationListener = listener == null ? user -> {} : listener;
    }

    public void setChangeGate(Predicate<ShadowNodeChangeEvent> gate) {
        this.changeGate = gate;
    }

    /** Where the node change event of an edit is fired; false when a listener cancelled it. */
    public boolean allows(ShadowNodeChangeEvent event) {
        return changeGate.test(event);
    }

    /** False while storage is unreachable (safe mode): holders then refuse edits. */
    public boolean writable() {
        return storage.isConnected();
    }

    public Calculator calculator() {
        return calculator;
    }

    public String defaultGroupName() {
        return config.defaultGroup;
    }

    public int maxContextsPerUser() {
        return config.maxContextsPerUser;
    }

    public ContextSet situationOf(UserImpl user) {
        return situationResolver.apply(user);
    }

    void onUserInvalidated(UserImpl user) {
        invalidationListener.accept(user);
    }

    // ---------------------------------------------------------------------
    // bulk load
    // ---------------------------------------------------------------------

    /**
     * (Re)load groups and tracks from storage. Users are not loaded here.
     *
     * <p>Groups and tracks are first read into fresh maps; the registry is
     * only updated once both reads have succeeded, so a failed read leaves
     * the standing registry untouched.
     */
    public void loadAll() {
        // Bulk mode stops the silent setters and loaded nodes below from marking groups dirty, so
        // a reload does not queue a write of every group straight back to storage.
        bulkMode = true;
        try {
            Map<String, GroupImpl> freshGroups = new LinkedHashMap<>();
            Map<String, Set<Node>> groupNodes = storage.loadAllGroupNodes();
            for (StorageService.GroupRow row : storage.loadGroups()) {
                // Group keys are lowercased with the root locale everywhere in this class; a
                // stored name with capitals is matched against the lowercased node map key.
                String name = row.name().toLowerCase(Locale.ROOT);
                GroupImpl group = new GroupImpl(this, name, row.displayName(), row.weight(), row.created());
                for (Node node : groupNodes.getOrDefault(name, Set.of())) {
                    absorbSpecialNode(group, node);
                }
                freshGroups.put(name, group);
            }

            // Read tracks before touching any registry.
            Map<String, TrackImpl> freshTracks = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : storage.loadTracks().entrySet()) {
                freshTracks.put(entry.getKey(), new TrackImpl(this, entry.getKey(), entry.getValue()));
            }

            // Both reads succeeded; publish.
            groups.putAll(freshGroups);
            // Stale groups are dropped only after the fresh ones are in, so a concurrent lookup
            // never sees an empty registry; a name missing from storage disappears here.
            groups.keySet().retainAll(freshGroups.keySet());
            // Tracks are published after groups, so a track read from storage can reach the
            // registry only together with the groups loaded alongside it.
            tracks.putAll(freshTracks);
            tracks.keySet().retainAll(freshTracks.keySet());
        } finally {
            // Reset in finally so a failed storage read cannot leave later mutations permanently
            // unrecorded.
            bulkMode = false;
        }
    }

    // Weight and display-name nodes only fill the group's own values when
    // those are unset; every other node is loaded onto the group.
    private void absorbSpecialNode(GroupImpl group, Node node) {
        switch (node.type()) {
            case WEIGHT -> node.weightValue().ifPresent(weight -> {
                // Zero counts as unset, so a weight node can replace a stored weight of zero but
                // never a nonzero one.
                if (group.weight() == 0) {
                    group.setWeightSilently(weight);
                }
            });
            case DISPLAY_NAME -> {
                if (group.rawDisplayName() == null) {
                    group.setDisplayNameSilently(node.metaValue());
                }
            }
            // Weight and display-name nodes are consumed above and never stored on the group as
            // nodes.
            default -> group.loadNode(node);
        }
    }

    /** Create the default group if it is not loaded. */
    public void ensureDefaults() {
        String name = config.defaultGroup;
        // Nothing is written when the default group is already loaded, so repeated calls are
        // harmless.
        if (groups.containsKey(name)) {
            return;
        }
        long now = System.currentTimeMillis();
        GroupImpl group = new GroupImpl(this, name, null, 0, now);
        groups.put(name, group);
        storage.async(() -> storage.insertGroup(name, null, 0, now));
        logger.info("Created the default group \"" + name + "\".");
    }

    // ---------------------------------------------------------------------
    // groups
    // ---------------------------------------------------------------------

    public GroupImpl group(String name) {
        return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<GroupImpl> groups() {
        List<GroupImpl> out = new ArrayList<>(groups.values());
        // Heaviest group first; equal weights are ordered by name.
        out.sort(Comparator.<GroupImpl>comparingInt(GroupImpl::weight).reversed()
                .thenComparing(GroupImpl::name));
        return out;
    }

    public GroupImpl defaultGroup() {
        // Falls back to creating the default group if a reload dropped it.
        GroupImpl group = groups.get(config.defaultGroup);
        if (group == null) {
            ensureDefaults();
            group = groups.get(config.defaultGroup);
        }
        return group;
    }

    public GroupImpl createGroup(String rawName) {
        String name = rawName.toLowerCase(Locale.ROOT);
        GroupImpl existing = groups.get(name);
        if (existing != null) {
            return existing;
        }
        long now = System.currentTimeMillis();
        GroupImpl group = new GroupImpl(this, name, null, 0, now);
        groups.put(name, group);
        // The row is written with the display name and weight as they are when the insert runs;
        // see persistGroupMeta for the lock.
        storage.async(() -> {
            synchronized (group) {
                storage.insertGroup(name, group.rawDisplayName(), group.weight(), now);
            }
        });
        return group;
    }

    /**
     * Create a group; a newly created group inherits the default group when
     * configured to and the default group exists.
     */
    public GroupImpl createGroupWithDefaults(String rawName) {
        String name = rawName.toLowerCase(Locale.ROOT);
        // Checked before createGroup, which returns an existing group unchanged, so the default
        // parent is added only to a group created by this call.
        boolean fresh = !groups.containsKey(name);
        GroupImpl group = createGroup(name);
        if (fresh && config.inheritDefaultOnCreate) {
            String base = config.defaultGroup;
            // A group never inherits itself, and nothing is added when the default group is
            // absent.
            if (!base.equalsIgnoreCase(name) && groups.containsKey(base)) {
                group.addParent(base, ContextSet.empty(), 0L);
            }
        }
        return group;
    }

    /** The parent {@code createGroupWithDefaults} would inherit, or an empty string. */
    public String defaultParentFor(String rawName) {
        // Mirrors the check in createGroupWithDefaults but does not require the group to be new.
        String name = rawName.toLowerCase(Locale.ROOT);
        String base = config.defaultGroup;
        if (config.inheritDefaultOnCreate && !base.equalsIgnoreCase(name) && groups.containsKey(base)) {
            return base;
        }
        return "";
    }

    /** Delete a group and everywhere it is referenced. Returns false for the default group or an unknown name. */
    public boolean deleteGroup(String rawName) {
        String name = rawName.toLowerCase(Locale.ROOT);
        // The default group cannot be deleted, since users are moved to it below.
        if (name.equals(config.defaultGroup) || !groups.containsKey(name)) {
            return false;
        }
        // The group leaves the registry before references are cleared, so the loops below see only
        // the remaining groups.
        groups.remove(name);
        // Dropped from the dirty set so a later flush does not try to write a deleted group.
        dirtyGroups.remove(name);
        for (GroupImpl other : groups.values()) {
            other.removeParent(name, ContextSet.empty());
            other.clearParentEverywhere(name);
        }
        for (UserImpl user : users.values()) {
            user.clearParentEverywhere(name);
            if (user.primaryGroup().equals(name)) {
                user.setPrimaryGroup(config.defaultGroup);
            }
        }
        for (TrackImpl track : tracks.values()) {
            track.remove(name);
        }
        // Both storage steps run in one task, so the row and its references are removed in that
        // order.
        storage.async(() -> {
            storage.deleteGroup(name);
            storage.purgeGroupReferences(name);
        });
        invalidateAll();
        return true;
    }

    /** Rename a group, rewriting every reference to it. */
    public boolean renameGroup(String rawFrom, String rawTo) {
        String from = rawFrom.toLowerCase(Locale.ROOT);
        String to = rawTo.toLowerCase(Locale.ROOT);
        GroupImpl group = groups.get(from);
        if (group == null || groups.containsKey(to)) {
            return false;
        }

        // The group keeps its created timestamp but gets a new identity.
        GroupImpl renamed = new GroupImpl(this, to, group.rawDisplayName(), group.weight(), group.created());
        for (Node node : group.rawNodes()) {
            renamed.loadNode(node);
        }
        // Removed before the loops so the renamed group itself is not asked to rename a parent
        // named after its old self.
        groups.remove(from);
        groups.put(to, renamed);

        for (GroupImpl other : groups.values()) {
            other.renameParent(from, to);
        }
        for (UserImpl user : users.values()) {
            user.renameParent(from, to);
            if (user.primaryGroup().equals(from)) {
                user.setPrimaryGroup(to);
            }
        }
        for (TrackImpl track : tracks.values()) {
            track.renameGroup(from, to);
        }
        // Move the stored row and nodes to the new name, then rewrite references.
        storage.async(() -> {
            // The old row is deleted before the new one is inserted, all within one queued task,
            // so the steps cannot interleave with each other.
            storage.deleteGroup(from);
            storage.insertGroup(to, renamed.rawDisplayName(), renamed.weight(), renamed.created());
            storage.saveGroupNodes(to, renamed.rawNodes());
            storage.renameGroupReferences(from, to);
        });
        invalidateAll();
        return true;
    }

    /**
     * Copy a group's nodes, weight and display name into a new group. Returns
     * null if the source is unknown or the target already exists.
     */
    public GroupImpl copyGroup(String rawFrom, String rawTo) {
        GroupImpl source = group(rawFrom);
        // The target must not exist, so createGroup below always makes a fresh group rather than
        // returning one.
        if (source == null || groups.containsKey(rawTo.toLowerCase(Locale.ROOT))) {
            return null;
        }
        GroupImpl copy = createGroup(rawTo);
        for (Node node : source.rawNodes()) {
            // setNode, unlike loadNode, goes through the normal mutation path, so the copy is
            // scheduled for saving.
            copy.setNode(node);
        }
        copy.setWeight(source.weight());
        if (source.rawDisplayName() != null) {
            copy.setDisplayName(source.rawDisplayName());
        }
        return copy;
    }

    // ---------------------------------------------------------------------
    // users
    // ---------------------------------------------------------------------

    /** The cached user, or null if not loaded. */
    public UserImpl user(UUID uuid) {
        UserImpl user = users.get(uuid);
        // Every cache hit refreshes the idle time that unloadStale checks.
        if (user != null) {
            user.touch();
        }
        return user;
    }

    public UserImpl userByName(String username) {
        UUID uuid = usernameIndex.get(username.toLowerCase(Locale.ROOT));
        return uuid == null ? null : user(uuid);
    }

    public Collection<UserImpl> loadedUsers() {
        return List.copyOf(users.values());
    }

    /** Load a user from the cache if present, otherwise asynchronously from storage. */
    public CompletableFuture<UserImpl> loadUser(UUID uuid, String knownUsername) {
        UserImpl cached = users.get(uuid);
        if (cached != null) {
            if (knownUsername != null) {
                setUsername(cached, knownUsername);
            }
            cached.touch();
            return CompletableFuture.completedFuture(cached);
        }
        return storage.supply(() -> storage.loadUser(uuid))
                .thenApply(loaded -> materialise(uuid, knownUsername, loaded));
    }

    /** Load a user, reading storage on the calling thread if not cached. */
    public UserImpl loadUserBlocking(UUID uuid, String knownUsername) {
        UserImpl cached = users.get(uuid);
        // Unlike loadUser, a cache hit here neither updates the username nor refreshes the idle
        // time.
        if (cached != null) {
            return cached;
        }
        return materialise(uuid, knownUsername, storage.loadUser(uuid));
    }

    private UserImpl materialise(UUID uuid, String knownUsername, Optional<StorageService.UserRow> loaded) {
        // Another thread may have loaded the same user while this one was waiting.
        UserImpl existing = users.get(uuid);
        if (existing != null) {
            return existing;
        }
        long now = System.currentTimeMillis();
        UserImpl user;
        // A null Optional from storage is treated the same as an empty one.
        if (loaded != null && loaded.isPresent()) {
            StorageService.UserRow row = loaded.get();
            user = new UserImpl(this, uuid, row.username(), row.primaryGroup(), row.firstSeen(), row.lastSeen());
            for (Node node : row.nodes()) {
                user.loadNode(node);
            }
        } else {
            // No stored user: create one on the default group and write it out.
            user = new UserImpl(this, uuid, knownUsername, config.defaultGroup, now, now);
            if (config.autoAssignDefault) {
                user.loadNode(Node.inheritance(config.defaultGroup));
            }
        }
        // A username supplied by the caller overrides the stored one but is not written back here.
        if (knownUsername != null) {
            user.setUsername(knownUsername);
        }
        user.setLastSeen(now);

        // putIfAbsent settles the race between two loads of the same uuid: the loser's instance is
        // discarded, and only the winner gets indexed by username.
        UserImpl raced = users.putIfAbsent(uuid, user);
        if (raced != null) {
            // Another thread registered the user first; use its instance.
            return raced;
        }
        // Only a user with no stored row is written out here, and only by the load that won; a
        // loaded row is already in storage.
        if (loaded == null || loaded.isEmpty()) {
            storage.async(() -> {
                storage.saveUserMeta(uuid, knownUsername, config.defaultGroup, now, now);
                // The nodes are copied inside the task, so the write reflects the user's nodes at
                // the time the task runs, not when it was queued.
                storage.saveUserNodes(uuid, Set.copyOf(user.rawNodes()));
            });
        }
        if (user.username() != null) {
            usernameIndex.put(user.username().toLowerCase(Locale.ROOT), uuid);
        }
        return user;
    }

    public void setUsername(UserImpl user, String username) {
        // A null or unchanged username is ignored, so nothing is written.
        if (username == null || username.equals(user.username())) {
            return;
        }
        String old = user.username();
        if (old != null) {
            usernameIndex.remove(old.toLowerCase(Locale.ROOT));
        }
        user.setUsername(username);
        usernameIndex.put(username.toLowerCase(Locale.ROOT), user.uniqueId());
        persistUserMeta(user);
    }

    /** Evict a user from the cache, saving it first if dirty. */
    public boolean unloadUser(UUID uuid) {
        // Removed from the map first, so other threads stop seeing the user before its final save
        // is queued.
        UserImpl user = users.remove(uuid);
        if (user == null) {
            return false;
        }
        if (user.isDirty()) {
            saveUserNow(user);
        }
        if (user.username() != null) {
            usernameIndex.remove(user.username().toLowerCase(Locale.ROOT));
        }
        return true;
    }

    /** Evict users idle for longer than the configured TTL, except those in {@code keepAlive}. Returns how many were evicted. */
    public int unloadStale(Set<UUID> keepAlive) {
        // Zero or a negative TTL disables eviction entirely.
        if (config.userTtl <= 0) {
            return 0;
        }
        // The TTL is in seconds; for example a TTL of 600 gives a cutoff ten minutes before now,
        // and a user last touched at or before it is evicted.
        long cutoff = System.currentTimeMillis() - config.userTtl * 1000L;
        int removed = 0;
        // Iterates over a copy because unloadUser removes from the live map.
        for (UserImpl user : List.copyOf(users.values())) {
            if (!keepAlive.contains(user.uniqueId()) && user.lastAccess() <= cutoff) {
                unloadUser(user.uniqueId());
                removed++;
            }
        }
        return removed;
    }

    /** Delete a user entirely, cached and stored. */
    public CompletableFuture<Boolean> deleteUser(UUID uuid) {
        // The cached copy is dropped first, so a dirty user is saved and then deleted, and later
        // lookups miss the cache.
        unloadUser(uuid);
        return storage.supply(() -> {
            storage.deleteUser(uuid);
            return true;
        });
    }

    // ---------------------------------------------------------------------
    // tracks
    // ---------------------------------------------------------------------

    public TrackImpl track(String name) {
        return name == null ? null : tracks.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<TrackImpl> tracks() {
        List<TrackImpl> out = new ArrayList<>(tracks.values());
        out.sort(Comparator.comparing(TrackImpl::name));
        return out;
    }

    public TrackImpl createTrack(String rawName) {
        String name = rawName.toLowerCase(Locale.ROOT);
        TrackImpl existing = tracks.get(name);
        if (existing != null) {
            return existing;
        }
        TrackImpl track = new TrackImpl(this, name, List.of());
        tracks.put(name, track);
        long now = System.currentTimeMillis();
        storage.async(() -> storage.insertTrack(name, now));
        return track;
    }

    public boolean deleteTrack(String rawName) {
        String name = rawName.toLowerCase(Locale.ROOT);
        if (tracks.remove(name) == null) {
            return false;
        }
        dirtyTracks.remove(name);
        storage.async(() -> storage.deleteTrack(name));
        return true;
    }

    // ---------------------------------------------------------------------
    // invalidation and persistence
    // ---------------------------------------------------------------------

    /** Drop the cache of every loaded user. */
    public void invalidateAll() {
        for (UserImpl user : users.values()) {
            user.invalidate();
        }
    }

    /**
     * Drop the cache of every loaded user touching the changed group or any
     * group inheriting from it (transitively).
     */
    public void invalidateDependents(String groupName) {
        String name = groupName.toLowerCase(Locale.ROOT);
        Set<String> affected = new LinkedHashSet<>();
        affected.add(name);
        // Starts at depth zero; descendants deeper than the configured inheritance depth are not
        // collected.
        collectDescendants(name, affected, 0);

        for (UserImpl user : users.values()) {
            if (userTouches(user, affected)) {
                user.invalidate();
            }
        }
    }

    private void collectDescendants(String group, Set<String> out, int depth) {
        // The depth limit, together with the visited check below, ends the recursion even on an
        // inheritance cycle.
        if (depth > config.maxInheritanceDepth) {
            return;
        }
        for (GroupImpl candidate : groups.values()) {
            // A group already collected is skipped, so each group is visited at most once.
            if (out.contains(candidate.name())) {
                continue;
            }
            if (!candidate.parents().contains(group)) {
                continue;
            }
            out.add(candidate.name());
            collectDescendants(candidate.name(), out, depth + 1);
        }
    }

    private boolean userTouches(UserImpl user, Set<String> groupNames) {
        for (String parent : user.parents()) {
            if (groupNames.contains(parent)) {
                return true;
            }
        }
        // Any of the user's cached situations can be affected.
        for (ContextSet situation : user.cachedSituations()) {
            CachedData data = user.cached(situation);
            if (data == null) {
                continue;
            }
            for (String inherited : data.inheritedGroups()) {
                if (groupNames.contains(inherited)) {
                    return true;
                }
            }
        }
        // A user with no direct parents is counted as touching the default group.
        return user.parents().isEmpty() && groupNames.contains(config.defaultGroup);
    }

    // ---------------------------------------------------------------------
    // persistence scheduling
    // ---------------------------------------------------------------------

    void scheduleGroupSave(GroupImpl group) {
        // In bulk mode changes are not recorded for saving, so they must be written some other
        // way.
        if (!bulkMode) {
            dirtyGroups.add(group.name());
        }
    }

    void scheduleUserSave(UserImpl user) {
        if (!bulkMode) {
            dirtyUsers.add(user.uniqueId());
        }
    }

    // Display name and weight are written together. One group's row writes take turns, each
    // reading the values when it holds the lock, so a write that waited for a pooled connection
    // cannot put older values over newer ones.
    void persistGroupMeta(GroupImpl group) {
        storage.async(() -> {
            synchronized (group) {
                storage.updateGroup(group.name(), group.rawDisplayName(), group.weight());
            }
        });
    }

    void persistUserMeta(UserImpl user) {
        storage.async(() -> storage.saveUserMeta(
                user.uniqueId(), user.rawUsername(), user.primaryGroup(), user.firstSeen(), user.lastSeen()));
    }

    void persistTrack(TrackImpl track) {
        // Tracks are marked dirty even in bulk mode.
        dirtyTracks.add(track.name());
    }

    CompletableFuture<Void> saveGroupNow(GroupImpl group) {
        // The dirty marks are cleared before the write is queued, so a change made while the write
        // is pending marks the holder dirty again.
        dirtyGroups.remove(group.name());
        group.clearDirty();
        return storage.async(() -> {
            synchronized (group) {
                storage.updateGroup(group.name(), group.rawDisplayName(), group.weight());
                storage.saveGroupNodes(group.name(), group.rawNodes());
            }
        });
    }

    CompletableFuture<Void> saveUserNow(UserImpl user) {
        dirtyUsers.remove(user.uniqueId());
        user.clearDirty();
        return storage.async(() -> {
            storage.saveUserMeta(user.uniqueId(), user.rawUsername(), user.primaryGroup(), user.firstSeen(), user.lastSeen());
            storage.saveUserNodes(user.uniqueId(), user.rawNodes());
        });
    }

    CompletableFuture<Void> saveTrackNow(TrackImpl track) {
        dirtyTracks.remove(track.name());
        return storage.async(() -> storage.saveTrackGroups(track.name(), track.groups()));
    }

    /**
     * Write every dirty group, user and track. Returns how many writes were
     * submitted.
     */
    public int flushDirty() {
        int written = 0;
        for (String name : List.copyOf(dirtyGroups)) {
            GroupImpl group = groups.get(name);
            // Removed even when the group is gone, so a deleted group's name does not stay queued.
            dirtyGroups.remove(name);
            if (group != null) {
                saveGroupNow(group);
                written++;
            }
        }
        // Users evicted since being marked are skipped; unloadUser saved them on the way out.
        for (UUID uuid : List.copyOf(dirtyUsers)) {
            UserImpl user = users.get(uuid);
            dirtyUsers.remove(uuid);
            if (user != null) {
                saveUserNow(user);
                written++;
            }
        }
        for (String name : List.copyOf(dirtyTracks)) {
            TrackImpl track = tracks.get(name);
            dirtyTracks.remove(name);
            if (track != null) {
                saveTrackNow(track);
                written++;
            }
        }
        return written;
    }

    /**
     * Write every dirty group, user and track, as {@link #flushDirty()} does,
     * then block until the queued writes have completed.
     */
    public void flushDirtyAndWait() {
        List<CompletableFuture<Void>> writes = new ArrayList<>();
        for (String name : List.copyOf(dirtyGroups)) {
            GroupImpl group = groups.get(name);
            dirtyGroups.remove(name);
            if (group != null) {
                writes.add(saveGroupNow(group));
            }
        }
        for (UUID uuid : List.copyOf(dirtyUsers)) {
            UserImpl user = users.get(uuid);
            dirtyUsers.remove(uuid);
            if (user != null) {
                writes.add(saveUserNow(user));
            }
        }
        for (String name : List.copyOf(dirtyTracks)) {
            TrackImpl track = tracks.get(name);
            dirtyTracks.remove(name);
            if (track != null) {
                writes.add(saveTrackNow(track));
            }
        }
        // Waits only after every write is queued, so the writes can proceed together.
        for (var write : writes) {
            write.join();
        }
    }

    /**
     * Re-read every cached user's nodes from storage without evicting them.
     * Users with no stored row are left as they are.
     */
    public void reloadCachedUsers() {
        for (UserImpl user : List.copyOf(users.values())) {
            // A blocking storage read for each cached user on the calling thread.
            Optional<StorageService.UserRow> row = storage.loadUser(user.uniqueId());
            if (row == null || row.isEmpty()) {
                continue;
            }
            // Storage wins over any pending local change.
            dirtyUsers.remove(user.uniqueId());
            // The silent replace does not mark the user dirty, so the storage copy is not written
            // back.
            user.replaceNodesSilently(row.get().nodes());
            user.invalidate();
        }
    }

    // ---------------------------------------------------------------------
    // import
    // ---------------------------------------------------------------------

    /**
     * Import a group: create it if needed and add the given nodes additively —
     * nothing already on the group is removed. Returns whether the group was
     * created.
     */
    public boolean importGroup(String rawName, String displayName, Integer weight, Collection<Node> nodes) {
        String name = rawName.toLowerCase(Locale.ROOT);
        GroupImpl group = groups.get(name);
        boolean fresh = group == null;
        if (fresh) {
            // A new group is put straight into the registry without the storage insert that
            // createGroup queues; the write below covers it.
            group = new GroupImpl(this, name, null, 0, System.currentTimeMillis());
            groups.put(name, group);
        }
        if (displayName != null) {
            group.setDisplayNameSilently(displayName);
        }
        if (weight != null) {
            group.setWeightSilently(weight);
        }
        for (Node node : nodes) {
            group.loadNode(node);
        }

        // One write, here and not again for the imported nodes.
        dirtyGroups.remove(name);
        group.clearDirty();
        // Storage is written on the calling thread here, not through the async queue.
        storage.insertGroup(name, group.rawDisplayName(), group.weight(), group.created());
        storage.saveGroupNodes(name, group.rawNodes());
        return fresh;
    }

    /**
     * Import a user's data additively: the given nodes and primary group are
     * layered over the user's existing data, and nothing already there is
     * removed.
     */
    public void importUser(UUID uuid, String username, String primaryGroup, Collection<Node> nodes) {
        long now = System.currentTimeMillis();
        String primary = primaryGroup.toLowerCase(Locale.ROOT);

        // If the user is cached, update that instance so a later save of it
        // does not overwrite the imported data.
        UserImpl cached = users.get(uuid);
        if (cached != null) {
            for (Node node : nodes) {
                cached.loadNode(node);
            }
            if (username != null) {
                // The silent setter updates the username index without queuing a separate metadata
                // write.
                setUsernameSilently(cached, username);
            }
            cached.setPrimaryGroupSilently(primary);
            dirtyUsers.remove(uuid);
            cached.clearDirty();
            storage.saveUserMeta(uuid, cached.rawUsername(), primary, cached.firstSeen(), now);
            storage.saveUserNodes(uuid, cached.rawNodes());
            cached.invalidate();
            return;
        }

        // Not cached: build on top of whatever storage already holds.
        Optional<StorageService.UserRow> current = storage.loadUser(uuid);
        // Keyed by the node itself, so a node already stored is kept once and the imported copy of
        // an equal node replaces it.
        Map<Node, Node> merged = new LinkedHashMap<>();
        if (current != null && current.isPresent()) {
            for (Node node : current.get().nodes()) {
                merged.put(node, node);
            }
        } else if (config.autoAssignDefault) {
            Node base = Node.inheritance(config.defaultGroup);
            merged.put(base, base);
        }
        for (Node node : nodes) {
            merged.put(node, node);
        }

        boolean known = current != null && current.isPresent();
        // A supplied username wins; otherwise the stored one is kept, or none for a new user.
        String name = username != null ? username : known ? current.get().username() : null;
        // A stored timestamp of zero or less counts as unknown and is replaced by now.
        long firstSeen = known && current.get().firstSeen() > 0 ? current.get().firstSeen() : now;
        long lastSeen = known && current.get().lastSeen() > 0 ? current.get().lastSeen() : now;
        storage.saveUserMeta(uuid, name, primary, firstSeen, lastSeen);
        storage.saveUserNodes(uuid, Set.copyOf(merged.values()));
    }

    private void setUsernameSilently(UserImpl user, String username) {
        String old = user.rawUsername();
        if (old != null) {
            usernameIndex.remove(old.toLowerCase(Locale.ROOT));
        }
        user.setUsername(username);
        usernameIndex.put(username.toLowerCase(Locale.ROOT), user.uniqueId());
    }

    // ---------------------------------------------------------------------
    // accessors
    // ---------------------------------------------------------------------

    public int pendingWrites() {
        // A count of dirty marks, not of queued writes; a name can be marked again while its write
        // is pending.
        return dirtyGroups.size() + dirtyUsers.size() + dirtyTracks.size();
    }

    public void setBulkMode(boolean bulkMode) {
        this.bulkMode = bulkMode;
    }

    /** Install a pre-built track. */
    public void putTrack(TrackImpl track) {
        // The track is installed without a storage write or a dirty mark.
        tracks.put(track.name(), track);
    }

    /** Install a pre-built group. */
    public void putGroup(GroupImpl group) {
        groups.put(group.name(), group);
    }

    /** Install a pre-built user. */
    public void putUser(UserImpl user) {
        // Replaces any cached instance for the same uuid without saving it first.
        users.put(user.uniqueId(), user);
        if (user.username() != null) {
            usernameIndex.put(user.username().toLowerCase(Locale.ROOT), user.uniqueId());
        }
    }

    // ---------------------------------------------------------------------
    // temporary nodes
    // ---------------------------------------------------------------------

    /**
     * Remove every node that has expired at {@code now} from the loaded
     * groups and users.
     *
     * @return the holders that lost nodes, each with the nodes that went
     */
    public List<Expired> sweepExpired(long now) {
        List<Expired> touched = new ArrayList<>();
        for (GroupImpl group : groups.values()) {
            List<Node> gone = sweep(group, now);
            if (!gone.isEmpty()) {
                touched.add(new Expired(group, gone));
            }
        }
        for (UserImpl user : users.values()) {
            List<Node> gone = sweep(user, now);
            if (!gone.isEmpty()) {
                touched.add(new Expired(user, gone));
            }
        }
        return touched;
    }

    private List<Node> sweep(HolderImpl holder, long now) {
        List<Node> gone = new ArrayList<>();
        // Removes from the holder while iterating rawNodes.
        for (Node node : holder.rawNodes()) {
            if (node.hasExpired(now)) {
                holder.removeNode(node);
                gone.add(node);
            }
        }
        return gone;
    }

    /** A holder that lost expired nodes to the sweep. */
    public record Expired(HolderImpl holder, List<Node> nodes) {}

    /** Every node held across all groups and loaded users. */
    public int totalNodes() {
        int total = 0;
        for (GroupImpl group : groups.values()) {
            total += group.rawNodes().size();
        }
        for (UserImpl user : users.values()) {
            total += user.rawNodes().size();
        }
        return total;
    }

    /** Cache entries held across all loaded users. */
    public int cacheEntries() {
        int total = 0;
        for (UserImpl user : users.values()) {
            total += user.cacheSize();
        }
        return total;
    }

    /** Every group and loaded user with a node whose key matches {@code key}, ignoring case. */
    public List<String> holdersWithNode(String key) {
        List<String> out = new ArrayList<>();
        for (GroupImpl group : groups.values()) {
            // Only the first matching node per holder is reported.
            for (Node node : group.nodes()) {
                if (node.key().equalsIgnoreCase(key)) {
                    out.add("group:" + group.name() + " = " + node.value());
                    break;
                }
            }
        }
        for (UserImpl user : users.values()) {
            for (Node node : user.nodes()) {
                if (node.key().equalsIgnoreCase(key)) {
                    // A user without a known username is listed as "user:null".
                    out.add("user:" + user.username() + " = " + node.value());
                    break;
                }
            }
        }
        return out;
    }

    /** Every permission node key held by any group. */
    public Set<String> knownNodeKeys() {
        Set<String> out = new LinkedHashSet<>();
        for (GroupImpl group : groups.values()) {
            for (Node node : group.nodes()) {
                // Only permission nodes are counted; users' nodes are not included.
                if (node.type() == NodeType.PERMISSION) {
                    out.add(node.key());
                }
            }
        }
        return out;
    }
}
