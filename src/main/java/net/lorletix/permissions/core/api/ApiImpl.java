/*
 * Adapts the plugin core to the public permissions API. Each query looks up the user's holder,
 * picks a situation (the live player's contexts, or the offline context set when the player is not
 * online) and reads permissions, meta, groups or numbers from the CachedData that dataOf returns.
 * Changes go through inner managers for users, groups and tracks, and a catalogue view wraps the
 * core catalog. All of them share the single core reference. Each change method first checks safe
 * mode and, when it is set, logs and completes with a fixed refusal value. Group create and delete
 * and track moves fire cancellable server events before acting.
 */
package net.lorletix.permissions.core.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.ShadowPermissionsAPI;
import net.lorletix.permissions.api.audit.AuditEntry;
import net.lorletix.permissions.api.catalog.CatalogEntry;
import net.lorletix.permissions.api.catalog.PermissionCatalogView;
import net.lorletix.permissions.api.event.ShadowGroupCreateEvent;
import net.lorletix.permissions.api.event.ShadowGroupDeleteEvent;
import net.lorletix.permissions.api.event.ShadowTrackMoveEvent;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Group;
import net.lorletix.permissions.api.model.Track;
import net.lorletix.permissions.api.model.TriState;
import net.lorletix.permissions.api.model.User;
import net.lorletix.permissions.api.query.CheckResult;
import net.lorletix.permissions.api.query.QueryOptions;
import net.lorletix.permissions.api.service.ContextManager;
import net.lorletix.permissions.api.service.GroupManager;
import net.lorletix.permissions.api.service.TrackManager;
import net.lorletix.permissions.api.service.UserManager;
import net.lorletix.permissions.core.calc.CachedData;
import net.lorletix.permissions.core.calc.ResolvedMeta;
import net.lorletix.permissions.core.catalog.PermissionCatalog;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.TrackImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.storage.StorageService;
import net.lorletix.permissions.core.util.NodeChanges;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The implementation of the public API.
 */
public final class ApiImpl implements ShadowPermissionsAPI {

    /**
     * Reported unchanged by apiVersion(), independent of the plugin's own version string.
     */
    private static final int API_VERSION = 1;

    /**
     * Shared with every inner manager, since they are non-static inner classes; each call reads
     * live state through it rather than values captured at construction.
     */
    private final ShadowPerms core;
    private final UserManager users;
    private final GroupManager groups;
    private final TrackManager tracks;
    private final PermissionCatalogView catalogView;

