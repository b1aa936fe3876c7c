package net.lorletix.permissions.api.catalog;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Read-only view of the server's permission catalog.
 */
public interface PermissionCatalogView {

    /**
     * Counts permission definitions, not owners.
     */
    int size();

    /**
     * Number of distinct owners, the same as the size of owners().
     */
    int ownerCount();

    /** @return the definition for {@code node}, or empty if the catalog has none */
    Optional<CatalogEntry> get(String node);

    /** Searches the catalog for {@code query}, returning at most {@code limit} entries. */
    List<CatalogEntry> search(String query, int limit);

    /** Node names starting with {@code prefix}, for completion and drill-down. */
    List<String> startingWith(String prefix, int limit);

    /** The next path segment below {@code parent} across the whole catalog. */
    List<String> childrenOf(String parent);

    /**
     * Returns the definitions whose owner field matches owner.
     */
    List<CatalogEntry> byOwner(String owner);

    /** Owner name → number of permissions it owns. */
    Map<String, Integer> owners();
}
