/*
 * Immutable query settings; factories and with-methods each build a new instance rather than
 * changing one, so a shared instance such as the global one can be reused.
 */
package net.lorletix.permissions.api.query;

import net.lorletix.permissions.api.model.ContextSet;

/**
 * Immutable options for a permission query.
 */
public record QueryOptions(
    ContextSet contexts,
    boolean resolveInheritance,
    boolean includeExpired
) {
    /**
     * Shared default: empty contexts, inheritance resolved, expired entries excluded.
     */
    private static final QueryOptions GLOBAL = new QueryOptions(ContextSet.empty(), true, false);

    public static QueryOptions global() { return GLOBAL; }

    public static QueryOptions of(ContextSet contexts) {
        return new QueryOptions(contexts, true, false);
    }

    /**
     * Same as of() but with inheritance resolution off.
     */
    public static QueryOptions ownOnly(ContextSet contexts) {
        return new QueryOptions(contexts, false, false);
    }

    public QueryOptions withContexts(ContextSet contexts) {
        return new QueryOptions(contexts, resolveInheritance, includeExpired);
    }

    public QueryOptions withExpired(boolean includeExpired) {
        return new QueryOptions(contexts, resolveInheritance, includeExpired);
    }
}
