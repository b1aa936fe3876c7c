package net.lorletix.permissions.core.inject;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.calc.CachedData;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.model.UserImpl;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Replaces each player's {@link PermissibleBase} with {@link ShadowPermissible},
 * so wildcard permissions cover every node, including the ones no plugin declares.
 *
 * <p>Each swap is verified once by a probe check through the player. If the
 * field cannot be found, written or is not the one the server consults, the
 * injector switches to attachment mode, which only covers declared permissions.
 */
public final class PermissibleInjector {

    private final ShadowPerms core;
    /**
     * Holds only attachment-mode players. remove() and applyAttachment() drop each player's old
     * attachment so attachments do not pile up.
     */
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();

    /**
     * installAll() can run installs on several player threads at once, so the field and its
     * resolved flag are only used inside the synchronized resolveField. verified is unguarded, so
     * two first installs may both probe.
     */
    private Field permissibleField;
    private boolean fieldResolved;
    private boolean verified;

    /** True once the Permissible swap has proven not to work on this server. */
    private volatile boolean fallbackMode;

    private final AtomicInteger injected = new AtomicInteger();

    public PermissibleInjector(ShadowPerms core) {
        this.core = core;
    }

    public boolean isFallbackMode() {
        // The config can force attachment mode even when injection would work.
        return fallbackMode || core.config().engineMode == Config.EngineMode.ATTACHMENT;
    }

    public int injectedCount() {
        return injected.get();
    }

    public boolean isInstalled(Player player) {
        // A player holding an attachment counts as installed whatever the mode.
        if (attachments.containsKey(player.getUniqueId())) return true;
        if (isFallbackMode()) return false;
        try {
            Field field = resolveField(player);
            return field != null && field.get(player) instanceof ShadowPermissible;
        } catch (Exception ignored) {
            return false;
        }
    }

