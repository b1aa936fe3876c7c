package net.lorletix.permissions.core.inject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.util.TriState;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.core.calc.CachedData;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.model.UserImpl;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * A {@link PermissibleBase} that understands wildcards.
 *
 * <p>Checks resolve the user's exact nodes first, then attachment values, then
 * wildcards, then whatever {@code super} has set, and finally the permission
 * default. Every answer is reported to the verbose recorder when it is active.
 */
public final class ShadowPermissible extends PermissibleBase {

    private final ShadowPerms core;
    private final Player player;
    private final PermissibleBase previous;

    /** Self-test probe: consulted before anything else when non-null. */
    private volatile String probe;

    /** Attachment permissions as Bukkit resolves them, keyed by lower-case node. */
    private volatile Map<String, Boolean> attached;

    public ShadowPermissible(ShadowPerms core, Player player, PermissibleBase previous) {
        super(player);
        this.core = core;
        this.player = player;
        this.previous = previous;
        // The super constructor already ran this override before the fields were assigned.
        recalculatePermissions();
    }

    // -------------------------------------------------------------------------
    // Operator status
    // -------------------------------------------------------------------------

    @Override
    public boolean isOp() {
        // Runs inside super() construction too, where `core` is still null.
        boolean op = super.isOp();
        // In any op mode other than RESPECT, operator status grants nothing here.
        return core == null ? op : op && core.config().opMode == Config.OpMode.RESPECT;
    }

    /** Recalculates {@code super} and rebuilds the map of attachment-granted nodes. */
    @Override
    public synchronized void recalculatePermissions() {
        super.recalculatePermissions();
        Map<String, Boolean> fresh = new HashMap<>();
        // Only entries that come from an attachment are kept. Defaults and child permissions are
        // left out.
        for (PermissionAttachmentInfo info : super.getEffectivePermissions()) {
            if (info.getAttachment() != null) {
                fresh.put(info.getPermission().toLowerCase(Locale.ROOT), info.getValue());
            }
        }
        // The map is built first and then published in one write, so readers never see it
        // half-built.
        attached = fresh;
    }

    private Boolean attached(String node) {
        Map<String, Boolean> map = attached;
        // Null only while the super constructor is running, before the map exists.
        return map == null ? null : map.get(node);
    }

    void probe(String probe) {
        this.probe = probe;
    }

    public PermissibleBase previous() {
        return previous;
    }

    public Player player() {
        return player;
    }

    private CachedData data() {
        UserImpl user = core.holders().user(this.player.getUniqueId());
        if (user == null) {
            // Returns empty data when no user is cached, so checks fall through to attachments,
            // super and defaults.
            return CachedData.empty();
        }
        ContextSet situation = core.contexts().current(this.player);
        return user.data(situation);
    }

    /** Effective operator value using the configured {@link Config.OpMode}. */
    private boolean effectiveOp() {
        // isOp() already applies the op mode.
        return isOp();
    }

    // -------------------------------------------------------------------------
    // Checks
    // -------------------------------------------------------------------------

    @Override
    public boolean isPermissionSet(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        // The self-test probe is always set.
        if (node.equals(this.probe)) {
            return true;
        }

        CachedData data = data();
        // Exact nodes come first, then the server's own set nodes, then wildcards.
        if (data.exact(node) != null) {
            return true;
        }
        if (super.isPermissionSet(node)) {
            return true;
        }
        return data.hasWildcards() && data.lookup(node) != null;
    }

    @Override
    public boolean isPermissionSet(Permission permission) {
        return isPermissionSet(permission.getName());
    }

    @Override
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        CachedData data = data();

        CachedData.Resolution exact = data.exact(node);
        if (exact != null) {
            // Priority: exact node, attachment, wildcard, server-set node, then declared default.
            // An explicit false on an exact node beats any wildcard.
            return report(node, exact.value(), exact.origin());
        }
        Boolean attachedValue = attached(node);
        if (attachedValue != null) {
            return report(node, attachedValue, "attachment");
        }
        if (data.hasWildcards()) {
            CachedData.Resolution wildcard = data.lookup(node);
            if (wildcard != null) {
                return reportWildcard(node, wildcard);
            }
        }

