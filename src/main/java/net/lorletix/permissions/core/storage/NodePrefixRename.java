package net.lorletix.permissions.core.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.permissions.api.model.ContextSet;

/**
 * Rewrites permission keys that carry a legacy namespace prefix into the
 * current prefix.
 *
 * <p>A migrated node whose {@code (holder, rewritten node, contexts)} identity
 * already exists is <em>dropped</em> rather than renamed, so the rewrite never
 * produces two rows with the same identity.
 */
public final class NodePrefixRename {

    /** Longest permission node a rename may produce; longer results are truncated. */
    static final int MAX_KEY = 300;

    private final String from;
    private final String to;

    /**
     * One row, reduced to what a decision about it can depend on.
     *
     * <p>Identity is {@code (holder, node, contexts)}: holder and node are
     * compared case-insensitively, contexts in their normalised form.
     */
    public record Row(long id, String holder, String node, String contexts) {
    }

    /**
     * The outcome of scanning the migrated population.
     *
     * @param renames id to the new node, for rows that can be updated in place
     * @param drops   ids whose rewritten node already exists and are therefore removed
     */
    public record Plan(Map<Long, String> renames, List<Long> drops) {

        public boolean isEmpty() {
            return renames.isEmpty() && drops.isEmpty();
        }
    }

    public NodePrefixRename(String from, String to) {
        this.from = from.toLowerCase(Locale.ROOT);
        this.to = to.toLowerCase(Locale.ROOT);
        // Both prefixes are lowercased first, so a pair differing only in case counts as equal and
        // is rejected. Prefixes containing %, _ or a backslash are refused as well.
        if (this.from.isEmpty() || this.to.isEmpty() || this.from.equals(this.to)
                || this.from.matches(".*[%_\\\\].*") || this.to.matches(".*[%_\\\\].*")) {
            throw new IllegalArgumentException("unusable prefixes: " + from + " -> " + to);
        }
    }

    public String from() {
        return from;
    }

    public String to() {
        return to;
    }

    /**
     * Returns the rewritten node, or {@code null} when it must be left alone.
     */
    public String rename(String key) {
        // The prefix match ignores case, so "Legacy.fly" matches a from of "legacy". A null key,
        // or one shorter than the prefix, returns null.
        if (key == null || !key.regionMatches(true, 0, from, 0, from.length())) {
            return null;
        }
        // The part after the prefix keeps its original case; only the prefix is replaced by the
        // lowercased to.
        String renamed = to + key.substring(from.length());
        // A result longer than MAX_KEY is cut to exactly MAX_KEY characters. Two long keys can
        // therefore rename to the same node and collide in plan().
        return renamed.length() <= MAX_KEY ? renamed : renamed.substring(0, MAX_KEY);
    }

    /**
     * Like {@link #rename(String)}, but returns the key unchanged instead of
     * {@code null} when it does not carry the legacy prefix.
     */
    public String upgrade(String key) {
        String renamed = rename(key);
        return renamed != null ? renamed : key;
    }

    /**
     * Plans repairs against the rows that already carry the current namespace.
     *
     * <p>Candidates are processed in id order. The first row to claim an identity
     * keeps it and is updated; any later row mapping to the same identity is
     * dropped.
     */
    public Plan plan(Collection<Row> legacy, Collection<Row> present) {
        // Identities already in the current namespace are seeded first, so a legacy row can never
        // claim one of them; such a row is dropped.
        Set<String> taken = new HashSet<>();
        for (Row row : present) {
            taken.add(identity(row.holder(), row.node(), row.contexts()));
        }

        List<Row> ordered = new ArrayList<>(legacy);
        // Sorting by id makes the keep/drop choice deterministic: the lowest id wins an identity,
        // whatever order the caller passed.
        ordered.sort(Comparator.comparingLong(Row::id));

        Map<Long, String> renames = new LinkedHashMap<>();
        List<Long> drops = new ArrayList<>();
        for (Row row : ordered) {
            String renamed = rename(row.node());
            // Rows without the legacy prefix appear in neither renames nor drops; they are left
            // untouched.
            if (renamed == null) {
                continue;
            }
            // Set.add returns false when the identity is already taken, either by a present row or
            // by an earlier legacy row.
            if (taken.add(identity(row.holder(), renamed, row.contexts()))) {
                renames.put(row.id(), renamed);
            } else {
                drops.add(row.id());
            }
        }
        return new Plan(renames, drops);
    }

    private static String identity(String holder, String key, String contexts) {
        // Holder goes through String.valueOf, so a null holder becomes "null" instead of throwing.
        // Contexts are round-tripped through ContextSet so that equivalent encodings compare
        // equal. Newline separators keep the three parts from running into each other.
        return String.valueOf(holder).toLowerCase(Locale.ROOT) + "\n"
                + key.toLowerCase(Locale.ROOT) + "\n"
                + ContextSet.deserialize(contexts).serialize();
    }
}
