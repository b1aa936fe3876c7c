package net.lorletix.permissions.api.model;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** A player, identified by UUID, with their own nodes, parents and display meta. */
public interface User extends PermissionHolder {

    UUID uniqueId();

    /** @return the username of this user */
    String username();

    /**
     * The user's primary group name.
     */
    String primaryGroup();

    void setPrimaryGroup(String group);

    /** @return the groups this user inherits under {@code contexts} */
    Set<String> inheritedGroups(ContextSet contexts);

    /** @return the prefix the user displays */
    String prefix();

    String suffix();

    /** @return the user's meta value for {@code key} */
    Optional<String> meta(String key);

    /**
     * firstSeen and lastSeen are timestamps, compared the same way as node expiry.
     */
    long firstSeen();

    long lastSeen();
}
