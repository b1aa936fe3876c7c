package net.lorletix.permissions.core.calc;

import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.TriState;

/**
 * Fully resolved data for one holder under a fixed context:
 * the permission table, wildcards, meta and the groups involved in inheritance.
 * The resolved tables are not modified after construction.
 */
public final class CachedData {

    /** A concrete permission value together with where it came from. */
    public record Resolution(Node node, String origin, int weight) {
        public boolean value() {
            return node.value();
        }
    }

    private final Map<String, Resolution> permissions;
    private final Map<String, Resolution> wildcards;
    private final ResolvedMeta meta;
    private final Set<String> inheritedGroups;
    private final long builtAt;
    /**
     * In shallow mode only the node's direct parent prefix is tried, not the deeper ancestors.
     */
    private final boolean shallowWildcards;

    // Memoized numeric-range lookups for this snapshot.
    private final Map<String, Integer> numericCache = new ConcurrentHashMap<>();

    public CachedData(Map<String, Resolution> permissions, Map<String, Resolution> wildcards,
                      ResolvedMeta meta, Set<String> inheritedGroups, boolean shallowWildcards) {
        this.permissions = permissions;
        this.wildcards = wildcards;
        this.meta = meta;
        this.inheritedGroups = inheritedGroups;
        this.shallowWildcards = shallowWildcards;
        this.builtAt = System.currentTimeMillis();
    }

    public static CachedData empty() {
        return new CachedData(Map.of(), Map.of(), ResolvedMeta.empty(), Set.of(), false);
    }

    public Map<String, Resolution> permissions() {
        return permissions;
    }

    public Map<String, Resolution> wildcards() {
        return wildcards;
    }

    public ResolvedMeta meta() {
        return meta;
    }

    public Set<String> inheritedGroups() {
        return inheritedGroups;
    }

    public long builtAt() {
        return builtAt;
    }

    public boolean hasWildcards() {
        return !wildcards.isEmpty();
    }

    /**
     * Exact entry for a node, without wildcard matching.
     */
    public Resolution exact(String node) {
        return permissions.get(node);
    }

    /**
     * Resolves a node with wildcard fallback: the exact entry first, then the
     * closest wildcard prefix (only the direct parent in shallow mode), then
     * the global wildcard.
     */
    public Resolution lookup(String node) {
        Resolution exact = permissions.get(node);
        if (exact != null) return exact;
        if (wildcards.isEmpty()) return null;
        int lastDot = node.lastIndexOf('.');
        if (shallowWildcards) {
            // Only the direct parent is tried, then the global wildcard; a key without dots, such
            // as "fly", has no parent prefix.
            Resolution parent = lastDot < 0 ? null : wildcards.get(node.substring(0, lastDot + 1));
            return parent != null ? parent : wildcards.get("");
        }
        // walk the parent prefixes from the deepest outward
        for (int i = lastDot; i >= 0; i = node.lastIndexOf('.', i - 1)) {
            Resolution match = wildcards.get(node.substring(0, i + 1));
            if (match != null) return match;
            // A dot at index 0 is the last possible prefix; lastIndexOf with -1 would otherwise be
            // searched.
            if (i == 0) break;
        }
        return wildcards.get(""); // global is only "*"
    }

    /**
     * Tri-state check including wildcards.
     */
    public TriState check(String node) {
        Resolution resolution = lookup(node);
        return resolution == null ? TriState.UNDEFINED : TriState.of(resolution.value());
    }

    /**
     * Highest active integer suffix for {@code prefix}: the number from
     * {@code prefix.N}; {@code prefix.unlimited} or {@code prefix.*} yields
     * {@link Integer#MAX_VALUE}. Empty if no such node is set.
     */
    public OptionalInt numeric(String prefix) {
        // Cache keys are lowercased, so numeric("Home") and numeric("home") share one entry.
        String key = prefix.toLowerCase(Locale.ROOT);
        Integer cached = numericCache.get(key);
        if (cached != null) return cached == Integer.MIN_VALUE ? OptionalInt.empty() : OptionalInt.of(cached);

        int best = Integer.MIN_VALUE;
        String search = key.endsWith(".") ? key : key + '.';
        // In the wildcard modes prefix.* is kept among the wildcards rather than the permissions.
        Resolution star = wildcards.get(search);
        if (star != null && star.value()) best = Integer.MAX_VALUE;
        for (Map.Entry<String, Resolution> e : permissions.entrySet()) {
            if (best == Integer.MAX_VALUE) break;
            // Negated nodes are ignored, so a false node never raises or lowers the result.
            if (!e.getValue().value() || !e.getKey().startsWith(search)) continue;
            String rest = e.getKey().substring(search.length());
            // An unlimited or star entry ends the search because nothing can exceed it.
            if (rest.equals("unlimited") || rest.equals("*")) { best = Integer.MAX_VALUE; break; }
            try {
                int n = Integer.parseInt(rest);
                // Non-numeric suffixes are skipped; a present value can be negative since only
                // MIN_VALUE means absent.
                best = Math.max(best, n);
            } catch (NumberFormatException ignored) { }
        }
        numericCache.put(key, best);
        return best == Integer.MIN_VALUE ? OptionalInt.empty() : OptionalInt.of(best);
    }

    /**
     * Multiplier encoded in suffixes as thousandths, such as {@code prefix.1500}
     * for 1.5x. {@code combine} defines how several active values combine.
     */
    public double multiplier(String prefix, double fallback, Combine combine) {
        String search = prefix.toLowerCase(Locale.ROOT);
        if (!search.endsWith(".")) search = search + '.';
        Double result = null;
        for (Map.Entry<String, Resolution> e : permissions.entrySet()) {
            if (!e.getValue().value() || !e.getKey().startsWith(search)) continue;
            try {
                // For prefix.1500 the value is 1500 / 1000.0 = 1.5; with MULTIPLY, 1500 and 2000
                // give 3.0.
                double value = Integer.parseInt(e.getKey().substring(search.length())) / 1000.0;
                result = result == null ? value : switch (combine) {
                    case LOWEST -> Math.min(result, value);
                    case HIGHEST -> Math.max(result, value);
                    case MULTIPLY -> result * value;
                };
            } catch (NumberFormatException ignored) { }
        }
        return result == null ? fallback : result;
    }

    public enum Combine { LOWEST, HIGHEST, MULTIPLY }
}
