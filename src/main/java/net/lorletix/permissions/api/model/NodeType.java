package net.lorletix.permissions.api.model;

import java.util.Locale;

/**
 * The semantic category of a {@link Node}, derived from its key.
 *
 * <p>Prefixes, suffixes, meta, weight and display names are ordinary nodes with
 * structured keys. Keys that do not match their expected form fall back to
 * {@link #PERMISSION}.</p>
 */
public enum NodeType {
    /**
     * Persisted data may hold these ids, so existing ids must not be renumbered.
     */
    PERMISSION(0),
    INHERITANCE(1),
    PREFIX(2),
    SUFFIX(3),
    META(4),
    WEIGHT(5),
    DISPLAY_NAME(6);

    public static final String INHERITANCE_PREFIX = "group.";
    public static final String PREFIX_PREFIX = "prefix.";
    public static final String SUFFIX_PREFIX = "suffix.";
    public static final String META_PREFIX = "meta.";
    public static final String WEIGHT_PREFIX = "weight.";
    public static final String DISPLAY_NAME_PREFIX = "displayname.";

    private final int id;

    NodeType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /** @return the type for an id, defaulting to {@link #PERMISSION} */
    public static NodeType byId(int id) {
        for (NodeType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        // Unknown ids fall back to PERMISSION instead of throwing.
        return PERMISSION;
    }

    /**
     * Classifies {@code key} conservatively: a key is only promoted out of the
     * permission space when it carries the full structure its type requires, so
     * ordinary dotted permission nodes are never misread as meta.
     */
    public static NodeType of(String key) {
        if (key == null || key.isEmpty()) {
            return PERMISSION;
        }
        String lower = key.toLowerCase(Locale.ROOT);
        // The prefix test uses lower but the length test uses key; both have the same length for
        // these ASCII prefixes.
        if (lower.startsWith(INHERITANCE_PREFIX) && key.length() > INHERITANCE_PREFIX.length()) {
            return INHERITANCE;
        }
        // "weight." must be followed by an optionally signed all-digit number; "weight.abc" stays
        // a permission.
        if (lower.startsWith(WEIGHT_PREFIX) && isInteger(key.substring(WEIGHT_PREFIX.length()))) {
            return WEIGHT;
        }
        // Checked before prefix and meta, though the prefixes are distinct so the order does not
        // affect the result.
        if (lower.startsWith(DISPLAY_NAME_PREFIX) && key.length() > DISPLAY_NAME_PREFIX.length()) {
            return DISPLAY_NAME;
        }
        if (lower.startsWith(PREFIX_PREFIX) && hasPriority(key, PREFIX_PREFIX.length())) {
            return PREFIX;
        }
        if (lower.startsWith(SUFFIX_PREFIX) && hasPriority(key, SUFFIX_PREFIX.length())) {
            return SUFFIX;
        }
        // Needs at least one character of meta key before a further dot: "meta.x.y" is META, while
        // "meta..y" and "meta.x" are not.
        if (lower.startsWith(META_PREFIX) && key.indexOf('.', META_PREFIX.length()) > META_PREFIX.length()) {
            return META;
        }
        return PERMISSION;
    }

    private static boolean hasPriority(String key, int offset) {
        int dot = key.indexOf('.', offset);
        // Requires a non-empty integer between the namespace and the next dot, so
        // "prefix.chat.use" stays a permission.
        return dot > offset && isInteger(key.substring(offset, dot));
    }

    private static boolean isInteger(String value) {
        if (value.isEmpty()) {
            return false;
        }
        // A leading minus is allowed, so negative weights and priorities are classified.
        int start = value.charAt(0) == '-' ? 1 : 0;
        if (start == value.length()) {
            return false;
        }
        for (int i = start; i < value.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits, which Integer.parseInt also
            // accepts.
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** @return true for the prefix, suffix, meta and display-name types */
    public boolean isMetaLike() {
        return this == PREFIX || this == SUFFIX || this == META || this == DISPLAY_NAME;
    }
}
