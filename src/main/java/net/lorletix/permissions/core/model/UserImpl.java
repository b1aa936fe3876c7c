/*
 * Represents one player by UUID, with its own node rows from HolderImpl plus username, primary
 * group, seen times and a bounded per-situation cache of CachedData. data() builds an entry
 * through the store's calculator on a miss, stores it, and refreshes lastAccess. prefix, suffix
 * and meta read the entry for the situation the store reports for this user. Any node change runs
 * onChanged, which clears the whole cache and then schedules a save; setPrimaryGroup also persists
 * and then clears the cache.
 */
package net.lorletix.permissions.core.model;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.User;
import net.lorletix.permissions.core.calc.CachedData;

/**
 * A player: own nodes plus a per-situation cache.
 */
public final class UserImpl extends HolderImpl implements User {

    private final HolderStore store;
    private final UUID uuid;
    private volatile String username;
    private volatile String primaryGroup;
    private volatile long firstSeen;
    private volatile long lastSeen;
    /**
     * Starts at construction time, so a freshly created user counts as just accessed.
     */
    private volatile long lastAccess = System.currentTimeMillis();
    private final Map<ContextSet, CachedData> cache = new ConcurrentHashMap<>();

    public UserImpl(HolderStore store, UUID uuid, String username, String primaryGroup,
                    long firstSeen, long lastSeen) {
        this.store = store;
        this.uuid = uuid;
        this.username = username;
        // A null primary group falls back to the store's default group name at construction time.
        this.primaryGroup = primaryGroup != null ? primaryGroup : store.defaultGroupName();
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    @Override public String identifier() { return uuid.toString(); }
    @Override public UUID uniqueId() { return uuid; }
    @Override public String username() { return username != null ? username : uuid.toString(); }
    public void setUsername(String username) { this.username = username; }
    public String rawUsername() { return username; }
    @Override public String displayName() { return username(); }

    @Override public String primaryGroup() { return primaryGroup; }

    @Override
    public void setPrimaryGroup(String group) {
        // The group is stored lower-cased and persisted, and then every cached situation is
        // dropped so the next read rebuilds.
        this.primaryGroup = group.toLowerCase(Locale.ROOT);
        store.persistUserMeta(this);
        invalidate();
    }

    /** Sets the primary group without persisting or invalidating. */
    public void setPrimaryGroupSilently(String group) {
        this.primaryGroup = group.toLowerCase(Locale.ROOT);
    }

    @Override public long firstSeen() { return firstSeen; }
    @Override public long lastSeen() { return lastSeen; }
    public void setFirstSeen(long firstSeen) { this.firstSeen = firstSeen; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }

    /** Last time the cached data was requested. */
    public long lastAccess() { return lastAccess; }
    public void touch() { this.lastAccess = System.currentTimeMillis(); }

    // ---- Cache -------------------------------------------------------------

    /** Cached computed data for a situation; builds on first use. */
    public CachedData data(ContextSet situation) {
        touch();
        CachedData cached = cache.get(situation);
        if (cached == null) {
            // On a miss the calculator builds fresh data, and store() may evict another situation
            // to make room.
            cached = store.calculator().build(this, situation);
            store(situation, cached);
        }
        return cached;
    }

    /** Peek without building. */
    public CachedData cached(ContextSet situation) { return cache.get(situation); }

    public void store(ContextSet situation, CachedData data) {
        // At the per-user limit, the entry with the smallest builtAt is removed before the put;
        // for example, with a limit of 3 and entries built at 100, 200 and 300, the one built at
        // 100 goes.
        if (cache.size() >= store.maxContextsPerUser()) {
            // Evict the oldest-built entry.
            cache.entrySet().stream()
                    .min(Comparator.comparingLong(e -> e.getValue().builtAt()))
                    .map(Map.Entry::getKey)
                    .ifPresent(cache::remove);
        }
        cache.put(situation, data);
    }

    public Set<ContextSet> cachedSituations() { return Set.copyOf(cache.keySet()); }
    public int cacheSize() { return cache.size(); }

    /** Invalidate every cached situation. Cheap — rebuilt lazily. */
    public void invalidate() {
        // The cache is emptied before the store is told, so entries are rebuilt lazily on the next
        // data() call.
        cache.clear();
        store.onUserInvalidated(this);
    }

    // ---- Convenience accessors ---------------------------------------------

    @Override
    public Set<String> inheritedGroups(ContextSet situation) { return data(situation).inheritedGroups(); }

    @Override
    public String prefix() { return data(store.situationOf(this)).meta().prefix(); }

    @Override
    public String suffix() { return data(store.situationOf(this)).meta().suffix(); }

    @Override
    public Optional<String> meta(String key) {
        // The key is lower-cased to match setMeta, which stores meta keys lower-cased; an absent
        // key gives an empty Optional.
        return Optional.ofNullable(data(store.situationOf(this)).meta().values().get(key.toLowerCase(Locale.ROOT)));
    }

    // ---- Lifecycle ---------------------------------------------------------

    @Override
    protected void onChanged() {
        // Invalidating first drops cached data computed from the old nodes before the save is
        // scheduled.
        invalidate();
        store.scheduleUserSave(this);
    }

    @Override
    protected HolderStore store() { return store; }

    @Override
    public CompletableFuture<Void> save() { return store.saveUserNow(this); }

    @Override
    public String toString() { return "User(" + username() + ", " + uuid + ")"; }
}
