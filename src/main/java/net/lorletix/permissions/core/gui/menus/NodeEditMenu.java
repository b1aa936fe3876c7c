/*
 * Edits working copies of one node's value, contexts and expiry, and writes nothing until save is
 * clicked. The delete button removes the original node instead. The context and expiry screens
 * hand their result back through callbacks that store it and reopen this menu. Save and delete
 * both check Guards.canEdit again when clicked, and save also checks canGrant on the node it
 * builds. Afterwards back() returns to the parent, or to a new NodeListMenu in the same mode.
 */
package net.lorletix.permissions.core.gui.menus;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Guards;
import net.lorletix.permissions.core.util.NodeChanges;

import org.bukkit.entity.Player;

/** Edit one node: value toggled, context set, expiry applied, save to commit. */
public final class NodeEditMenu extends Menu {
    private final HolderImpl holder;
    private final Node original;
    private final NodeListMenu.Mode mode;
    /**
     * Working copies taken from the node. original itself stays as it was and is used for the
     * title, the copy message, deletion, and as the previous node passed to NodeChanges.set.
     */
    private boolean value;
    private ContextSet contexts;
    private long expiry;

    public NodeEditMenu(ShadowPerms core, Player viewer,
                        HolderImpl holder, Node node, NodeListMenu.Mode mode) {
        super(core, viewer);
        this.holder = holder;
        this.original = node;
        this.mode = mode;
        this.value = node.value();
        this.contexts = node.contexts();
        this.expiry = node.expiry();
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.node-editor.title", "node", Text.truncate(original.key(), 24));
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        set(4, icon("node-editor.node")
                        .name(core.lang().get(viewer, "gui.node-editor.node.name"))
                        .lore(core.lang().getList(viewer, "gui.node-editor.node.lore",
                                "node", original.key(), "holder", holder.displayName())).build(),
                event -> {
                    // The title shows the key cut to 24 characters. This click closes the
                    // inventory and sends a chat message whose click copies the full key to the
                    // clipboard.
                    viewer.closeInventory();
                    viewer.sendMessage(core.lang().get(viewer, "gui.node-editor.copy", "node", original.key())
                            .clickEvent(ClickEvent.copyToClipboard(original.key()))
                            .hoverEvent(HoverEvent.showText(
                                    core.lang().get(viewer, "gui.node-editor.copy-hover"))));
                });

        set(19, icon(value ? "node-editor.value-allow" : "node-editor.value-deny")
                        .name(core.lang().get(viewer, value ? "gui.node-editor.value-allow" : "gui.node-editor.value-deny"))
                        .lore(core.lang().getList(viewer, "gui.node-editor.value.lore")).build(),
                event -> { value = !value; refresh(); });

        set(21, icon("node-editor.context").name(core.lang().get(viewer, "gui.node-editor.context.name"))
                        .lore(core.lang().getList(viewer, "gui.node-editor.context.lore",
                                "context", contexts.isEmpty() ? core.lang().raw(viewer, "gui.common.global")
                                        : fit(contexts.serialize()))).build(),
                event -> new ContextEditMenu(core, viewer, contexts, updated -> {
                    contexts = updated;
                    open();
                }).parent(this).open());

        set(23, icon("node-editor.expiry").name(core.lang().get(viewer, "gui.node-editor.expiry.name"))
                        .lore(core.lang().getList(viewer, "gui.node-editor.expiry.lore", "expiry",
                                expiry == 0 ? core.lang().raw(viewer, "duration.permanent")
                                        : core.lang().formatDuration(viewer, expiry - System.currentTimeMillis())))
                        .build(),
                event -> new DurationMenu(core, viewer, expiry, updated -> {
                    // expiry is an absolute millisecond time where 0 means permanent. Otherwise
                    // the lore shows expiry minus the current time, formatted as a duration.
                    expiry = updated;
                    open();
                }).parent(this).open());

        set(25, icon("node-editor.save").name(core.lang().get(viewer, "gui.node-editor.save.name"))
                        .lore(core.lang().getList(viewer, "gui.node-editor.save.lore")).build(),
                event -> save());

        set(40, icon("common.delete").name(core.lang().get(viewer, "gui.node-editor.delete.name")).build(),
                event -> new ConfirmMenu(core, viewer,
                        core.lang().get(viewer, "gui.confirm.delete-node", "node", original.key()), () -> {
                            // Edit rights are checked again when the delete is confirmed. On
                            // refusal only the message is sent, and no menu is reopened.
                            if (!mayEdit()) {
                                return;
                            }
                            NodeChanges.unset(core, viewer, holder, original);
                            back();
                        }, this::open).open());

        addBackButton(36);
        addCloseButton(44);
    }

    private boolean mayEdit() {
        if (Guards.canEdit(core, viewer, holder)) {
            return true;
        }
        core.lang().prefixed(viewer, "error.weight-protection");
        return false;
    }

    private void save() {
        if (!mayEdit()) {
            return;
        }
        // Built from the original's builder so its other properties carry over; only value,
        // contexts and expiry are replaced.
        Node updated = original.toBuilder().value(value).contexts(contexts).expiry(expiry).build();
        if (!Guards.canGrant(core, viewer, updated)) {
            core.lang().prefixed(viewer, Guards.refusalKey(updated), "node", updated.key());
            return;
        }
        // The original goes first when the contexts changed.
        if (!NodeChanges.set(core, viewer, holder, updated, original, "set")) {
            // When NodeChanges.set returns false, the viewer stays on this menu and no saved
            // message is sent.
            return;
        }
        core.lang().prefixed(viewer, "gui.node-editor.saved", "node", updated.key());
        back();
    }

    private void back() {
        // Goes back to the parent menu when there is one. Otherwise it opens a new node list for
        // the same holder and mode.
        if (parent() != null) {
            parent().open();
        } else {
            new NodeListMenu(core, viewer, holder, mode).open();
        }
    }
}
