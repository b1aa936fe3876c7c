package net.lorletix.permissions.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.HolderStore;
import net.lorletix.permissions.core.model.TrackImpl;
import net.lorletix.permissions.core.model.UserImpl;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Anti-lockout / weight / grant guards for the command layer. Pure (unit-testable). */
public final class Guards {

    /** Bypasses {@code weight-protection}. */
    public static final String BYPASS_WEIGHT = "shadowperms.bypass.weight";
    /** Bypasses {@code protect-own-group}. */
    public static final String BYPASS_OWN_GROUP = "shadowperms.bypass.own-group";

    /**
     * Any permission node under this prefix counts as one of this plugin's own nodes for the grant
     * guard.
     */
    private static final String OWN_PREFIX = "shadowperms.";

    private Guards() {}

    /** Computes the weight of {@code actor} under the real stores. */
    public static int weightOf(final ShadowPerms core, final CommandSender actor) {
        return weightOf(core.holders(), actor);
    }

    /** Package-private weight against any {@link HolderStore} (test seam). */
    static int weightOf(final HolderStore s, final CommandSender actor) {
        // A player's weight is the highest weight among the groups they inherit in their current
        // situation. A user who is not loaded has weight 0.
        if (actor instanceof Player p) {
            final UserImpl u = s.user(p.getUniqueId());
            if (u == null) {
                return 0;
            }
            int max = 0;
            for (final String g : u.inheritedGroups(s.situationOf(u))) {
                final GroupImpl gi = s.group(g);
                if (gi != null) {
                    max = Math.max(max, gi.weight());
                }
            }
            return max;
        }
        // Any non-player sender, such as the console, outranks every weight.
        return Integer.MAX_VALUE; // console is above every weight
    }

    private static boolean weightProtected(final Config cfg,
            final CommandSender actor) {
        // Weight rules only apply when the actor is a player, protection is enabled and the player
        // lacks the bypass node.
        return actor instanceof Player p && cfg.weightProtection
                && !p.hasPermission(BYPASS_WEIGHT);
    }

    /** Whether {@code actor} may edit {@code target} (weight of actor > weight of target). */
    public static boolean canEdit(final ShadowPerms core,
            final CommandSender actor, final HolderImpl target) {
        return canEdit(core.config(), core.holders(), actor, target);
    }

    /** Package-private weight check against any {@link HolderStore} (test seam). */
    static boolean canEdit(final Config cfg, final HolderStore s,
            final CommandSender actor, final HolderImpl target) {
        if (!weightProtected(cfg, actor)) {
            return true;
        }
        final int mine = weightOf(s, actor);
        final int theirs = targetWeight(s, target);
        // The comparison is strict, so an actor cannot edit a holder of equal weight.
        return mine > theirs;
    }

    /** Whether {@code actor} may set the weight attribute to {@code value} (< own weight). */
    public static boolean canSetWeight(final ShadowPerms core,
            final CommandSender actor, final int value) {
        return canSetWeight(core.config(), core.holders(), actor, value);
    }

    /** Package-private seam of {@link #canSetWeight}. */
    static boolean canSetWeight(final Config cfg,
            final HolderStore s, final CommandSender actor, final int value) {
        if (!weightProtected(cfg, actor)) {
            return true;
        }
        // The new weight must be strictly below the actor's own weight, which stops an actor from
        // raising a holder to their own level.
        return value < weightOf(s, actor);
    }

    /** Destination group for a promote/demote, or empty when there is none to give. */
    public static Optional<String> trackDestination(final TrackImpl track,
            final UserImpl user, final boolean promote) {
        final List<String> held = new ArrayList<>();
        for (final String parent : user.parents()) {
            if (track.contains(parent)) {
                held.add(parent);
            }
        }
        final List<String> order = track.groups();
        // A user on more than one group of the track has no single position, so there is no
        // destination.
        if (held.size() > 1 || order.isEmpty()) {
            return Optional.empty(); // ambiguous hierarchy / empty track
        }
        if (held.isEmpty()) {
            // A user not yet on the track is promoted to the first group. Demoting such a user
            // does nothing.
            return promote ? Optional.of(order.get(0)) : Optional.empty();
        }
        final String at = held.get(0);
        return promote ? track.next(at) : track.previous(at);
    }

    /** Whether {@code actor} may promote/demote {@code user} along {@code track}. */
    public static boolean canMoveOnTrack(final ShadowPerms core,
            final CommandSender actor, final UserImpl user, final TrackImpl track, final boolean promote) {
        return canMoveOnTrack(core.config(), core.holders(), actor, user, track, promote);
    }

    /** Package-private seam of {@link #canMoveOnTrack}. */
    static boolean canMoveOnTrack(final Config cfg,
            final HolderStore s, final CommandSender actor, final UserImpl user, final TrackImpl track,
            final boolean promote) {
        if (!weightProtected(cfg, actor)) {
            return true;
        }
        if (!canEdit(cfg, s, actor, user)) {
            return false;
        }
        final Optional<String> dest = trackDestination(track, user, promote);
        if (dest.isEmpty()) {
            // When there is no destination, the move is a no-op and the editor check above is
            // enough.
            return true;
        }
        final GroupImpl g = s.group(dest.get());
        // The actor must strictly outweigh the destination group. A destination group that does
        // not exist is not blocked here.
        return g == null || weightOf(s, actor) > g.weight();
    }