    public void install(Player player) {
        if (core.config().engineMode == Config.EngineMode.ATTACHMENT || fallbackMode) {
            applyAttachment(player);
            return;
        }
        try {
            Field field = resolveField(player);
            if (field == null) {
                enterFallback("no Permissible field was found on " + player.getClass().getName());
                applyAttachment(player);
                return;
            }
            Object current = field.get(player);
            // Installing twice only recalculates the existing instance, so the wrapper is never
            // wrapped.
            if (current instanceof ShadowPermissible existing) {
                existing.recalculatePermissions();
                return;
            }
            // The cast fails if the field holds another subclass; the catch below then switches to
            // fallback.
            PermissibleBase previous = (PermissibleBase) current;
            ShadowPermissible replacement = new ShadowPermissible(core, player, previous);
            // Write, then verify that the server consults the new instance.
            field.set(player, replacement);
            // Only the first install is probed. Once verified, later installs trust the same
            // field.
            if (!verifyOnce(player, replacement)) {
                // The original instance is restored before the attachment is applied, so the
                // player is never left with an unverified permissible.
                field.set(player, previous); // put the original back
                applyAttachment(player);
                return;
            }
            injected.incrementAndGet();
        } catch (Exception exception) {
            enterFallback(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            applyAttachment(player);
        }
    }

    public void remove(Player player) {
        PermissionAttachment attachment = attachments.remove(player.getUniqueId());
        if (attachment != null) {
            // The server may already have dropped the attachment, e.g. on quit. That exception is
            // ignored.
            try { player.removeAttachment(attachment); } catch (IllegalArgumentException ignored) { }
        }
        try {
            Field field = resolveField(player);
            if (field == null) return;
            Object current = field.get(player);
            if (current instanceof ShadowPermissible ours) {
                // The wrapped original goes back, so later checks run without this plugin.
                field.set(player, ours.previous());
                // Floored at zero so the counter cannot go negative.
                injected.updateAndGet(n -> Math.max(0, n - 1));
            }
        } catch (Exception exception) {
            core.logger().log(Level.WARNING,
                    "Could not restore the original Permissible of " + player.getName(), exception);
        }
    }

    public void installAll() {
        for (Player player : core.plugin().getServer().getOnlinePlayers()) {
            // Each player is installed on that player's thread, and skipped if they left before
            // the task ran.
            core.tasks().onPlayerThread(player, () -> {
                if (player.isOnline()) {
                    install(player);
                }
            });
        }
    }

    public void removeAll() {
        for (Player player : core.plugin().getServer().getOnlinePlayers()) {
            remove(player);
        }
        // Clears any entries left for players no longer online.
        attachments.clear();
    }

    /** Re-applies the attachment. No-op in injection mode, which resolves live. */
    public void refresh(Player player) {
        // In injection mode checks read cached data on every call, so nothing has to be reapplied.
        if (!isFallbackMode()) {
            return;
        }
        core.tasks().onPlayerThread(player, () -> {
            if (player.isOnline()) {
                applyAttachment(player);
            }
        });
    }

    public void refresh(UUID uuid) {
        Player player = core.plugin().getServer().getPlayer(uuid);
        if (player != null) {
            refresh(player);
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Walks the class hierarchy for the first {@link PermissibleBase}-typed
     * declared field, whatever its name or declaring class. Resolved only once.
     */
    private synchronized Field resolveField(Player player) throws IllegalAccessException {
        // Null is cached as well, so a failed search is never repeated for later players.
        if (fieldResolved) return permissibleField;
        fieldResolved = true;
        for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Takes the first field whose type fits, searching from the concrete class upward.
                // The field name does not matter.
                if (PermissibleBase.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    permissibleField = field;
                    return field;
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Verification
    // -------------------------------------------------------------------------

    /**
     * Checks once that the server's permission checks reach the replacement:
     * a unique probe node must show up as set through the player.
     */
    private boolean verifyOnce(Player player, ShadowPermissible replacement) {
        if (verified) return true;
        // nanoTime plus the UUID makes the probe node unlikely to match any real permission.
        String probe = "shadowperms.injection.probe."
                + Long.toHexString(System.nanoTime()) + "." + player.getUniqueId();
        replacement.probe(probe);
        try {
            if (!player.isPermissionSet(probe)) {
                enterFallback("the replaced Permissible is not the one the server consults");
                return false;
            }
        } finally {
            // The probe is cleared in finally, so it never stays set after the check.
            replacement.probe(null);
        }
        verified = true;
        core.logger().info("Permissible injection verified: wildcards cover every node, "
                + "including the ones no plugin declares.");
        return true;
    }

    private void enterFallback(String reason) {
        // Warns only once; every call after the first returns here.
        if (fallbackMode) return;
        fallbackMode = true;
        core.logger().warning("Permissible injection is unavailable (" + reason + ").");
        core.logger().warning("Falling back to attachment mode: everything keeps working, "
                + "but wildcards only cover permissions declared by a plugin. "
                + "Set engine.mode: ATTACHMENT in config.yml to silence this message.");
    }

    // -------------------------------------------------------------------------
    // Attachment backend (safety net, and engine.mode forces it)
    // -------------------------------------------------------------------------

    private void applyAttachment(Player player) {
        UserImpl user = core.holders().user(player.getUniqueId());
        // No cached user means no attachment yet; it is built on a later refresh.
        if (user == null) {
            return;
        }

        PermissionAttachment previous = attachments.remove(player.getUniqueId());
        if (previous != null) {
            try { player.removeAttachment(previous); } catch (IllegalArgumentException ignored) { }
        }

        PermissionAttachment attachment = player.addAttachment(core.plugin());
        CachedData data = user.data(core.contexts().current(player));

        for (Map.Entry<String, CachedData.Resolution> entry : data.permissions().entrySet()) {
            attachment.setPermission(entry.getKey(), entry.getValue().value());
        }
        if (data.hasWildcards()) {
            // Best-effort: cover the nodes plugins currently declare. This is the
            // whole trade-off of this mode.
            for (Permission declared : core.plugin().getServer().getPluginManager().getPermissions()) {
                // Lower-cased to match the keys of the cached data.
                String node = declared.getName().toLowerCase(Locale.ROOT);
                // Exact nodes, already set above, take priority over wildcard matches.
                if (data.permissions().containsKey(node)) continue;
                CachedData.Resolution resolution = data.lookup(node);
                if (resolution != null) {
                    attachment.setPermission(node, resolution.value());
                }
            }
        }

        attachments.put(player.getUniqueId(), attachment);
        // Makes the server pick up the new attachment values at once.
        player.recalculatePermissions();
    }
}
