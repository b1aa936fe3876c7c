/*
 * Converts between duration text and seconds, and formats millisecond spans back into short text.
 * parseSeconds scans the input once. It gathers digits into a number and letters into a unit
 * token, then resolves each unit through resolveUnit when the next number starts or the input
 * ends. resolveUnit checks the caller's aliases first and then the static unit table, which is
 * filled once at class load. toExpiry turns seconds into an absolute epoch-millisecond time.
 * formatShort shows a span in at most two units.
 */
package net.lorletix.permissions.core.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Parses and formats durations ({@code 1h30m} -> seconds). Pure. */
public final class Durations {

    /** Returned for unparseable input. */
    public static final long INVALID = -1;
    /** Returned for a permanent duration. */
    public static final long PERMANENT = 0;

    /** unit-token -> seconds multiplier. */
    private static final Map<String, Long> BASE = new LinkedHashMap<>();

    static {
        // Each token maps to its length in seconds, so a month counts as 30 days (2592000 = 30 ×
        // 86400) and a year as 365 days.
        BASE.put("s", 1L);
        BASE.put("sec", 1L);
        BASE.put("secs", 1L);
        BASE.put("second", 1L);
        BASE.put("seconds", 1L);
        BASE.put("m", 60L);
        BASE.put("min", 60L);
        BASE.put("mins", 60L);
        BASE.put("minute", 60L);
        BASE.put("minutes", 60L);
        BASE.put("h", 3600L);
        BASE.put("hour", 3600L);
        BASE.put("hours", 3600L);
        BASE.put("d", 86400L);
        BASE.put("day", 86400L);
        BASE.put("days", 86400L);
        BASE.put("w", 604800L);
        BASE.put("week", 604800L);
        BASE.put("weeks", 604800L);
        BASE.put("mo", 2592000L);
        BASE.put("month", 2592000L);
        BASE.put("months", 2592000L);
        BASE.put("y", 31536000L);
        BASE.put("year", 31536000L);
        BASE.put("years", 31536000L);
    }

    private Durations() {}

    /** True for the words that mean {@code permanent}. */
    public static boolean isPermanentWord(final String input) {
        if (input == null) {
            return false;
        }
        // Trimming and lowercasing let " Perm " match. Because "0" is listed here, parseSeconds
        // returns PERMANENT for "0" before it ever scans.
        final String t = input.trim().toLowerCase(Locale.ROOT);
        return t.equals("permanent") || t.equals("perm") || t.equals("permanente")
                || t.equals("never") || t.equals("mai") || t.equals("0");
    }

    /**
     * Parses {@code input} into seconds.
     *
     * @param aliases override unit tokens (lowercase token -> seconds); may be {@code null}
     * @return {@link #PERMANENT} ("permanent"/"0"), the total seconds, or {@link #INVALID}
     */
    public static long parseSeconds(final String input, final Map<String, Long> aliases) {
        if (input == null || input.isBlank()) {
            return INVALID;
        }
        // Inner spaces are removed, so "1h 30m" parses the same as "1h30m".
        final String s = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (isPermanentWord(s)) {
            return PERMANENT;
        }
        long total = 0;
        long number = 0;
        boolean haveNumber = false;
        boolean any = false;
        final StringBuilder unit = new StringBuilder();
        // The loop runs one index past the end, where c becomes the sentinel 0; that final pass
        // flushes a trailing unit or a bare number.
        for (int i = 0; i <= s.length(); i++) {
            final char c = i < s.length() ? s.charAt(i) : 0;
            if (Character.isDigit(c)) {
                if (unit.length() > 0) {
                    // A digit that follows a unit closes the previous pair: in "1h30m", reaching
                    // '3' resolves "h" to 3600, adds 1 × 3600 and resets for the next number.
                    final long mult = resolveUnit(unit.toString(), aliases);
                    // An unknown token or a non-positive alias value rejects the whole input, not
                    // just that part.
                    if (mult <= 0 || !haveNumber) {
                        return INVALID;
                    }
                    total += number * mult;
                    any = true;
                    unit.setLength(0);
                    number = 0;
                    haveNumber = false;
                }
                number = number * 10 + (c - '0');
                haveNumber = true;
            } else if (c != 0) {
                // A letter with no number before it, as in "h1" or "1h m", makes the input
                // invalid.
                if (!haveNumber) {
                    return INVALID;
                }
                unit.append(c);
            } else {
                // end of string -> resolve any trailing unit
                if (unit.length() > 0) {
                    final long mult = resolveUnit(unit.toString(), aliases);
                    if (mult <= 0) {
                        return INVALID;
                    }
                    // Finishing "1h30m": the trailing "m" resolves to 60, so the total is 3600 +
                    // 30 × 60 = 5400.
                    total += number * mult;
                    any = true;
                } else if (haveNumber) {
                    // bare number = seconds
                    total += number;
                    any = true;
                }
            }
        }
        // A zero total such as "0m" or "00" is INVALID, because only the exact permanent words map
        // to PERMANENT.
        return any && total > 0 ? total : INVALID;
    }

    /**
     * Returns INVALID (-1) for an unknown token, and callers reject it through their mult <= 0
     * check.
     */
    private static long resolveUnit(final String unit, final Map<String, Long> aliases) {
        if (aliases != null) {
            final Long custom = aliases.get(unit);
            if (custom != null) {
                return custom;
            }
        }
        final Long base = BASE.get(unit);
        return base == null ? INVALID : base;
    }

    /** Converts seconds to an absolute expiry epoch ms ({@link #PERMANENT} for permanent). */
    public static long toExpiry(final long seconds) {
        // Zero or negative seconds mean PERMANENT (0); otherwise the result is now plus seconds ×
        // 1000, e.g. 90 gives now + 90000.
        return seconds <= 0 ? PERMANENT : System.currentTimeMillis() + seconds * 1000L;
    }

    /** Short english form: {@code 1d4h}, {@code 23m}; permanent for non-positive. */
    public static String formatShort(final long ms) {
        if (ms <= 0) {
            return "permanent";
        }
        // Rounds up to whole seconds, so 1500 ms becomes 2 s and any positive ms gives at least 1
        // s.
        long seconds = (ms + 999) / 1000;
        final StringBuilder out = new StringBuilder();
        final long[] sizes = {31536000L, 2592000L, 604800L, 86400L, 3600L, 60L, 1L};
        final String[] names = {"y", "mo", "w", "d", "h", "m", "s"};
        int shown = 0;
        // Zero units are skipped and output stops after two non-zero ones: 90061 s gives "1d1h",
        // while 86401 s gives "1d1s".
        for (int i = 0; i < sizes.length && shown < 2; i++) {
            final long q = seconds / sizes[i];
            if (q > 0) {
                out.append(q).append(names[i]);
                seconds -= q * sizes[i];
                shown++;
            }
        }
        return out.length() == 0 ? "0s" : out.toString();
    }

    /** Duration suggestions for tab completion. */
    public static List<String> suggestions() {
        return List.of("permanent", "5m", "30m", "1h", "6h", "1d", "7d", "30d", "1y");
    }
}