    /** Whether {@code actor} may grant node {@code n}. */
    public static boolean canGrant(final ShadowPerms core,
            final CommandSender actor, final Node n) {
        return canGrant(core.config(), core.holders(), actor, n);
    }

    /** Package-private seam of {@link #canGrant}. */
    static boolean canGrant(final Config cfg, final HolderStore s,
            final CommandSender actor, final Node n) {
        // Non-player senders bypass every grant rule.
        if (!(actor instanceof Player p)) {
            return true;
        }
        if (!n.value()) {
            return true; // a negation always passes the acting rules
        }
        switch (n.type()) {
            case INHERITANCE -> {
                if (!weightProtected(cfg, actor)) {
                    return true;
                }
                final GroupImpl g = s.group(n.inheritedGroup());
                // Inheriting a group that does not exist is refused, unlike in canMoveOnTrack.
                return g != null && weightOf(s, actor) > g.weight();
            }
            case WEIGHT -> {
                // A weight node with no value counts as weight 0.
                return !weightProtected(cfg, actor) || n.weightValue().orElse(0) < weightOf(s, actor);
            }
            case PERMISSION -> {
                if (!cfg.protectOwnNodes) {
                    return true;
                }
                final String key = n.key().toLowerCase(Locale.ROOT);
                if (!governsUs(key)) {
                    return true;
                }
                // The actor may only grant one of this plugin's own nodes if they hold that exact
                // key themselves.
                return p.hasPermission(key);
            }
            default -> {
                return true; // other node types are always allowed
            }
        }
    }

    /** Lang key for a refusal of {@code n}. */
    public static String refusalKey(final Node n) {
        return n.type() == NodeType.INHERITANCE || n.type() == NodeType.WEIGHT
                ? "error.weight-protection" : "error.grant-protection";
    }

    /** Whether granting {@code n} is a wildcard that the grant guard governs. */
    public static boolean needsWildcardConfirmation(final Node n) {
        if (!n.value() || n.type() != NodeType.PERMISSION) {
            return false;
        }
        final String key = n.key().toLowerCase(Locale.ROOT);
        if (key.equals("*")) {
            return true;
        }
        // A bare "*" always needs confirmation. Other wildcards need it only when their stem could
        // cover the own prefix.
        return key.endsWith("*") && governsUs(key);
    }

    /** @return true when the pattern (wildcard or exact) could affect our own prefix. */
    private static boolean governsUs(final String key) {
        if (key.equals("*") || key.startsWith(OWN_PREFIX)) {
            return true;
        }
        if (key.endsWith("*")) {
            final String stem = key.substring(0, key.length() - 1);
            // A stem that is a prefix of "shadowperms." counts. For example, "shadow*" and "s*"
            // both match, but "shadowpermsx*" does not.
            return stem.isEmpty() || OWN_PREFIX.startsWith(stem);
        }
        return false;
    }

    /** Whether {@code actor} may assign group {@code g} (its weight is below the actor's). */
    public static boolean canAssign(final ShadowPerms core,
            final CommandSender actor, final GroupImpl g) {
        return canAssign(core.config(), core.holders(), actor, g);
    }

    /** Package-private seam of {@link #canAssign}. */
    static boolean canAssign(final Config cfg, final HolderStore s,
            final CommandSender actor, final GroupImpl g) {
        if (!weightProtected(cfg, actor)) {
            return true;
        }
        // There is no null check here: the group must exist.
        return weightOf(s, actor) > g.weight();
    }

    /** Whether {@code sender} has admin or the per-command node. */
    public static boolean hasCommand(final CommandSender sender, final String commandNode) {
        return sender.hasPermission("shadowperms.admin") || sender.hasPermission(commandNode);
    }

    /** Strict name format: {@code [a-z0-9_-]}, 1 to 64 characters. */
    public static boolean validName(final String name) {
        // Names are checked as they are. Uppercase letters are rejected and not folded to
        // lowercase.
        if (name == null || name.isEmpty() || name.length() > 64) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            final boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int targetWeight(final HolderStore s, final HolderImpl target) {
        if (target instanceof GroupImpl g) {
            return g.weight();
        }
        if (target instanceof UserImpl u) {
            int max = 0;
            for (final String g : u.inheritedGroups(s.situationOf(u))) {
                final GroupImpl gi = s.group(g);
                if (gi != null) {
                    max = Math.max(max, gi.weight());
                }
            }
            return max;
        }
        // A holder that is neither a group nor a user weighs 0, so any actor with a positive
        // weight may edit it.
        return 0;
    }

    /**
     * Would removing {@code groupName} from {@code target} lock {@code actor} out of it?
     * Only applies when the actor targets themselves and the group is their primary group.
     * Honors {@code protect-own-group} plus the bypass node.
     */
    public static boolean wouldLockOut(final ShadowPerms core,
            final CommandSender actor, final HolderImpl target, final String groupName) {
        if (!core.config().protectOwnGroup || !(actor instanceof Player actorPlayer)) {
            return false;
        }
        if (actorPlayer.hasPermission(BYPASS_OWN_GROUP)) {
            return false;
        }
        if (!(target instanceof UserImpl u) || !u.uniqueId().equals(actorPlayer.getUniqueId())) {
            return false; // not removing themselves
        }
        // The comparison ignores case, so "Admin" matches a primary group stored as "admin".
        return u.primaryGroup().equalsIgnoreCase(groupName);
    }
}
