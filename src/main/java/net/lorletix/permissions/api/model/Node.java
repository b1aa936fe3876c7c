package net.lorletix.permissions.api.model;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * An immutable permission node: a key, a truth value, the {@link ContextSet} it
 * applies under, and an expiry (epoch millis, {@code 0} for permanent).
 *
 * <p>Its {@link NodeType} is derived from the key, so meta nodes such as
 * {@code prefix.100.&f} and {@code meta.colour.red} carry their structured
 * payload in the key itself. Instances are validated and normalised at
 * construction: the key is trimmed, meta namespaces are case-folded, and an
 * empty key is rejected.</p>
 */
public record Node(String key, boolean value, ContextSet contexts, long expiry) {
    /** The expiry value meaning "never expires". */
    public static final long PERMANENT = 0L;

    public Node {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(contexts, "contexts");
        // Normalises before the emptiness check, so a key of spaces alone is rejected.
        key = normaliseKey(key);
        if (key.isEmpty()) {
            throw new IllegalArgumentException("node key cannot be empty");
        }
        // Any negative expiry becomes permanent rather than already expired.
        if (expiry < 0) {
            expiry = PERMANENT;
        }
    }

    /** A positive, unconditional permission node. */
    public static Node permission(String permission) {
        return new Node(permission, true, ContextSet.empty(), PERMANENT);
    }

    public static Node permission(String permission, boolean value) {
        return new Node(permission, value, ContextSet.empty(), PERMANENT);
    }

    public static Node inheritance(String group) {
        // Only the group name is lower-cased here; the constructor lower-cases the whole
        // inheritance key anyway.
        return new Node(NodeType.INHERITANCE_PREFIX + group.toLowerCase(Locale.ROOT), true, ContextSet.empty(), PERMANENT);
    }

    public static Node prefix(int priority, String prefix) {
        // The priority goes before the text, e.g. prefix(100, "&f") gives "prefix.100.&f".
        return new Node(NodeType.PREFIX_PREFIX + priority + "." + prefix, true, ContextSet.empty(), PERMANENT);
    }

    public static Node suffix(int priority, String suffix) {
        return new Node(NodeType.SUFFIX_PREFIX + priority + "." + suffix, true, ContextSet.empty(), PERMANENT);
    }

    public static Node meta(String metaKey, String metaValue) {
        // The meta key is folded and the value kept as given, e.g. meta("Colour","Red") gives
        // "meta.colour.Red".
        return new Node(NodeType.META_PREFIX + metaKey.toLowerCase(Locale.ROOT) + "." + metaValue, true, ContextSet.empty(), PERMANENT);
    }

    public static Node weight(int weight) {
        return new Node(NodeType.WEIGHT_PREFIX + weight, true, ContextSet.empty(), PERMANENT);
    }

    public static Node displayName(String displayName) {
        // With an empty name the key is just "displayname.", which is classed as a permission, not
        // a display name.
        return new Node(NodeType.DISPLAY_NAME_PREFIX + displayName, true, ContextSet.empty(), PERMANENT);
    }

    /** Starts a builder seeded with {@code key}, defaulting to a positive permanent node. */
    public static Builder builder(String key) {
        return new Builder(key);
    }

    public Builder toBuilder() {
        return new Builder(key).value(value).contexts(contexts).expiry(expiry);
    }

    public NodeType type() {
        return NodeType.of(key);
    }

    public boolean isPermanent() {
        return expiry == PERMANENT;
    }

    public boolean hasExpired(long now) {
        // Expiry is inclusive: a node whose expiry equals now has already expired.
        return expiry != PERMANENT && expiry <= now;
    }

    /** @return milliseconds until expiry, or {@link Long#MAX_VALUE} if permanent */
    public long remaining(long now) {
        // Clamped at zero, so an expired node reports 0 rather than a negative value.
        return expiry == PERMANENT ? Long.MAX_VALUE : Math.max(0L, expiry - now);
    }

    public boolean isWildcard() {
        // Stricter than CatalogEntry.isWildcard: "a.b*" is not a wildcard here.
        return key.equals("*") || key.endsWith(".*");
    }

    /**
     * Specificity used to rank matching nodes: a fully-qualified permission
     * outranks the wildcard that covers it, and a longer prefix outranks a
     * shorter one.
     */
    public int specificity() {
        if (key.equals("*")) {
            return 0;
        }
        // One more segment than dots: "a.b.c" scores 3 and "a.b.*" scores 2, so the exact node
        // outranks the wildcard.
        int segments = 1;
        for (int i = 0; i < key.length(); i++) {
            if (key.charAt(i) == '.') {
                segments++;
            }
        }
        // The "*" segment of a wildcard is not counted; a bare "*" scores 0 above.
        return isWildcard() ? segments - 1 : segments;
    }

    /** @return the group name for an inheritance node, otherwise empty */
    public String inheritedGroup() {
        return type() == NodeType.INHERITANCE ? key.substring(NodeType.INHERITANCE_PREFIX.length()) : "";
    }

    public OptionalInt weightValue() {
        if (type() != NodeType.WEIGHT) {
            return OptionalInt.empty();
        }
        try {
            return OptionalInt.of(Integer.parseInt(key.substring(NodeType.WEIGHT_PREFIX.length())));
        } catch (NumberFormatException ignored) {
            return OptionalInt.empty();
        }
    }

