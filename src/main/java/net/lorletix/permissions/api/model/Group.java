package net.lorletix.permissions.api.model;

/** A permission group: a named {@link PermissionHolder} ranked by {@link #weight()}. */
public interface Group extends PermissionHolder {

    /**
     * The group's identifying name.
     */
    String name();

    int weight();

    /**
     * A weight ranks groups against one another.
     */
    void setWeight(int weight);

    void setDisplayName(String displayName);

    /** True if this is the default group. */
    boolean isDefault();
}
