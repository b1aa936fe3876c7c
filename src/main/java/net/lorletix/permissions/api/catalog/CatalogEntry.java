package net.lorletix.permissions.api.catalog;

import org.bukkit.permissions.PermissionDefault;

/** A single permission definition in the catalog. */
public record CatalogEntry(
        String node,
        String owner,
        String description,
        PermissionDefault defaultValue,
        boolean declared
) {
    /** True if the node ends in {@code *}. */
    public boolean isWildcard() {
        // Any trailing asterisk counts, so both "*" and "a.b*" are wildcards here.
        return node.endsWith("*");
    }

    /**
     * Relies on description being non-null; a null description makes this throw.
     */
    public boolean hasDescription() {
        return !description.isEmpty();
    }
}
