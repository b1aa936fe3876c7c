package net.lorletix.permissions.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/** UUID parsing and the player-name rules the server uses. */
public final class Uuids {

    private static final Pattern DASHED = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern UNDASHED = Pattern.compile("[0-9a-fA-F]{32}");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private Uuids() {
    }

    /** The UUID written in the text, dashed or not; empty for anything else. Never throws. */
    public static Optional<UUID> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        String value = text.trim();
        // A 32-digit form is regrouped 8-4-4-4-12 with dashes, so the dashed check and
        // UUID.fromString serve both forms.
        if (UNDASHED.matcher(value).matches()) {
            value = value.substring(0, 8) + '-' + value.substring(8, 12) + '-' + value.substring(12, 16)
                    + '-' + value.substring(16, 20) + '-' + value.substring(20);
        }
        if (!DASHED.matcher(value).matches()) {
            return Optional.empty();
        }
        // The pattern has already fixed the five hex groups, so fromString cannot throw here.
        return Optional.of(UUID.fromString(value));
    }

    /** True for a Minecraft player name: letters, digits and underscores, 1 to 16 of them. */
    public static boolean looksLikeUsername(String text) {
        return text != null && USERNAME.matcher(text).matches();
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineUuid(String name) {
        // The name is not checked against the username rule, and case matters: "Steve" and "steve"
        // give different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
