/*
 * Keeps a track's group names as a lower-cased ordered list and answers neighbour lookups, with
 * every list access synchronized on the instance. Lookups lower-case their argument, so matching
 * ignores case. Each successful append, insert, remove and rename, and every clear, calls
 * persistTrack. save() asks the store for an immediate save and is not synchronized.
 */
package net.lorletix.permissions.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.lorletix.permissions.api.model.Track;

/**
 * An ordered, lower-cased list of group names.
 */
public final class TrackImpl implements Track {

    private final HolderStore store;
    private final String name;
    private final List<String> groups = new ArrayList<>();

    public TrackImpl(HolderStore store, String name, List<String> groups) {
        this.store = store;
        this.name = name;
        // A null list yields an empty track, and each name is lower-cased on the way in.
        if (groups != null) for (String g : groups) this.groups.add(g.toLowerCase(Locale.ROOT));
    }

    @Override public String name() { return name; }

    /**
     * Returns an unmodifiable snapshot, so callers can neither change the track nor see later
     * edits.
     */
    @Override public synchronized List<String> groups() { return List.copyOf(groups); }

    @Override
    public synchronized Optional<String> next(String current) {
        int i = groups.indexOf(current.toLowerCase(Locale.ROOT));
        // Empty when the group is last or not on the track; for example, with groups [a, b],
        // next("A") gives b and next("b") gives empty.
        return i >= 0 && i + 1 < groups.size() ? Optional.of(groups.get(i + 1)) : Optional.empty();
    }

    @Override
    public synchronized Optional<String> previous(String current) {
        int i = groups.indexOf(current.toLowerCase(Locale.ROOT));
        // The check i > 0 covers both the first group (index 0) and an absent one (index -1).
        return i > 0 ? Optional.of(groups.get(i - 1)) : Optional.empty();
    }

    @Override
    public synchronized boolean contains(String group) {
        return groups.contains(group.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized boolean append(String group) {
        String g = group.toLowerCase(Locale.ROOT);
        if (groups.contains(g)) return false;
        groups.add(g);
        store.persistTrack(this);
        return true;
    }

    @Override
    public synchronized boolean insert(String group, int position) {
        String g = group.toLowerCase(Locale.ROOT);
        if (groups.contains(g)) return false;
        // Turns the 1-based position into an index clamped to the list: with three groups,
        // position 2 gives index 1, position 0 gives 0 and position 10 gives 3, the end.
        int index = Math.max(0, Math.min(groups.size(), position - 1)); // 1-based position
        groups.add(index, g);
        store.persistTrack(this);
        return true;
    }

    @Override
    public synchronized boolean remove(String group) {
        if (groups.remove(group.toLowerCase(Locale.ROOT))) {
            store.persistTrack(this);
            return true;
        }
        return false;
    }

    /** Keep the track consistent when a group is renamed. */
    public synchronized boolean renameGroup(String from, String to) {
        int i = groups.indexOf(from.toLowerCase(Locale.ROOT));
        if (i < 0) return false;
        groups.set(i, to.toLowerCase(Locale.ROOT));
        store.persistTrack(this);
        return true;
    }

    @Override
    public synchronized void clear() {
        groups.clear();
        store.persistTrack(this);
    }

    @Override
    public CompletableFuture<Void> save() { return store.saveTrackNow(this); }

    @Override
    public synchronized String toString() { return "Track(" + name + ", " + groups + ")"; }
}