        // The server already has this one set.
        if (super.isPermissionSet(node)) {
            return report(node, super.hasPermission(node), "default");
        }
        // Record the node as seen.
        core.catalog().observe(node);
        // Undeclared nodes use the server's default permission rule.
        Permission declared = core.plugin().getServer().getPluginManager().getPermission(node);
        boolean value = declared != null
                ? declared.getDefault().getValue(effectiveOp())
                : Permission.DEFAULT_PERMISSION.getValue(effectiveOp());
        return report(node, value, declared != null ? "default" : "undeclared");
    }

    @Override
    public boolean hasPermission(Permission permission) {
        String node = permission.getName().toLowerCase(Locale.ROOT);
        CachedData data = data();

        CachedData.Resolution exact = data.exact(node);
        if (exact != null) {
            return report(node, exact.value(), exact.origin());
        }
        Boolean attachedValue = attached(node);
        if (attachedValue != null) {
            return report(node, attachedValue, "attachment");
        }
        if (data.hasWildcards()) {
            CachedData.Resolution wildcard = data.lookup(node);
            if (wildcard != null) {
                return report(node, wildcard.value(), wildcard.origin() + " (wildcard)");
            }
        }

        // Nodes the server already has set are answered by super; otherwise the
        // permission's own default applies.
        if (super.isPermissionSet(node)) {
            return report(node, super.hasPermission(permission), "default");
        }
        // Unlike the String overload, this uses the default of the Permission object passed in and
        // records nothing in the catalog.
        return report(node, permission.getDefault().getValue(effectiveOp()), "default");
    }

    public TriState permissionValue(String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        CachedData data = data();
        CachedData.Resolution resolution = data.exact(node);
        if (resolution == null) {
            Boolean attachedValue = attached(node);
            if (attachedValue != null) {
                // Returned only when there is no exact node, so exact nodes still beat
                // attachments.
                return TriState.byBoolean(attachedValue);
            }
        }
        if (resolution == null && data.hasWildcards()) {
            resolution = data.lookup(node);
        }
        if (resolution == null && super.isPermissionSet(node)) {
            return TriState.byBoolean(super.hasPermission(node));
        }
        return resolution == null ? TriState.NOT_SET : TriState.byBoolean(resolution.value());
    }

    public TriState permissionValue(Permission permission) {
        return permissionValue(permission.getName());
    }

    /**
     * The permissions {@code super} knows, plus the user's resolved nodes and
     * wildcards (as {@code prefix*}), the latter without an attachment.
     */
    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>(super.getEffectivePermissions());
        CachedData data = data();
        for (Map.Entry<String, CachedData.Resolution> entry : data.permissions().entrySet()) {
            // These synthetic entries have a null attachment. recalculatePermissions() reads
            // super's set directly, so they never end up in the attached map.
            out.add(new PermissionAttachmentInfo(this, entry.getKey(), null, entry.getValue().value()));
        }
        for (Map.Entry<String, CachedData.Resolution> entry : data.wildcards().entrySet()) {
            // Wildcards are stored by prefix and shown with a trailing star, e.g. "essentials."
            // becomes "essentials.*".
            out.add(new PermissionAttachmentInfo(this, entry.getKey() + "*", null, entry.getValue().value()));
        }
        return out;
    }

    // -------------------------------------------------------------------------

    /** Reports a wildcard match, tagging its origin as a wildcard. */
    private boolean reportWildcard(String node, CachedData.Resolution wildcard) {
        if (core.verbose().isActive()) {
            core.verbose().record(this.player, node, wildcard.value(), wildcard.origin() + " (wildcard)");
        }
        return wildcard.value();
    }

    private boolean report(String node, boolean value, String origin) {
        if (core.verbose().isActive()) {
            core.verbose().record(this.player, node, value, origin);
        }
        return value;
    }
}
