package net.lorletix.permissions.api.audit;

import java.util.Optional;
import java.util.UUID;

/**
 * One audit entry as the public surface sees it.
 *
 * @param id          storage id of the entry
 * @param timestamp   epoch millis
 * @param actorUuid   actor id as written
 * @param actorName   actor name at the time of writing
 * @param targetType  what kind of target the action hit
 * @param target      target identifier
 * @param action      action key
 * @param detail      human-readable summary
 * @param undoable    whether the entry can be rolled back
 */
public record AuditEntry(
        long id,
        long timestamp,
        String actorUuid,
        String actorName,
        TargetType targetType,
        String target,
        String action,
        String detail,
        boolean undoable
) {

    /** Kind of target an entry was applied to. */
    public enum TargetType {
        USER, GROUP, TRACK, SYSTEM;

        /**
         * Any id outside 1 to 3, including 0 and negatives, maps to USER, so unknown stored values
         * never throw.
         */
        public static TargetType byId(int id) {
            return switch (id) {
                case 1 -> GROUP;
                case 2 -> TRACK;
                case 3 -> SYSTEM;
                default -> USER;
            };
        }
    }

    /** The actor as a uuid, when the actor id is a valid uuid. */
    public Optional<UUID> actor() {
        // Blank or missing actors, such as console or system entries, yield empty rather than an
        // exception.
        if (actorUuid == null || actorUuid.isBlank()) {
            return Optional.empty();
        }
        try {
            // Non-uuid actor ids also yield empty, so callers must keep actorName for display.
            return Optional.of(UUID.fromString(actorUuid));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /** Age of the entry in millis. */
    public long age() {
        // Depends on the local clock; an entry stamped ahead of it gives a negative age.
        return System.currentTimeMillis() - timestamp;
    }
}
