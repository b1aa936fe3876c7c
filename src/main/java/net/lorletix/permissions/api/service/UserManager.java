package net.lorletix.permissions.api.service;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.permissions.api.model.User;

/**
 * Access to users.
 */
public interface UserManager {

    /**
     * Reads only the cache and never touches storage; use load or lookup to fetch a user who is
     * not cached.
     */
    Optional<User> getIfLoaded(UUID uniqueId);

    Optional<User> getIfLoaded(String name);

    Collection<User> loaded();

    CompletableFuture<User> load(UUID uniqueId);

    /**
     * A name with no known user completes with an empty Optional rather than failing.
     */
    CompletableFuture<Optional<User>> lookup(String name);

    /**
     * Persist this user's current state asynchronously.
     */
    CompletableFuture<Void> save(User user);

    /**
     * Delete a user from storage.
     */
    CompletableFuture<Boolean> delete(UUID uniqueId);

    /**
     * Evict a user from cache.
     */
    void invalidate(UUID uniqueId);

    /**
     * Every known unique id.
     */
    CompletableFuture<Collection<UUID>> allKnown();
}
