package net.lorletix.permissions.api.model;

/** The answer of a permission check: set true, set false, or not set at all. */
public enum TriState {
    TRUE, FALSE, UNDEFINED;

    public static TriState of(boolean value) {
        return value ? TRUE : FALSE;
    }

    /** True only for {@link #TRUE}. */
    public boolean asBoolean() {
        // UNDEFINED reads as false, the same as FALSE.
        return this == TRUE;
    }
}
