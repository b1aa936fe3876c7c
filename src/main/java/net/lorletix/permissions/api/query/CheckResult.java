/*
 * Immutable outcome of a permission check: the tri-state value plus its provenance, namely matched
 * node, origin, contexts, expiry and overridden entries.
 */
package net.lorletix.permissions.api.query;

import java.util.List;

import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.TriState;

/**
 * The result of a permission check, including provenance. Expiry of 0 means permanent.
 */
public record CheckResult(
    TriState value,
    Node matchedNode,
    String origin,
    int originWeight,
    ContextSet contexts,
    long expiry,
    List<String> overridden
) {
    /**
     * Neutral result: UNDEFINED, no matched node, origin "none", weight 0, expiry 0, so allowed(),
     * fromWildcard() and temporary() all return false.
     */
    public static CheckResult undefined(String node) {
        return new CheckResult(TriState.UNDEFINED, null, "none", 0, ContextSet.empty(), 0L, List.of());
    }

    public boolean allowed() { return value == TriState.TRUE; }

    public boolean fromWildcard() {
        return matchedNode != null && matchedNode.isWildcard();
    }

    public boolean temporary() { return expiry != 0L; }
}
