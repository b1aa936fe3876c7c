/*
 * Serves PlaceholderAPI placeholders under the "shadowperms" identifier from a loaded user's
 * cached data. onRequest looks the user up in the holder store and works out the user's current
 * context set and its CachedData. It then lowercases the parameter, answers fixed names directly
 * and passes anything else to dynamic, which tests name prefixes in order. Prefix, suffix and
 * yes/no answers are converted with Text.legacy. Primary-group values come from the core API and
 * the group store. Unknown names and unloaded users yield the empty string.
 */
package net.lorletix.permissions.hook;

import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.Set;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.calc.CachedData;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Durations;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion for {@code %shadowperms_*%}: fixed placeholders plus prefixed
 * ones ({@code meta_<key>}, {@code has_<node>} and the rest) served by {@link #onRequest}.
 * {@code prefix_raw}/{@code suffix_raw} return the unconverted values. A user that is
 * not loaded yields an empty string.
 */
public final class PapiHook extends PlaceholderExpansion {

    /**
     * The core is the only state; every lookup goes through it on each request, so nothing is
     * cached between calls.
     */
    private final ShadowPerms core;

    /** Creates the expansion bound to the core; not registered until {@code register()}. */
    public PapiHook(final ShadowPerms core) {
        this.core = core;
    }

    // ======================================================================
    // Expansion metadata.
    // ======================================================================

    @Override
    public String getIdentifier() {
        return "shadowperms";
    }

    @Override
    public String getAuthor() {
        // The author string is the plugin metadata authors joined with ", ".
        return String.join(", ", this.core.plugin().getPluginMeta().getAuthors());
    }

    @Override
    public String getVersion() {
        return this.core.plugin().getPluginMeta().getVersion();
    }

    /** @return true so the expansion survives {@code /papi reload} */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        // The names are shown to PlaceholderAPI; entries with angle brackets stand for prefix
        // patterns that dynamic resolves with caller-chosen text.
        return List.of(
                "prefix", "suffix", "primary_group", "primary_group_displayname",
                "primary_group_weight", "groups", "groups_count", "meta_<key>",
                "has_<node>", "check_<node>", "expiry_<node>", "numeric_<prefix>",
                "context_<key>", "in_group_<group>");
    }

    // ======================================================================
    // Dispatch.
    // ======================================================================

    /** Dispatches a placeholder request; users that are not loaded yield the empty string. */
    @Override
    public String onRequest(final OfflinePlayer player, final String params) {
        // A null player or parameter returns "" before any store lookup.
        if (player == null || params == null) {
            return "";
        }
        final UserImpl user = this.core.holders().user(player.getUniqueId());
        if (user == null) {
            return ""; // not loaded -> empty
        }
        // The context set is computed per request, so contextual nodes and meta follow the
        // player's current situation.
        final ContextSet situation = this.core.holders().situationOf(user);
        final CachedData data = user.data(situation);
        // Everything after the prefix is lowercased as well, so "meta_Rank" looks up the meta key
        // "rank" and node names are checked in lowercase.
        final String key = params.toLowerCase(Locale.ROOT);

        switch (key) {
            case "prefix":
                return Text.legacy(data.meta().prefix());
            case "suffix":
                return Text.legacy(data.meta().suffix());
            case "prefix_raw":
                // The raw forms skip Text.legacy and return the stored prefix or suffix unchanged.
                return data.meta().prefix();
            case "suffix_raw":
                return data.meta().suffix();
            case "primary_group":
                // The primary group comes from the core API rather than from the cached data.
                return this.core.api().primaryGroup(user.uniqueId());
            case "primary_group_displayname":
                return this.displayName(user);
            case "primary_group_weight":
                return String.valueOf(this.weight(user));
            case "groups":
                // Lists the inherited groups for the current context set, joined with ", ".
                return String.join(", ", data.inheritedGroups());
            case "groups_count":
                return String.valueOf(data.inheritedGroups().size());
            case "user_nodes_count":
                return String.valueOf(user.nodes().size());
            default:
                return this.dynamic(player, user, data, situation, key);
        }
    }

    private String dynamic(final OfflinePlayer player, final UserImpl user, final CachedData data,
            final ContextSet situation, final String key) {
        // Prefixes are tested in this order, and each substring offset equals the prefix length:
        // "has_" is 4, so "has_fly.use" checks "fly.use".
        if (key.startsWith("meta_")) {
            final String value = data.meta().values().get(key.substring(5));
            return value == null ? "" : value;
        }
        if (key.startsWith("has_")) {
            return this.yesNo(data.check(key.substring(4)).asBoolean());
        }
        if (key.startsWith("check_")) {
            // Returns the check result's enum name in lowercase, rather than yes/no.
            return data.check(key.substring(6)).name().toLowerCase(Locale.ROOT);
        }
        if (key.startsWith("in_group_")) {
            return this.yesNo(data.inheritedGroups().contains(key.substring(9)));
        }
        if (key.startsWith("numeric_")) {
            final OptionalInt value = data.numeric(key.substring(8));
            return value.isPresent() ? String.valueOf(value.getAsInt()) : "";
        }
        if (key.startsWith("context_")) {
            // When a context key has several values, only the first one from the set's iteration
            // is returned.
            final Set<String> values = situation.values(key.substring(8));
            return values.isEmpty() ? "" : values.iterator().next();
        }
        if (key.startsWith("expiry_")) {
            final String node = key.substring(7);
            // Keeps the latest expiry among the user's own temporary nodes with exactly this key.
            // If none are found, including when the user has no such node at all, the answer is
            // the permanent label.
            long best = 0; // 0 = permanent
            for (final Node n : user.nodes()) {
                if (n.key().equals(node) && !n.isPermanent()) {
                    best = Math.max(best, n.expiry());
                }
            }
            if (best == 0) {
                return this.core.lang().rawForLanguage(this.core.config().languageDefault, "duration.permanent");
            }
            // Online players get their own language's duration format; offline players get
            // formatShort, e.g. 5400000 ms remaining shows as "1h30m".
            final Player online = player.getPlayer();
            final long remaining = best - System.currentTimeMillis();
            return online != null ? this.core.lang().formatDuration(online, remaining)
                    : Durations.formatShort(remaining);
        }
        // Any other parameter falls through to the empty string.
        return ""; // unrecognized -> empty
    }

    /** Yes/no in the default language, as legacy text. */
    private String yesNo(final boolean value) {
        // Always uses the configured default language, never the player's, and converts the result
        // to legacy text.
        return Text.legacy(this.core.lang().rawForLanguage(this.core.config().languageDefault,
                value ? "common.yes" : "common.no"));
    }

    /** Display name of the primary group, or the empty string. */
    private String displayName(final UserImpl user) {
        // Resolves the primary group name through the API and then the store; a group missing from
        // the store yields "".
        final GroupImpl group = this.core.holders()
                .group(this.core.api().primaryGroup(user.uniqueId()));
        return group == null ? "" : Text.legacy(group.displayName());
    }

    /** Weight of the primary group, or 0. */
    private int weight(final UserImpl user) {
        final GroupImpl group = this.core.holders()
                .group(this.core.api().primaryGroup(user.uniqueId()));
        // Returns 0 when the primary group is not in the store.
        return group == null ? 0 : group.weight();
    }
}
