package net.lorletix.permissions.api.service;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.permissions.api.model.Group;

/**
 * Access to groups.
 */
public interface GroupManager {

    /**
     * Lookup by name; an absent group gives an empty Optional rather than null.
     */
    Optional<Group> get(String name);

    /**
     * Unlike create, delete and rename, these lookups are synchronous and return at once.
     */
    Collection<Group> all();

    /**
     * Returns the configured default group.
     */
    Group getDefault();

    /**
     * Whether this group currently exists in the store.
     */
    boolean exists(String name);

    /**
     * Create a group with the given name.
     */
    CompletableFuture<Group> create(String name);

    /**
     * Delete the group.
     */
    CompletableFuture<Boolean> delete(String name);

    /**
     * Rename a group.
     */
    CompletableFuture<Boolean> rename(String from, String to);

    /**
     * Copy group nodes into a new group name.
     */
    CompletableFuture<Optional<Group>> copy(String from, String to);

    /**
     * Find users belonging to this group.
     */
    CompletableFuture<Collection<UUID>> members(String groupName);
}
