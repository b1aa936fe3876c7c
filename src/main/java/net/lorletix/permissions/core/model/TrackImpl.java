package net.lorletix.permissions.core.model;

import net.lorletix.permissions.api.model.Track;

/**
 * An ordered, lower-cased list of group names.
 */
public final class TrackImpl implements Track {

    private final HolderStore store;
    private final String name;
    private final java.util.List<String> groups = new java.util.ArrayList<>();

    public TrackImpl(HolderStore store, String name, java.util.List<String> groups) {
        this.store = store;
        this.name = name;
        // Names are lower-cased here, and case-insensitive lookups rely on that. Duplicates passed
        // to the constructor are kept, unlike append or insert.
        if (groups != null) for (String g : groups) this.groups.add(g.toLowerCase(java.util.Locale.ROOT));
    }

    @Override public String name() { return name; }

    @Override public synchronized java.util.List<String> groups() { return java.util.List.copyOf(groups); }

    @Override
    public synchronized java.util.Optional<String> next(String current) {
        int i = groups.indexOf(current.toLowerCase(java.util.Locale.ROOT));
        // An unknown group and the last group both yield empty.
        return i >= 0 && i + 1 < groups.size() ? java.util.Optional.of(groups.get(i + 1)) : java.util.Optional.empty();
    }

    @Override
    public synchronized java.util.Optional<String> previous(String current) {
        int i = groups.indexOf(current.toLowerCase(java.util.Locale.ROOT));
        // An index of -1 (not found) and 0 (first) both yield empty.
        return i > 0 ? java.util.Optional.of(groups.get(i - 1)) : java.util.Optional.empty();
    }

    @Override
    public synchronized boolean contains(String group) {
        return groups.contains(group.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public synchronized boolean append(String group) {
        String g = group.toLowerCase(java.util.Locale.ROOT);
        if (groups.contains(g)) return false;
        groups.add(g);
        store.persistTrack(this);
        return true;
    }

    @Override
    public synchronized boolean insert(String group, int position) {
        String g = group.toLowerCase(java.util.Locale.ROOT);
        if (groups.contains(g)) return false;
        // Position is 1-based and clamped: 0 or less inserts first, past the end appends. With 3
        // groups, position 2 gives index 1, and position 9 gives index 3.
        int index = Math.max(0, Math.min(groups.size(), position - 1)); // 1-based position
        groups.add(index, g);
        store.persistTrack(this);
        return true;
    }

    @Override
    public synchronized boolean remove(String group) {
        if (groups.remove(group.toLowerCase(java.util.Locale.ROOT))) {
            store.persistTrack(this);
            return true;
        }
        return false;
    }

    /** Keep the track consistent when a group is renamed. */
    public synchronized boolean renameGroup(String from, String to) {
        int i = groups.indexOf(from.toLowerCase(java.util.Locale.ROOT));
        if (i < 0) return false;
        // Does not check whether "to" is already on the track, so a duplicate can result.
        groups.set(i, to.toLowerCase(java.util.Locale.ROOT));
        store.persistTrack(this);
        return true;
    }

    @Override
    public synchronized void clear() {
        groups.clear();
        store.persistTrack(this);
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> save() { return store.saveTrackNow(this); }

    @Override
    public synchronized String toString() { return "Track(" + name + ", " + groups + ")"; }
}