    /** @return the numeric priority of a prefix or suffix node, otherwise empty */
    public OptionalInt metaPriority() {
        NodeType type = type();
        if (type != NodeType.PREFIX && type != NodeType.SUFFIX) {
            return OptionalInt.empty();
        }
        String prefix = type == NodeType.PREFIX ? NodeType.PREFIX_PREFIX : NodeType.SUFFIX_PREFIX;
        int start = prefix.length();
        // For "prefix.100.&f" this finds the dot after "100" and parses 100.
        int dot = key.indexOf('.', start);
        if (dot < 0) {
            return OptionalInt.empty();
        }
        try {
            return OptionalInt.of(Integer.parseInt(key.substring(start, dot)));
        } catch (NumberFormatException ignored) {
            return OptionalInt.empty();
        }
    }

    /** @return the namespace of a meta-like node ({@code prefix}, {@code suffix}, or the meta key) */
    public String metaKey() {
        return switch (type()) {
            case PREFIX -> "prefix";
            case SUFFIX -> "suffix";
            case META -> {
                // The meta key runs to the first dot after "meta.", so "meta.colour.red" gives
                // "colour".
                int dot = key.indexOf('.', NodeType.META_PREFIX.length());
                yield dot < 0 ? "" : key.substring(NodeType.META_PREFIX.length(), dot);
            }
            default -> "";
        };
    }

    /** @return the structured value of a meta-like node ({@code &f}, {@code red}, …) */
    public String metaValue() {
        return switch (type()) {
            case PREFIX -> valueAfterPriority(NodeType.PREFIX_PREFIX);
            case SUFFIX -> valueAfterPriority(NodeType.SUFFIX_PREFIX);
            case META -> {
                int dot = key.indexOf('.', NodeType.META_PREFIX.length());
                // Everything after that first dot is the value, dots included: "meta.a.b.c" gives
                // "b.c".
                yield dot < 0 ? "" : key.substring(dot + 1);
            }
            case DISPLAY_NAME -> key.substring(NodeType.DISPLAY_NAME_PREFIX.length());
            default -> "";
        };
    }

    private String valueAfterPriority(String prefix) {
        int dot = key.indexOf('.', prefix.length());
        return dot < 0 ? "" : key.substring(dot + 1);
    }

    /**
     * Equality ignores value and expiry: a true and a false node with the same key and contexts
     * are equal, so a set keeps only one of them.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof Node that
                && key.equals(that.key)
                && contexts.equals(that.contexts);
    }

    @Override
    public int hashCode() {
        // Hashes only key and contexts, to agree with equals.
        return key.hashCode() * 31 + contexts.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(key).append('=').append(value);
        if (!contexts.isEmpty()) {
            builder.append(" {").append(contexts.serialize()).append('}');
        }
        if (expiry != PERMANENT) {
            builder.append(" exp:").append(expiry);
        }
        return builder.toString();
    }

    private static String normaliseKey(String raw) {
        String key = raw.trim();
        if (key.isEmpty()) {
            return key;
        }
        // Classifies the trimmed key first, so a structured type's dot is known to exist and
        // indexOf below cannot return -1.
        NodeType type = NodeType.of(key);
        return switch (type) {
            case META -> {
                int dot = key.indexOf('.', NodeType.META_PREFIX.length());
                // Folds only "meta.<key>" and keeps the value's case: "Meta.Colour.Red" becomes
                // "meta.colour.Red".
                yield key.substring(0, dot).toLowerCase(Locale.ROOT) + key.substring(dot);
            }
            case PREFIX, SUFFIX -> {
                String prefix = type == NodeType.PREFIX ? NodeType.PREFIX_PREFIX : NodeType.SUFFIX_PREFIX;
                int dot = key.indexOf('.', prefix.length());
                // Folds prefix and priority and leaves the display text as it is.
                yield key.substring(0, dot).toLowerCase(Locale.ROOT) + key.substring(dot);
            }
            // Replaces the namespace with its lower-case form and keeps the name's case.
            case DISPLAY_NAME -> NodeType.DISPLAY_NAME_PREFIX + key.substring(NodeType.DISPLAY_NAME_PREFIX.length());
            // Plain permissions, group links and weights are case-insensitive and are stored fully
            // lower-cased.
            case PERMISSION, INHERITANCE, WEIGHT -> key.toLowerCase(Locale.ROOT);
        };
    }

    /** Fluent builder for {@link Node}. */
    public static final class Builder {
        private String key;
        private boolean value = true;
        private ContextSet contexts = ContextSet.empty();
        private long expiry = PERMANENT;

        private Builder(String key) {
            this.key = key;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder value(boolean value) {
            this.value = value;
            return this;
        }

        public Builder contexts(ContextSet contexts) {
            // A null context set becomes global instead of failing in the Node constructor.
            this.contexts = contexts == null ? ContextSet.empty() : contexts;
            return this;
        }

        public Builder context(String key, String value) {
            this.contexts = this.contexts.with(key, value);
            return this;
        }

        public Builder expiry(long epochMillis) {
            this.expiry = epochMillis;
            return this;
        }

        public Builder expiresIn(Duration duration) {
            // Null, zero or negative durations mean permanent; otherwise the expiry is an absolute
            // time counted from the current clock.
            this.expiry = duration == null || duration.isZero() || duration.isNegative()
                    ? PERMANENT
                    : System.currentTimeMillis() + duration.toMillis();
            return this;
        }

        public Builder permanent() {
            this.expiry = PERMANENT;
            return this;
        }

        /**
         * Validation happens only here, so an empty or null key throws at build, not when it is
         * set.
         */
        public Node build() {
            return new Node(key, value, contexts, expiry);
        }
    }
}
