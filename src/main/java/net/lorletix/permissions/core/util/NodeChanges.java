package net.lorletix.permissions.core.util;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.event.ShadowNodeChangeEvent;
import net.lorletix.permissions.api.event.ShadowUserRecalculateEvent;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;

import org.bukkit.command.CommandSender;

/**
 * The step every node edit of the commands, menus and Vault takes: the node change event, which a
 * listener may cancel, then the change, its audit entry and the publish.
 */
public final class NodeChanges {

    private NodeChanges() {
    }

    /** Fires the node event; false, and the commands' message to the actor, when a listener cancelled it. */
    public static boolean allowed(ShadowPerms core, CommandSender actor, HolderImpl holder, Node node,
                                  ShadowNodeChangeEvent.Action action) {
        // The event fires before anything changes, so a cancelled edit leaves the holder, audit
        // and sync untouched.
        if (core.holders().allows(new ShadowNodeChangeEvent(holder, node, action, actor))) {
            return true;
        }
        if (actor != null) {
            // The key is inserted as written, so characters like "<" in it are not read as tags.
            core.lang().prefixed(actor, "command.node.cancelled", "node", Text.literal(node.key()));
        }
        return false;
    }

    /**
     * Sets the node in place of {@code replaced}, or of the node under its key and contexts when
     * that is null; a replaced node under another key or contexts is removed. False when cancelled.
     */
    public static boolean set(ShadowPerms core, CommandSender actor, HolderImpl holder, Node node, Node replaced, String action) {
        // The old node decides whether the event reports ADD or REPLACE.
        Node old = replaced != null ? replaced : holder.node(node.key(), node.contexts()).orElse(null);
        if (!allowed(core, actor, holder, node, old == null ? ShadowNodeChangeEvent.Action.ADD : ShadowNodeChangeEvent.Action.REPLACE)) {
            return false;
        }
        // The old node must be dropped before the put. If it shares the new node's key and
        // contexts, dropping it afterwards would remove the new node.
        if (old != null && !old.equals(node)) {
            holder.dropNode(old.key(), old.contexts());
        }
        holder.putNode(node);
        core.audit().recordNodeChange(actor, holder, node, old, action);
        publish(core, holder);
        return true;
    }

    /** Removes the node; false when cancelled. */
    public static boolean unset(ShadowPerms core, CommandSender actor, HolderImpl holder, Node node) {
        if (!allowed(core, actor, holder, node, ShadowNodeChangeEvent.Action.REMOVE)) {
            return false;
        }
        holder.dropNode(node.key(), node.contexts());
        // For a removal, the new node is null and the removed node is the old one.
        core.audit().recordNodeChange(actor, holder, null, node, "unset");
        publish(core, holder);
        return true;
    }

    /**
     * Publishes an edit: a group to other servers, a user there and here at once. The users it
     * recalculates hear of it: the user itself, or each loaded user who inherits the group.
     */
    public static void publish(ShadowPerms core, HolderImpl holder) {
        if (holder instanceof GroupImpl group) {
            core.sync().publishGroup(group.name());
            for (UserImpl user : core.holders().loadedUsers()) {
                // Only loaded users are checked, each against the groups it inherits in its
                // current situation.
                if (user.data(core.holders().situationOf(user)).inheritedGroups().contains(group.name())) {
                    recalculated(core, user, ShadowUserRecalculateEvent.Reason.GROUP_CHANGED);
                }
            }
        } else if (holder instanceof UserImpl user) {
            core.sync().publishUser(user.uniqueId());
            core.injector().refresh(user.uniqueId());
            recalculated(core, user, ShadowUserRecalculateEvent.Reason.USER_CHANGED);
        }
    }

    /** Tells listeners that the user's permissions were worked out again, and why, on the caller's thread. */
    public static void recalculated(ShadowPerms core, UserImpl user, ShadowUserRecalculateEvent.Reason reason) {
        // Bukkit rejects an event whose async flag does not match the thread calling it. The flag
        // is therefore taken from the current thread.
        boolean async = !core.plugin().getServer().isPrimaryThread();
        core.plugin().getServer().getPluginManager().callEvent(new ShadowUserRecalculateEvent(user, reason, async));
    }
}