    /**
     * Each manager is built once here and stored in a final field, so users(), groups(), tracks()
     * and catalog() hand callers the same instance on every call.
     */
    public ApiImpl(ShadowPerms core) {
        this.core = core;
        this.users = new Users();
        this.groups = new Groups();
        this.tracks = new Tracks();
        this.catalogView = new Catalogue();
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    @Override
    public String pluginVersion() {
        // Read from the plugin metadata on each call rather than cached.
        return core.plugin().getPluginMeta().getVersion();
    }

    @Override
    public boolean safeMode() {
        return core.isSafeMode();
    }

    @Override
    public UserManager users() {
        return users;
    }

    @Override
    public GroupManager groups() {
        return groups;
    }

    @Override
    public TrackManager tracks() {
        return tracks;
    }

    @Override
    public ContextManager contexts() {
        // The core's context manager is returned as is, not wrapped.
        return core.contexts();
    }

    @Override
    public PermissionCatalogView catalog() {
        return catalogView;
    }

    @Override
    public CompletableFuture<List<AuditEntry>> recentChanges(int limit) {
        // Clamps the limit to 1..500 and always asks for the first page (offset 0): 0 or -5
        // becomes 1, 2000 becomes 500, 50 stays 50.
        int capped = Math.max(1, Math.min(500, limit));
        return core.audit().list(capped, 0).thenApply(rows -> {
            // A null result from the audit store becomes an empty list instead of failing the
            // future.
            if (rows == null) {
                return List.of();
            }
            List<AuditEntry> out = new ArrayList<>(rows.size());
            for (StorageService.AuditRow row : rows) {
                // The numeric target type is mapped through TargetType.byId, and an entry counts
                // as undoable only when its undo data is present and not blank.
                out.add(new AuditEntry(row.id(), row.timestamp(), row.actorUuid(), row.actorName(),
                        AuditEntry.TargetType.byId(row.targetType()), row.target(), row.action(), row.detail(),
                        row.undoData() != null && !row.undoData().isBlank()));
            }
            return out;
        });
    }

    // permission checks
    @Override
    public TriState check(UUID uuid, String node) {
        // Default options take the contexts from situationOf, so the same player can get different
        // answers online and offline.
        return check(uuid, node, QueryOptions.of(situationOf(uuid)));
    }

    @Override
    public TriState check(UUID uuid, String node, QueryOptions options) {
        CachedData data = dataOf(uuid, options);
        // Nodes are lowercased with Locale.ROOT so matching does not depend on the server's
        // default locale; an unknown user yields UNDEFINED rather than an error.
        return data == null ? TriState.UNDEFINED : data.check(node.toLowerCase(Locale.ROOT));
    }

    @Override
    public CheckResult explain(UUID uuid, String node, QueryOptions options) {
        String key = node.toLowerCase(Locale.ROOT);
        CachedData data = dataOf(uuid, options);
        if (data == null) {
            return CheckResult.undefined(key);
        }
        // An exact entry for the node wins outright; only when there is none does the answer fall
        // back to data.lookup.
        CachedData.Resolution exact = data.exact(key);
        CachedData.Resolution winner = exact != null ? exact : data.lookup(key);
        if (winner == null) {
            return CheckResult.undefined(key);
        }
        // everything that covered this node but lost to the winner
        List<String> overridden = new ArrayList<>();
        // Every wildcard entry whose key is a prefix of the node, other than the winning
        // resolution itself (compared by identity), is listed as "origin -> node = value". For
        // node "kit.vip", a losing entry under key "kit." is listed.
        for (var entry : data.wildcards().entrySet()) {
            CachedData.Resolution candidate = entry.getValue();
            if (candidate != winner && key.startsWith(entry.getKey())) {
                overridden.add(candidate.origin() + " -> " + candidate.node().key() + " = " + candidate.value());
            }
        }
        // The result carries the winner's value as a TriState together with its node, origin,
        // weight, contexts and expiry.
        return new CheckResult(TriState.of(winner.value()), winner.node(), winner.origin(), winner.weight(),
                winner.node().contexts(), winner.node().expiry(), overridden);
    }

    @Override
    public boolean has(OfflinePlayer player, String node) {
        // Uses the default situation for the player's UUID and converts the TriState with
        // asBoolean.
        return check(player.getUniqueId(), node).asBoolean();
    }

    // meta
    @Override
    public String prefix(UUID uuid) {
        CachedData data = dataOf(uuid, QueryOptions.of(situationOf(uuid)));
        // An unknown user gets an empty string, never null.
        return data == null ? "" : data.meta().prefix();
    }

    @Override
    public String suffix(UUID uuid) {
        CachedData data = dataOf(uuid, QueryOptions.of(situationOf(uuid)));
        return data == null ? "" : data.meta().suffix();
    }

    @Override
    public Optional<String> meta(UUID uuid, String key) {
        CachedData data = dataOf(uuid, QueryOptions.of(situationOf(uuid)));
        // Meta keys are lowercased before lookup, and a missing key gives an empty Optional.
        return data == null ? Optional.empty()
                : Optional.ofNullable(data.meta().values().get(key.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Map<String, String> allMeta(UUID uuid) {
        CachedData data = dataOf(uuid, QueryOptions.of(situationOf(uuid)));
        // Map.copyOf returns an unmodifiable snapshot, so callers cannot alter the resolved meta
        // through it.
        return data == null ? Map.of() : Map.copyOf(data.meta().values());
    }

    @Override
    public List<String> prefixStack(UUID uuid) {
        return metaStack(uuid, true);
    }

    @Override
    public List<String> suffixStack(UUID uuid) {
        return metaStack(uuid, false);
    }

    /**
     * Serves both prefixStack and suffixStack: the flag picks the stack, and values are copied in
     * stack order with their priorities dropped.
     */
    private List<String> metaStack(UUID uuid, boolean prefixes) {
        CachedData data = dataOf(uuid, QueryOptions.of(situationOf(uuid)));
        if (data == null) {
            return List.of();
        }
        List<ResolvedMeta.PrioritizedValue> stack = prefixes
                ? data.meta().prefixStack() : data.meta().suffixStack();
        List<String> out = new ArrayList<>(stack.size());
        for (var value : stack) {
            out.add(value.value());
        }
        return out;
    }

    // groups
    @Override
    public ContextSet offlineContexts() {
        return core.contexts().offline();
    }

    @Override
    public String primaryGroup(UUID uuid) {
        // A user with no holder gets the configured default group. Otherwise the mode decides:
        // STORED returns the stored primary group, HIGHEST_WEIGHT scans inherited groups, and
        // FIRST takes the first direct parent in iteration order, falling back to the stored
        // primary group when the user has none.
        UserImpl user = core.holders().user(uuid);
        if (user == null) {
            return core.config().defaultGroup;
        }
        return switch (core.config().primaryGroupMode) {
            case STORED -> user.primaryGroup();
            case HIGHEST_WEIGHT -> highestWeightGroup(user);
            case FIRST -> user.parents().stream().findFirst().orElse(user.primaryGroup());
        };
    }

    @Override
    public int weight(UUID uuid) {
        UserImpl user = core.holders().user(uuid);
        if (user == null) {
            return 0;
        }
        // Starts at 0, so a user with no groups, or only negatively weighted groups, gets 0.
        // Weights 10 and 40 give 40; a single group at -5 gives 0. Names with no loaded group are
        // skipped.
        int best = 0;
        for (String name : user.inheritedGroups(situationOf(uuid))) {
            GroupImpl group = core.holders().group(name);
            if (group != null && group.weight() > best) {
                best = group.weight();
            }
        }
        return best;
    }

    private String highestWeightGroup(UserImpl user) {
        // Unlike weight(), this starts at Integer.MIN_VALUE, so a group weighted -5 can still win.
        // The strict comparison keeps the first group met on ties, and the stored primary group is
        // returned only if no inherited name resolves.
        String best = user.primaryGroup();
        int bestWeight = Integer.MIN_VALUE;
        for (String name : user.inheritedGroups(situationOf(user.uniqueId()))) {
            GroupImpl group = core.holders().group(name);
            if (group != null && group.weight() > bestWeight) {
                bestWeight = group.weight();
                best = group.name();
            }
        }
        return best;
    }

    @Override
    public Set<String> groupsOf(UUID uuid) {
        UserImpl user = core.holders().user(uuid);
        // Reads inheritance straight from the holder under the default situation; the overload
        // below goes through CachedData, so its options apply.
        return user == null ? Set.of() : user.inheritedGroups(situationOf(uuid));
    }

    @Override
    public Set<String> groupsOf(UUID uuid, QueryOptions options) {
        CachedData data = dataOf(uuid, options);
        return data == null ? Set.of() : data.inheritedGroups();
    }

    @Override
    public boolean inGroup(UUID uuid, String group) {
        // The name is lowercased first, matching the lowercase names that group creation stores.
        return groupsOf(uuid).contains(group.toLowerCase(Locale.ROOT));
    }

    // numeric values
    @Override
    public OptionalInt numeric(UUID uuid, String prefix) {
        CachedData data = dataOf(uuid, QueryOptions.of(situationOf(uuid)));
        // The prefix is passed through unchanged, unlike node and meta keys, which are lowercased.
        return data == null ? OptionalInt.empty() : data.numeric(prefix);
    }

    @Override
    public int numeric(UUID uuid, String prefix, int fallback) {
        // The fallback covers both an unknown user and a user with no matching value.
        return numeric(uuid, prefix).orElse(fallback);
    }

    @Override
    public double multiplier(UUID uuid, String prefix, double fallback) {
        CachedData data = dataOf(uuid, QueryOptions.of(situationOf(uuid)));
        // Values are combined with Combine.LOWEST; an unknown user gets the fallback without any
        // calculation.
        return data == null ? fallback
                : data.multiplier(prefix, fallback, CachedData.Combine.LOWEST);
    }

    // contexts and internals
    @Override
    public ContextSet contextsOf(Player player) {
        return core.contexts().current(player);
    }

    private ContextSet situationOf(UUID uuid) {
        // Asks the server for an online player by UUID; without one, the core's offline context
        // set is used.
        Player player = core.plugin().getServer().getPlayer(uuid);
        return player == null ? core.contexts().offline() : core.contexts().current(player);
    }

    private CachedData dataOf(UUID uuid, QueryOptions options) {
        // Null when the holder store has no user for the UUID; every caller turns that into an
        // empty or undefined answer.
        UserImpl user = core.holders().user(uuid);
        if (user == null) {
            return null;
        }
        // Own-only and expired-including answers are built for the call; only plain ones are cached.
        return options.resolveInheritance() && !options.includeExpired() ? user.data(options.contexts())
                : core.calculator().build(user, options.contexts(), options.resolveInheritance(), options.includeExpired());
    }

    // managers
    private final class Users implements UserManager {
        @Override
        public Optional<User> getIfLoaded(UUID uuid) {
            return Optional.ofNullable(core.holders().user(uuid));
        }

        @Override
        public Optional<User> getIfLoaded(String username) {
            return Optional.ofNullable(core.holders().userByName(username));
        }

        @Override
        public Collection<User> loaded() {
            return List.copyOf(core.holders().loadedUsers());
        }

        @Override
        public CompletableFuture<User> load(UUID uuid) {
            // The identity thenApply only retypes the future to the User interface; no username is
            // passed here.
            return core.holders().loadUser(uuid, null).thenApply(u -> u);
        }

        @Override
        public CompletableFuture<Optional<User>> lookup(String username) {
            // A cached holder completes at once. Otherwise the UUID is looked up through storage,
            // and a null or empty result gives an empty Optional, while a found UUID is loaded
            // together with the username.
            UserImpl cached = core.holders().userByName(username);
            if (cached != null) {
                return CompletableFuture.completedFuture(Optional.of(cached));
            }
            return core.storage().supply(() -> core.storage().findUuidByUsername(username))
                    .thenCompose(uuid -> uuid == null || uuid.isEmpty()
                            ? CompletableFuture.completedFuture(Optional.empty())
                            : core.holders().loadUser(uuid.get(), username).thenApply(Optional::of));
        }

        @Override
        public CompletableFuture<Void> save(User user) {
            // Saving is delegated to the user object itself; the refusal value is null.
            if (core.isSafeMode()) return refused("a user save", null);
            return user.save();
        }

        @Override
        public CompletableFuture<Boolean> delete(UUID uuid) {
            if (core.isSafeMode()) return refused("a user delete", false);
            return core.holders().deleteUser(uuid);
        }

        @Override
        public void invalidate(UUID uuid) {
            // Does nothing for a user with no holder.
            UserImpl user = core.holders().user(uuid);
            if (user != null) {
                user.invalidate();
            }
        }

        @Override
        public CompletableFuture<Collection<UUID>> allKnown() {
            // The copy of all user IDs is taken inside the storage task, so callers receive a
            // fixed list.
            return core.storage().supply(() -> List.copyOf(core.storage().allUserIds()));
        }
    }

    private final class Groups implements GroupManager {
        @Override
        public Optional<Group> get(String name) {
            // The name is passed as given, whereas create and members lowercase it first.
            return Optional.ofNullable(core.holders().group(name));
        }

        @Override
        public Collection<Group> all() {
            return List.copyOf(core.holders().groups());
        }

        @Override
        public Group getDefault() {
            return core.holders().defaultGroup();
        }

        @Override
        public boolean exists(String name) {
            return core.holders().group(name) != null;
        }

        @Override
        public CompletableFuture<Group> create(String name) {
            if (core.isSafeMode()) return refused("a group create", null);
            // Group names are stored in lowercase. Outside safe mode, creating a group that already
            // exists returns it without firing an event. A refused or cancelled create completes
            // with null rather than an empty value.
            String lower = name.toLowerCase(Locale.ROOT);
            GroupImpl existing = core.holders().group(lower);
            if (existing != null) {
                return CompletableFuture.completedFuture(existing);
            }
            // The event is fired with the lowercased name before anything is created; cancelling
            // it leaves the holders untouched.
            ShadowGroupCreateEvent event = new ShadowGroupCreateEvent(lower, null);
            core.plugin().getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return CompletableFuture.completedFuture(null);
            }
            GroupImpl group = core.holders().createGroup(lower);
            // Only the new group is published, whereas delete and rename publish everything.
            core.sync().publishGroup(lower);
            return CompletableFuture.completedFuture(group);
        }

        @Override
        public CompletableFuture<Boolean> delete(String name) {
            if (core.isSafeMode()) return refused("a group delete", false);
            GroupImpl group = core.holders().group(name);
            // A missing group returns false without firing any event.
            if (group == null) {
                return CompletableFuture.completedFuture(false);
            }
            ShadowGroupDeleteEvent event = new ShadowGroupDeleteEvent(group, null);
            core.plugin().getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return CompletableFuture.completedFuture(false);
            }
            boolean deleted = core.holders().deleteGroup(name);
            if (deleted) {
                // Publishing happens only after a successful delete, and it covers all holders,
                // not just the removed group.
                core.sync().publishAll();
            }
            return CompletableFuture.completedFuture(deleted);
        }

        @Override
        public CompletableFuture<Boolean> rename(String from, String to) {
            if (core.isSafeMode()) return refused("a group rename", false);
            // No event is fired for a rename; the outcome is whatever renameGroup reports.
            boolean renamed = core.holders().renameGroup(from, to);
            if (renamed) {
                core.sync().publishAll();
            }
            return CompletableFuture.completedFuture(renamed);
        }

        @Override
        public CompletableFuture<Optional<Group>> copy(String from, String to) {
            if (core.isSafeMode()) return refused("a group copy", Optional.empty());
            // A null copy becomes an empty Optional; on success only the copy is published.
            GroupImpl copy = core.holders().copyGroup(from, to);
            if (copy != null) {
                core.sync().publishGroup(copy.name());
            }
            return CompletableFuture.completedFuture(Optional.ofNullable(copy));
        }

        @Override
        public CompletableFuture<Collection<UUID>> members(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            return core.storage().supply(() -> {
                // Starts from storage's direct members of the lowercased group name.
                Collection<UUID> direct = core.storage().directMembers(lower);
                List<UUID> out = new ArrayList<>(direct);
                // include loaded users who inherit the group without holding it directly
                for (UserImpl user : core.holders().loadedUsers()) {
                    // Loaded users are then tested under the offline contexts and skipped if
                    // already listed; the list check is linear, so the cost grows with members
                    // times loaded users. Users who are not loaded count only if storage lists
                    // them directly.
                    if (!out.contains(user.uniqueId())
                            && user.inheritedGroups(core.contexts().offline()).contains(lower)) {
                        out.add(user.uniqueId());
                    }
                }
                return out;
            });
        }
    }

    private final class Tracks implements TrackManager {
        @Override
        public Optional<Track> get(String name) {
            return Optional.ofNullable(core.holders().track(name));
        }

        @Override
        public Collection<Track> all() {
            return List.copyOf(core.holders().tracks());
        }

        @Override
        public boolean exists(String name) {
            return core.holders().track(name) != null;
        }

        @Override
        public CompletableFuture<Track> create(String name) {
            if (core.isSafeMode()) return refused("a track create", null);
            // Track creation fires no event and publishes nothing.
            return CompletableFuture.completedFuture(core.holders().createTrack(name));
        }

        @Override
        public CompletableFuture<Boolean> delete(String name) {
            if (core.isSafeMode()) return refused("a track delete", false);
            return CompletableFuture.completedFuture(core.holders().deleteTrack(name));
        }

        @Override
        public CompletableFuture<MoveResult> promote(User user, String track) {
            // The move runs on the calling thread, so the returned future is already complete.
            return CompletableFuture.completedFuture(move(user, track, true));
        }

        @Override
        public CompletableFuture<MoveResult> demote(User user, String track) {
            return CompletableFuture.completedFuture(move(user, track, false));
        }

        private MoveResult move(User user, String trackName, boolean up) {
            // refused returns a completed future, so join returns REFUSED at once without
            // blocking.
            if (core.isSafeMode()) return refused("a track move", MoveResult.of(Status.REFUSED)).join();
            TrackImpl track = core.holders().track(trackName);
            // A track with no groups is reported the same way as a missing track.
            if (track == null || track.groups().isEmpty()) {
                return MoveResult.of(Status.UNKNOWN_TRACK);
            }
            // Only the core's own UserImpl can be moved; any other User implementation is refused.
            if (!(user instanceof UserImpl target)) {
                return MoveResult.of(Status.REFUSED);
            }
            // Collects the user's direct parents that lie on this track. On track [member, vip,
            // mvp], parents {vip, mvp} give AMBIGUOUS, and parents {vip} give current vip.
            List<String> onTrack = new ArrayList<>();
            for (String parent : target.parents()) {
                if (track.contains(parent)) {
                    onTrack.add(parent);
                }
            }
            if (onTrack.size() > 1) {
                return MoveResult.of(Status.AMBIGUOUS);
            }
            if (onTrack.isEmpty()) {
                // A user on none of the track's groups cannot be demoted, but a promotion places
                // them in the first group, with an empty "from" in the event.
                if (!up) {
                    return MoveResult.of(Status.END_OF_TRACK);
                }
                String first = track.groups().get(0);
                if (!fire(target, track, "", first, ShadowTrackMoveEvent.Direction.PROMOTE)) {
                    return MoveResult.of(Status.REFUSED);
                }
                // The first group is added with empty contexts and a 0L expiry, as in the regular
                // move below, and also becomes the primary group.
                target.addParent(first, ContextSet.empty(), 0L);
                target.setPrimaryGroup(first);
                NodeChanges.publish(core, target);
                return new MoveResult(Status.ADDED_TO_FIRST, "", first);
            }
            String current = onTrack.get(0);
            // On [member, vip, mvp], promoting from vip gives mvp; demoting from member gives
            // nothing, so the result is END_OF_TRACK.
            Optional<String> destination = up ? track.next(current) : track.previous(current);
            if (destination.isEmpty()) {
                return MoveResult.of(Status.END_OF_TRACK);
            }
            String to = destination.get();
            ShadowTrackMoveEvent.Direction direction = up ? ShadowTrackMoveEvent.Direction.PROMOTE
                    : ShadowTrackMoveEvent.Direction.DEMOTE;
            if (!fire(target, track, current, to, direction)) {
                return MoveResult.of(Status.REFUSED);
            }
            // The old parent is removed before the new one is added, and both use empty contexts.
            target.removeParent(current, ContextSet.empty());
            target.addParent(to, ContextSet.empty(), 0L);
            target.setPrimaryGroup(to);
            // Publishes only after the parents and primary group are updated, so the published
            // state includes the whole move.
            NodeChanges.publish(core, target);
            return new MoveResult(Status.SUCCESS, current, to);
        }

        private boolean fire(UserImpl user, TrackImpl track, String from, String to,
                             ShadowTrackMoveEvent.Direction direction) {
            // The event is dispatched through the plugin manager before returning; true means no
            // listener cancelled it and the move may go ahead.
            ShadowTrackMoveEvent event = new ShadowTrackMoveEvent(user, track, from, to, direction, null);
            core.plugin().getServer().getPluginManager().callEvent(event);
            return !event.isCancelled();
        }
    }

    /** Safe mode refuses every change: the caller gets the refusal value and the log says why. */
    private <T> CompletableFuture<T> refused(String change, T refusal) {
        // The message names the refused change so the log shows which API call was blocked.
        core.logger().warning("Refused " + change + " through the API: safe mode, the database is unreachable.");
        return CompletableFuture.completedFuture(refusal);
    }

    private final class Catalogue implements PermissionCatalogView {
        @Override
        public int size() {
            return core.catalog().size();
        }

        @Override
        public int ownerCount() {
            // The owner count is the catalog's plugin count.
            return core.catalog().pluginCount();
        }

        @Override
        public Optional<CatalogEntry> get(String node) {
            // A missing node maps to null in convert, which becomes an empty Optional.
            return Optional.ofNullable(convert(core.catalog().get(node)));
        }

        @Override
        public List<CatalogEntry> search(String query, int limit) {
            // Limits are clamped to 1..1000: 0 becomes 1, 5000 becomes 1000.
            return convert(core.catalog().search(query, Math.max(1, Math.min(1000, limit))));
        }

        @Override
        public List<String> startingWith(String prefix, int limit) {
            // Uses the same 1..1000 clamp; the result is copied into an unmodifiable list.
            return List.copyOf(core.catalog().startingWith(prefix, Math.max(1, Math.min(1000, limit))));
        }

        @Override
        public List<String> childrenOf(String prefix) {
            // Children are returned without any limit.
            return List.copyOf(core.catalog().childrenOf(prefix));
        }

        @Override
        public List<CatalogEntry> byOwner(String owner) {
            return convert(core.catalog().byOwner(owner));
        }

        @Override
        public Map<String, Integer> owners() {
            // The LinkedHashMap copy keeps the catalog's iteration order and gives the caller a
            // map it can modify.
            return new LinkedHashMap<>(core.catalog().owners());
        }

        private List<CatalogEntry> convert(List<PermissionCatalog.CatalogEntry> from) {
            // Converts entry by entry in source order; each element goes through the single-entry
            // convert below.
            List<CatalogEntry> out = new ArrayList<>(from.size());
            for (var entry : from) {
                out.add(convert(entry));
            }
            return out;
        }

        private CatalogEntry convert(PermissionCatalog.CatalogEntry entry) {
            // Copies the core entry's fields into the API record one to one; null in gives null
            // out.
            return entry == null ? null : new CatalogEntry(entry.node(), entry.owner(), entry.description(),
                    entry.defaultValue(), entry.declared());
        }
    }
}
