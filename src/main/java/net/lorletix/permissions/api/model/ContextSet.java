/*
 * Stores lowercase keys mapped to sorted sets of lowercase values, and instances are built only
 * through the Builder. The Builder trims and lowercases each pair and drops blank ones, and build
 * copies the values into unmodifiable sorted sets. The constructor precomputes the serialized
 * string and its hash once, so equals, hashCode and compareTo reduce to string operations.
 * Matching runs through isSatisfiedBy, which treats this set as a condition and the argument as
 * the current situation. The with and without methods return new sets instead of changing this
 * one.
 */
package net.lorletix.permissions.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An immutable, case-insensitive set of {@code key=value} pairs (a node's
 * contexts: {@code world=nether}, {@code server=prod}, …) describing the
 * situation a node or group applies in. {@link #EMPTY} is global.
 *
 * <p>The serialized form is {@code k1=v1;k2=v2} with keys in lexicographic
 * order; equality, hashing and ordering all use that form.</p>
 */
public final class ContextSet implements Comparable<ContextSet> {
    /**
     * Returned by build for an empty builder and by deserialize for null or blank input, so every
     * empty set is this one instance.
     */
    private static final ContextSet EMPTY = new ContextSet(new TreeMap<>());

    /**
     * Each key maps to a value set that is never empty, because the builder creates a set only
     * when it adds a value to it.
     */
    private final TreeMap<String, Set<String>> map;
    private final String serialized;
    private final int hash;

    private ContextSet(TreeMap<String, Set<String>> map) {
        this.map = map;
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            for (String value : entry.getValue()) {
                if (builder.length() > 0) {
                    builder.append(';');
                }
                // Values are sorted inside a key, so {a=2,a=1} serializes as "a=1;a=2" and
                // equals {a=1,a=2}.
                builder.append(entry.getKey()).append('=').append(value);
            }
        }
        this.serialized = builder.toString();
        // Cached because instances never change; hashCode returns it directly.
        this.hash = serialized.hashCode();
    }

    /** @return the global context set, which every situation satisfies */
    public static ContextSet empty() {
        return EMPTY;
    }

    public static ContextSet of(String key, String value) {
        return builder().add(key, value).build();
    }

    public static ContextSet of(String key1, String value1, String key2, String value2) {
        return builder().add(key1, value1).add(key2, value2).build();
    }

    /** Parses {@code k1=v1;k2=v2}. Malformed or empty segments are skipped. */
    public static ContextSet deserialize(String input) {
        if (input == null || input.isBlank()) {
            return EMPTY;
        }
        Builder builder = builder();
        // Splits on runs of semicolons and whitespace, so "world=nether; server=prod" yields two
        // segments.
        for (String segment : input.split("[;\\s]+")) {
            if (segment.isBlank()) {
                continue;
            }
            int separator = segment.indexOf('=');
            // A colon is accepted when no equals sign appears, so "world:nether" parses like
            // "world=nether".
            if (separator < 0) {
                separator = segment.indexOf(':');
            }
            // Skips a segment with an empty key or value, such as "=x" (separator at 0) or "x="
            // (separator last). A segment with no separator at all gives -1 and is skipped as
            // well.
            if (separator <= 0 || separator == segment.length() - 1) {
                continue;
            }
            builder.add(segment.substring(0, separator), segment.substring(separator + 1));
        }
        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        // Counts pairs, not keys: {world=a, world=b} has size 2 and keyCount 1.
        return map.values().stream().mapToInt(Set::size).sum();
    }

    public int keyCount() {
        return map.size();
    }

    public Set<String> keys() {
        return Collections.unmodifiableSet(map.keySet());
    }

    public Set<String> values(String key) {
        // The key is lowercased because the builder stores keys that way; a null key throws
        // NullPointerException here.
        Set<String> values = map.get(key.toLowerCase(Locale.ROOT));
        return values == null ? Set.of() : Collections.unmodifiableSet(values);
    }

    public boolean contains(String key, String value) {
        Set<String> values = map.get(key.toLowerCase(Locale.ROOT));
        // The value is lowercased too, so contains("World", "Nether") matches world=nether.
        return values != null && values.contains(value.toLowerCase(Locale.ROOT));
    }

    /** @return every pair as {@code key=value} strings, for display */
    public List<String> pairs() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            for (String value : entry.getValue()) {
                out.add(entry.getKey() + "=" + value);
            }
        }
        return out;
    }

    /**
     * @return true if this condition holds in {@code situation} — every key is
     * present there with at least one matching value. The global set holds in
     * every situation; an unknown context key does not.
     */
    public boolean isSatisfiedBy(ContextSet situation) {
        if (map.isEmpty()) {
            return true;
        }
        // Keys combine with AND and the values of one key with OR. For example, the condition
        // {world=nether, world=end} holds in {world=end, server=prod}, while {server=dev} fails
        // there.
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            // No lowercasing is needed here because both sets were normalised by the builder.
            Set<String> available = situation.map.get(entry.getKey());
            if (available == null) {
                return false;
            }
            boolean anyMatched = false;
            for (String value : entry.getValue()) {
                if (available.contains(value)) {
                    anyMatched = true;
                    break;
                }
            }
            if (!anyMatched) {
                return false;
            }
        }
        return true;
    }

    public ContextSet with(String key, String value) {
        // Adds to the existing values instead of replacing them: {world=a}.with("world", "b")
        // gives {world=a, world=b}.
        return builder().addAll(this).add(key, value).build();
    }

    public ContextSet without(String key) {
        Builder builder = builder();
        String lowered = key.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            // Drops every value of the key; if no pairs remain, the builder returns EMPTY.
            if (entry.getKey().equals(lowered)) {
                continue;
            }
            for (String value : entry.getValue()) {
                builder.add(entry.getKey(), value);
            }
        }
        return builder.build();
    }

    public String serialize() {
        return serialized;
    }

    @Override
    public int compareTo(ContextSet other) {
        // Orders lexicographically on the serialized form, which keeps ordering consistent with
        // equals; global, serialized as "", sorts before every other set.
        return serialized.compareTo(other.serialized);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof ContextSet that && serialized.equals(that.serialized);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return serialized.isEmpty() ? "global" : serialized;
    }

    /**
     * Collects pairs in a mutable TreeMap. Because build copies that map, the same builder can be
     * built more than once.
     */
    public static final class Builder {
        private final TreeMap<String, Set<String>> map = new TreeMap<>();

        private Builder() {
        }

        public Builder add(String key, String value) {
            if (key == null || value == null) {
                return this;
            }
            String k = key.trim().toLowerCase(Locale.ROOT);
            String v = value.trim().toLowerCase(Locale.ROOT);
            if (k.isEmpty() || v.isEmpty()) {
                return this;
            }
            // Duplicate pairs collapse because the values sit in a TreeSet.
            map.computeIfAbsent(k, ignored -> new TreeSet<>()).add(v);
            return this;
        }

        public Builder addAll(ContextSet other) {
            for (Map.Entry<String, Set<String>> entry : other.map.entrySet()) {
                for (String value : entry.getValue()) {
                    add(entry.getKey(), value);
                }
            }
            return this;
        }

        public ContextSet build() {
            if (map.isEmpty()) {
                return EMPTY;
            }
            // Copies each value set, so later adds to this builder do not reach a set that was
            // already built.
            TreeMap<String, Set<String>> copy = new TreeMap<>();
            for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                copy.put(entry.getKey(), Collections.unmodifiableSet(new TreeSet<>(entry.getValue())));
            }
            return new ContextSet(copy);
        }
    }
}
