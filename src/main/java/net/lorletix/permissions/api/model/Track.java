package net.lorletix.permissions.api.model;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** An ordered ladder of groups, promoted and demoted along by the track commands. */
public interface Track {

    String name();

    /** @return the groups on this track, in order */
    List<String> groups();

    /**
     * Returns empty when group is last or is not on the track.
     */
    Optional<String> next(String group);

    /**
     * Returns empty when group is first or is not on the track.
     */
    Optional<String> previous(String group);

    boolean contains(String group);

    /** Appends {@code group} to the end of the track. */
    boolean append(String group);

    /** Inserts {@code group} at {@code position}. */
    boolean insert(String group, int position);

    boolean remove(String group);

    void clear();

    /** Asynchronously persists the track. */
    CompletableFuture<Void> save();
}
