/*
 * Answers Vault chat calls with prefixes, suffixes and meta values, using the shared
 * VaultPermission for lookups, contexts and writes. Player reads come from the user's resolved
 * data in their situation moved to the named world. Group reads scan the group's applicable nodes
 * in that world's context. Writes build a node in the world's contexts (none for a null or empty
 * world) and pass VaultPermission.set the holder's own matching node to replace, so safe mode and
 * cancelled events block them as they block menu edits. Typed info getters parse the stored string
 * and fall back to the caller's default.
 */
package net.lorletix.permissions.hook;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.Predicate;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.UserImpl;

import net.milkbowl.vault.chat.Chat;

/**
 * The Vault chat provider: prefixes, suffixes and meta values. Players answer with their
 * resolved values, groups with their own; writes use the default prefix priority.
 */
final class VaultChat extends Chat {

    private final ShadowPerms core;
    /**
     * Supplies user and group lookup, world contexts, resolved data and the set/unset write path;
     * it is also handed to Vault's Chat as its permission provider.
     */
    private final VaultPermission permission;

    VaultChat(final ShadowPerms core, final VaultPermission permission) {
        super(permission);
        this.core = core;
        this.permission = permission;
    }

    @Override
    public String getName() {
        return "ShadowPermissions";
    }

    @Override
    public boolean isEnabled() {
        return this.core.plugin().isEnabled();
    }

    /**
     * An unknown or unloaded user gives "" rather than null; the boolean picks the resolved prefix
     * when true and the suffix when false.
     */
    private String prefix(final UserImpl user, final String world, final boolean prefix) {
        if (user == null) {
            return "";
        }
        final var meta = this.permission.data(user, world).meta();
        return prefix ? meta.prefix() : meta.suffix();
    }

    /** Replaces the holder's prefix or suffix at the default priority in the world's contexts. */
    private void setAffix(final HolderImpl holder, final String world, final String value, final NodeType type) {
        // An unknown player or group name arrives here as null, so the write is silently skipped.
        if (holder == null) {
            return;
        }
        final ContextSet contexts = VaultPermission.contexts(world);
        final int priority = this.core.config().defaultPrefixPriority;
        // Only the holder's node at exactly the configured default priority counts; a node without
        // a priority maps to Integer.MIN_VALUE and so never matches a normal priority. With a
        // default of 10 and prefixes at 10 and 50 in world=nether, only the one at 10 is replaced
        // or removed.
        final Node old = own(holder, type, contexts, node -> node.metaPriority().orElse(Integer.MIN_VALUE) == priority);
        // A null or empty value clears the affix: the matching node is unset by key in these
        // contexts, and nothing happens when there is none.
        if (value == null || value.isEmpty()) {
            if (old != null) {
                this.permission.unset(holder, old.key(), contexts);
            }
            return;
        }
        // Passing the old node makes the write take its place rather than sit beside it; with no
        // old node, set falls back to the node under the new node's key.
        final Node node = (type == NodeType.PREFIX ? Node.prefix(priority, value) : Node.suffix(priority, value))
                .toBuilder().contexts(contexts).build();
        this.permission.set(holder, node, old, "set");
    }

    /** The holder's own node of the type in exactly these contexts that the test picks, or null; a write replaces it. */
    private static Node own(final HolderImpl holder, final NodeType type, final ContextSet contexts, final Predicate<Node> test) {
        // Contexts must be equal, not merely overlapping, so a global node is never picked for a
        // world write; when several match, the first in the holder's node order wins.
        return holder.nodes(type).stream().filter(node -> node.contexts().equals(contexts) && test.test(node)).findFirst().orElse(null);
    }

    private String playerValue(final String world, final String player, final String key) {
        final UserImpl user = this.permission.user(player);
        // The key is lower-cased before the lookup; null for an unloaded user or a missing key
        // lets callers apply their default.
        return user == null ? null : this.permission.data(user, world).meta().values().get(key.toLowerCase(Locale.ROOT));
    }

    private String groupValue(final String world, final String group, final String key) {
        final GroupImpl holder = this.permission.group(group);
        if (holder == null) {
            return null;
        }
        // Returns the metaValue of the first META node in the world's applicable nodes whose
        // metaKey equals the lower-cased key.
        final String wanted = key.toLowerCase(Locale.ROOT);
        return holder.applicableNodes(VaultPermission.contexts(world)).stream()
                .filter(node -> node.type() == NodeType.META && wanted.equals(node.metaKey()))
                .map(Node::metaValue).findFirst().orElse(null);
    }

    private void setValue(final HolderImpl holder, final String world, final String key, final Object value) {
        if (holder == null) {
            return;
        }
        final ContextSet contexts = VaultPermission.contexts(world);
        final String wanted = key.toLowerCase(Locale.ROOT);
        // The value is stored as its string form, so 5 becomes "5", 2.5 becomes "2.5" and true
        // becomes "true"; the node replaced is the holder's own META node in these contexts with
        // the same lower-cased key.
        this.permission.set(holder, Node.meta(key, String.valueOf(value)).toBuilder().contexts(contexts).build(),
                own(holder, NodeType.META, contexts, node -> node.metaKey().equals(wanted)), "set");
    }

