package net.lorletix.permissions.core.text;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Text helpers shared by messages, menus and hooks: MiniMessage parsing with legacy
 * {@code &} codes accepted, plain and legacy output, and verbatim placeholder values.
 */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /** {@code &#rrggbb}, {@code &x&r&r&g&g&b&b} and {@code &c}-style codes, with {@code &} or {@code §}. */
    private static final Pattern LEGACY = Pattern.compile(
            "[&§]#([0-9a-fA-F]{6})|[&§][xX]((?:[&§][0-9a-fA-F]){6})|[&§]([0-9a-fk-orA-FK-OR])");

    /**
     * Indexed by the legacy hex digit, so the order must stay 0 to f: "&c" gives digit 12, which
     * is "red".
     */
    private static final String[] CODES = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };

    /** A placeholder value that is inserted as written, never parsed as MiniMessage. */
    public record Literal(String text) {
        @Override
        public String toString() {
            return text;
        }
    }

    private Text() {
    }

    public static MiniMessage mini() {
        return MINI;
    }

    /**
     * Turns legacy colour and format codes into MiniMessage tags and leaves tags and
     * placeholders alone. A colour code resets the formats before it, as in the legacy format.
     */
    public static String upgradeLegacy(String template) {
        // Text without a marker character cannot match, so it is returned without running the
        // pattern. Null gives "" rather than null.
        if (template == null || (template.indexOf('&') < 0 && template.indexOf('§') < 0)) {
            return template == null ? "" : template;
        }
        Matcher matcher = LEGACY.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String tag;
            if (matcher.group(1) != null) {
                // A colour starts with <reset>, so earlier bold or italic does not carry over.
                // This matches how legacy text behaves.
                tag = "<reset><#" + matcher.group(1).toLowerCase(Locale.ROOT) + ">";
            } else if (matcher.group(2) != null) {
                // Strips the markers and keeps the six hex digits: "&x&f&f&0&0&0&0" becomes
                // "<reset><#ff0000>".
                tag = "<reset><#" + matcher.group(2).replaceAll("[&§]", "").toLowerCase(Locale.ROOT) + ">";
            } else {
                char code = Character.toLowerCase(matcher.group(3).charAt(0));
                tag = switch (code) {
                    case 'k' -> "<obfuscated>";
                    case 'l' -> "<bold>";
                    case 'm' -> "<strikethrough>";
                    case 'n' -> "<underlined>";
                    case 'o' -> "<italic>";
                    case 'r' -> "<reset>";
                    // The pattern lets only 0-9, a-f and k-o, r reach this point, so the digit is
                    // always 0 to 15 and a valid index.
                    default -> "<reset><" + CODES[Character.digit(code, 16)] + ">";
                };
            }
            // Quoting keeps the tag literal, so appendReplacement never reads a "$" or "\" in it
            // as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** A display value (prefix, suffix, display name) written as MiniMessage or legacy text. */
    public static Component parse(String value) {
        if (value == null || value.isEmpty()) {
            return Component.empty();
        }
        // Legacy codes are rewritten first, so one value may mix "&" codes and MiniMessage tags.
        return MINI.deserialize(upgradeLegacy(value));
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The value with {@code §} codes, for consumers of legacy text. */
    public static String legacy(String value) {
        // Goes through parse, so MiniMessage tags and "&" codes both come out as "§" codes.
        return LegacyComponentSerializer.legacySection().serialize(parse(value));
    }

    public static Literal literal(String text) {
        return new Literal(text == null ? "" : text);
    }

    /** The value itself when it fits, else its first characters and an ellipsis, {@code max} in all. */
    public static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        // The ellipsis counts toward max: "abcdefg" with max 5 gives "abcd…". At max 1 or less
        // there is no room for it, and a negative max gives "".
        return max <= 1 ? value.substring(0, Math.max(0, max)) : value.substring(0, max - 1) + "…";
    }

    /** Strips one pair of matching surrounding quotes, so a chat reply can keep edge spaces. */
    public static String unquote(String value) {
        // A single quote character alone is left as is. Without the length check, substring(1, 0)
        // would throw.
        if (value != null && value.length() >= 2) {
            char first = value.charAt(0);
            if ((first == '"' || first == '\'') && value.charAt(value.length() - 1) == first) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }
}
