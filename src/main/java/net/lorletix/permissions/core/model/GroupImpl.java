/*
 * Holds one group's metadata (name, optional display name, weight and creation time) on top of the
 * node rows kept by HolderImpl, and passes every change to the shared HolderStore. Node edits
 * reach onChanged, which schedules a group save and then calls invalidateDependents with the
 * group's name. The display-name and weight setters persist the metadata directly, and only a
 * weight change also invalidates dependents. The Silently variants change just the field.
 */
package net.lorletix.permissions.core.model;

import java.util.concurrent.CompletableFuture;

import net.lorletix.permissions.api.model.Group;

/**
 * A group: inheritable permission rows plus graph edges.
 */
public final class GroupImpl extends HolderImpl implements Group {

    private final HolderStore store;
    private final String name;
    private final long created;
    private volatile String displayName;   // null -> shows name
    private volatile int weight;

    public GroupImpl(HolderStore store, String name, String displayName, int weight, long created) {
        this.store = store;
        this.name = name;
        // Null or blank input is kept as null so that displayName() falls back to the name; for
        // example "  " stores null, and displayName() then returns the name.
        this.displayName = displayName == null || displayName.isBlank() ? null : displayName;
        this.weight = weight;
        this.created = created;
    }

    @Override public String identifier() { return name; }
    @Override public String name() { return name; }
    @Override public String displayName() { return displayName == null ? name : displayName; }
    public String rawDisplayName() { return displayName; }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName == null || displayName.isBlank() ? null : displayName;
        store.persistGroupMeta(this);
    }

    @Override public int weight() { return weight; }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
        store.persistGroupMeta(this);
        // Unlike a display-name change, a weight change also triggers invalidateDependents, after
        // the metadata has been persisted.
        store.invalidateDependents(name);
    }

    /** Weight/display updates without persisting or invalidating. */
    public void setWeightSilently(int weight) { this.weight = weight; }

    public void setDisplayNameSilently(String displayName) {
        this.displayName = displayName == null || displayName.isBlank() ? null : displayName;
    }
    public long created() { return created; }

    /**
     * This is an exact, case-sensitive comparison with the store's default group name.
     */
    @Override public boolean isDefault() { return name.equals(store.defaultGroupName()); }

    @Override
    protected void onChanged() {
        store.scheduleGroupSave(this);
        store.invalidateDependents(name);
    }

    @Override
    protected HolderStore store() { return store; }

    @Override
    public CompletableFuture<Void> save() { return store.saveGroupNow(this); }

    @Override
    public String toString() { return "Group(" + name + ", weight=" + weight + ")"; }
}