    private static int toInt(final String value, final int fallback) {
        try {
            // Trims before parsing: " 7 " gives 7, while "7.5", "abc" or null give the fallback.
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (final NumberFormatException notANumber) {
            return fallback;
        }
    }

    private static double toDouble(final String value, final double fallback) {
        try {
            // Trims before parsing: "1e3" gives 1000.0, and unparsable text or null gives the
            // fallback.
            return value == null ? fallback : Double.parseDouble(value.trim());
        } catch (final NumberFormatException notANumber) {
            return fallback;
        }
    }

    private static boolean toBoolean(final String value, final boolean fallback) {
        // Matching is case-insensitive after trimming: "Yes" gives true and "OFF" gives false,
        // while "1" or "0" give the fallback.
        return value == null ? fallback : switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> fallback;
        };
    }

    @Override
    public String getPlayerPrefix(final String world, final String player) {
        return this.prefix(this.permission.user(player), world, true);
    }

    @Override
    public void setPlayerPrefix(final String world, final String player, final String prefix) {
        this.setAffix(this.permission.user(player), world, prefix, NodeType.PREFIX);
    }

    @Override
    public String getPlayerSuffix(final String world, final String player) {
        return this.prefix(this.permission.user(player), world, false);
    }

    @Override
    public void setPlayerSuffix(final String world, final String player, final String suffix) {
        this.setAffix(this.permission.user(player), world, suffix, NodeType.SUFFIX);
    }

    /** The group's own highest-priority prefix or suffix that applies in the world, "" when none. */
    private String groupAffix(final String world, final String group, final NodeType type) {
        final GroupImpl holder = this.permission.group(group);
        // Only granted nodes count, and a missing priority counts as 0. With prefixes at 5 and 20
        // the one at 20 is returned. Because writes go in at the default priority, a set may leave
        // this result unchanged while a higher-priority prefix exists.
        return holder == null ? "" : holder.applicableNodes(VaultPermission.contexts(world)).stream()
                .filter(node -> node.type() == type && node.value())
                .max(Comparator.comparingInt(node -> node.metaPriority().orElse(0)))
                .map(Node::metaValue).orElse("");
    }

    @Override
    public String getGroupPrefix(final String world, final String group) {
        return this.groupAffix(world, group, NodeType.PREFIX);
    }

    @Override
    public void setGroupPrefix(final String world, final String group, final String prefix) {
        this.setAffix(this.permission.group(group), world, prefix, NodeType.PREFIX);
    }

    @Override
    public String getGroupSuffix(final String world, final String group) {
        return this.groupAffix(world, group, NodeType.SUFFIX);
    }

    @Override
    public void setGroupSuffix(final String world, final String group, final String suffix) {
        this.setAffix(this.permission.group(group), world, suffix, NodeType.SUFFIX);
    }

    @Override
    public int getPlayerInfoInteger(final String world, final String player, final String node, final int defaultValue) {
        // A stored "12" gives 12; a missing, non-numeric or decimal value gives defaultValue.
        return toInt(this.playerValue(world, player, node), defaultValue);
    }

    @Override
    public void setPlayerInfoInteger(final String world, final String player, final String node, final int value) {
        this.setValue(this.permission.user(player), world, node, value);
    }

    @Override
    public int getGroupInfoInteger(final String world, final String group, final String node, final int defaultValue) {
        return toInt(this.groupValue(world, group, node), defaultValue);
    }

    @Override
    public void setGroupInfoInteger(final String world, final String group, final String node, final int value) {
        this.setValue(this.permission.group(group), world, node, value);
    }

    @Override
    public double getPlayerInfoDouble(final String world, final String player, final String node, final double defaultValue) {
        return toDouble(this.playerValue(world, player, node), defaultValue);
    }

    @Override
    public void setPlayerInfoDouble(final String world, final String player, final String node, final double value) {
        this.setValue(this.permission.user(player), world, node, value);
    }

    @Override
    public double getGroupInfoDouble(final String world, final String group, final String node, final double defaultValue) {
        return toDouble(this.groupValue(world, group, node), defaultValue);
    }

    @Override
    public void setGroupInfoDouble(final String world, final String group, final String node, final double value) {
        this.setValue(this.permission.group(group), world, node, value);
    }

    @Override
    public boolean getPlayerInfoBoolean(final String world, final String player, final String node, final boolean defaultValue) {
        return toBoolean(this.playerValue(world, player, node), defaultValue);
    }

    @Override
    public void setPlayerInfoBoolean(final String world, final String player, final String node, final boolean value) {
        this.setValue(this.permission.user(player), world, node, value);
    }

    @Override
    public boolean getGroupInfoBoolean(final String world, final String group, final String node, final boolean defaultValue) {
        return toBoolean(this.groupValue(world, group, node), defaultValue);
    }

    @Override
    public void setGroupInfoBoolean(final String world, final String group, final String node, final boolean value) {
        this.setValue(this.permission.group(group), world, node, value);
    }

    @Override
    public String getPlayerInfoString(final String world, final String player, final String node, final String defaultValue) {
        final String value = this.playerValue(world, player, node);
        // The raw stored string is returned unparsed; only an absent value falls back to the
        // default.
        return value == null ? defaultValue : value;
    }

    @Override
    public void setPlayerInfoString(final String world, final String player, final String node, final String value) {
        this.setValue(this.permission.user(player), world, node, value);
    }

    @Override
    public String getGroupInfoString(final String world, final String group, final String node, final String defaultValue) {
        final String value = this.groupValue(world, group, node);
        return value == null ? defaultValue : value;
    }

    @Override
    public void setGroupInfoString(final String world, final String group, final String node, final String value) {
        this.setValue(this.permission.group(group), world, node, value);
    }
}
