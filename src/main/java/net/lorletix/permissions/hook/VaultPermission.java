package net.lorletix.permissions.hook;

import java.util.Locale;
import java.util.Optional;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.calc.CachedData;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.util.NodeChanges;

import org.bukkit.entity.Player;

/**
 * The Vault permission provider. Reads answer from the resolved data of loaded users and of
 * groups; a Vault world becomes a {@code world=} context. Writes go through the holders and
 * are audited and published like menu edits.
 */
final class VaultPermission extends net.milkbowl.vault.permission.Permission {

    private final ShadowPerms core;

    VaultPermission(final ShadowPerms core) {
        this.core = core;
        // Vault's Permission base class keeps the owning plugin in this field.
        this.plugin = core.plugin();
    }

    @Override
    public String getName() {
        return "ShadowPermissions";
    }

    @Override
    public boolean isEnabled() {
        return this.core.plugin().isEnabled();
    }

    @Override
    public boolean hasSuperPermsCompat() {
        return true;
    }

    @Override
    public boolean hasGroupSupport() {
        return true;
    }

    // --- shared with VaultChat ----------------------------------------------

    /** A loaded user by online player or stored name, or null. */
    UserImpl user(final String player) {
        if (player == null) {
            return null;
        }
        final Player online = this.core.plugin().getServer().getPlayerExact(player);
        // An online player with this exact name is found by UUID. Otherwise the stored name is
        // used, and a user who is not loaded gives null, so reads answer false and writes do
        // nothing.
        return online != null ? this.core.holders().user(online.getUniqueId()) : this.core.holders().userByName(player);
    }

    GroupImpl group(final String group) {
        // Group names are lower-cased before lookup, so any case finds the group.
        return group == null ? null : this.core.holders().group(group.toLowerCase(Locale.ROOT));
    }

    /** The contexts a write in {@code world} is stored under: none for all worlds. */
    static ContextSet contexts(final String world) {
        // A null or "" world stores globally. Otherwise, for example, "World_Nether" becomes
        // world=world_nether.
        return world == null || world.isEmpty() ? ContextSet.empty() : ContextSet.of("world", world.toLowerCase(Locale.ROOT));
    }

    /** The user's data in their situation, moved to {@code world} when one is named. */
    CachedData data(final UserImpl user, final String world) {
        ContextSet situation = this.core.contexts().situationOf(user);
        if (world != null && !world.isEmpty()) {
            // The current world context is replaced, not added to, so the situation holds only the
            // named world.
            situation = situation.without("world").with("world", world.toLowerCase(Locale.ROOT));
        }
        return user.data(situation);
    }

    /**
     * Sets a node on the holder in place of {@code replaced} (null: the node under its key), as
     * the menus do; false for no holder, safe mode or a cancelled event.
     */
    boolean set(final HolderImpl holder, final Node node, final Node replaced, final String action) {
        // In safe mode every write returns false and changes nothing.
        return holder != null && !this.core.isSafeMode() && NodeChanges.set(this.core, null, holder, node, replaced, action);
    }

    /** Removes a node from the holder and records it; false when it had none or the event was cancelled. */
    boolean unset(final HolderImpl holder, final String key, final ContextSet contexts) {
        if (holder == null || this.core.isSafeMode()) {
            return false;
        }
        // The node is found by key in exactly these contexts, so a call for one world leaves a
        // global node in place.
        final Optional<Node> removed = holder.node(key, contexts);
        return removed.isPresent() && NodeChanges.unset(this.core, null, holder, removed.get());
    }

    private boolean check(final CachedData data, final String permission) {
        return data.check(permission.toLowerCase(Locale.ROOT)).asBoolean();
    }

    // --- players -------------------------------------------------------------

    @Override
    public boolean playerHas(final String world, final String player, final String permission) {
        final UserImpl user = this.user(player);
        return user != null && this.check(this.data(user, world), permission);
    }

    @Override
    public boolean playerAdd(final String world, final String player, final String permission) {
        // A null permission throws here at toLowerCase, unlike a null player, which gives false.
        return this.set(this.user(player), Node.builder(permission.toLowerCase(Locale.ROOT))
                .contexts(contexts(world)).build(), null, "set");
    }

    @Override
    public boolean playerRemove(final String world, final String player, final String permission) {
        return this.unset(this.user(player), permission.toLowerCase(Locale.ROOT), contexts(world));
    }

    @Override
    public boolean playerInGroup(final String world, final String player, final String group) {
        final UserImpl user = this.user(player);
        // The group name is lower-cased to match the resolved group names.
        return user != null && this.data(user, world).inheritedGroups().contains(group.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean playerAddGroup(final String world, final String player, final String group) {
        // An unknown group is refused before the user is looked up.
        if (this.group(group) == null) {
            return false;
        }
        return this.set(this.user(player), Node.inheritance(group).toBuilder().contexts(contexts(world)).build(), null, "parent-add");
    }

    @Override
    public boolean playerRemoveGroup(final String world, final String player, final String group) {
        return this.unset(this.user(player), Node.inheritance(group).key(), contexts(world));
    }

    @Override
    public String[] getPlayerGroups(final String world, final String player) {
        final UserImpl user = this.user(player);
        return user == null ? new String[0] : this.data(user, world).inheritedGroups().toArray(new String[0]);
    }

    @Override
    public String getPrimaryGroup(final String world, final String player) {
        final UserImpl user = this.user(player);
        // The world is ignored; the primary group has no per-world answer here.
        return user == null ? null : this.core.api().primaryGroup(user.uniqueId());
    }

    // --- groups --------------------------------------------------------------

    @Override
    public boolean groupHas(final String world, final String group, final String permission) {
        final GroupImpl holder = this.group(group);
        // Group data is built on each call from the world's contexts, with none when no world is
        // named.
        return holder != null && this.check(this.core.calculator().build(holder, contexts(world)), permission);
    }

    @Override
    public boolean groupAdd(final String world, final String group, final String permission) {
        return this.set(this.group(group), Node.builder(permission.toLowerCase(Locale.ROOT))
                .contexts(contexts(world)).build(), null, "set");
    }

    @Override
    public boolean groupRemove(final String world, final String group, final String permission) {
        return this.unset(this.group(group), permission.toLowerCase(Locale.ROOT), contexts(world));
    }

    @Override
    public String[] getGroups() {
        return this.core.holders().groups().stream().map(GroupImpl::name).toArray(String[]::new);
    }
}
