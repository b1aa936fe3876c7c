/*
 * Looks up, creates and deletes tracks, and moves users along one asynchronously via promote and
 * demote, which report a MoveResult whose status says what happened.
 */
package net.lorletix.permissions.api.service;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.lorletix.permissions.api.model.Track;
import net.lorletix.permissions.api.model.User;

public interface TrackManager {

    Optional<Track> get(String name);

    Collection<Track> all();

    boolean exists(String name);

    CompletableFuture<Track> create(String name);

    CompletableFuture<Boolean> delete(String name);

    CompletableFuture<MoveResult> promote(User user, String track);

    CompletableFuture<MoveResult> demote(User user, String track);

    enum Status {
        SUCCESS,
        ADDED_TO_FIRST,
        END_OF_TRACK,
        AMBIGUOUS,
        UNKNOWN_TRACK,
        REFUSED
    }

    record MoveResult(Status status, String from, String to) {
        /**
         * Counts both SUCCESS and ADDED_TO_FIRST as success; every other status is a failure.
         */
        public boolean successful() {
            return status == Status.SUCCESS || status == Status.ADDED_TO_FIRST;
        }

        /**
         * Builds a result carrying only a status, with empty from and to names.
         */
        public static MoveResult of(Status status) {
            return new MoveResult(status, "", "");
        }
    }
}
