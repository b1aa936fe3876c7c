/*
 * Builds a six-row hub for editing one permission holder, which may be a group or a user. The
 * shortcuts for prefix, suffix, permissions, parents and meta are shared by both. The rows above
 * and below them differ for each kind. build works out a locked flag once, and every changing
 * click passes through requireUnlocked, so a locked viewer only gets a message. Each edit is
 * followed by a sync publish (publishGroup, NodeChanges.publish or publishAll) and then refresh()
 * or open() to redraw. duplicateGroup is static and takes core and viewer as arguments.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.core.audit.AuditService;
import net.lorletix.permissions.core.gui.Icon;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Guards;
import net.lorletix.permissions.core.util.NodeChanges;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** The subject screen: unifies group and user editing behind one hub. */
public final class HolderEditMenu extends Menu {
    /**
     * Either a GroupImpl or a UserImpl; isGroup() picks the branch in build, and the casts there
     * depend on it.
     */
    private final HolderImpl holder;

    public HolderEditMenu(ShadowPerms core, Player viewer, HolderImpl holder) {
        super(core, viewer);
        this.holder = holder;
    }

    private boolean isGroup() {
        return holder instanceof GroupImpl;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, isGroup() ? "gui.holder.title-group" : "gui.holder.title-user",
                "name", holder.displayName());
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        // Computed once per build, and the click handlers capture it, so a change in the viewer's
        // rights only shows up after the next refresh() or open() rebuilds the menu.
        boolean locked = !Guards.canEdit(core, viewer, holder);

        if (isGroup()) {
            GroupImpl group = (GroupImpl) holder;
            set(10, icon("holder.displayname").name(core.lang().get(viewer, "gui.holder.displayname.name"))
                    .lore(core.lang().getList(viewer, "gui.holder.displayname.lore",
                            "value", Text.parse(group.displayName()))).build(),
                    event -> requireUnlocked(locked, () -> {
                        // A right click resets the display name by passing null. Any other click
                        // asks for text, prefilled with the raw display name or an empty string
                        // when there is none.
                        if (event.isRightClick()) {
                            group.setDisplayName(null);
                            core.sync().publishGroup(group.name());
                            refresh();
                            return;
                        }
                        core.menus().requestInput(viewer, "gui.input.display-name",
                                group.rawDisplayName() == null ? "" : group.rawDisplayName(), text -> {
                                    // The input callback stores the text, publishes the group, and
                                    // then calls open() to show the menu again.
                                    group.setDisplayName(text);
                                    core.sync().publishGroup(group.name());
                                    open();
                                });
                    }));
            set(11, icon("holder.weight").name(core.lang().get(viewer, "gui.holder.weight.name",
                            "value", group.weight()))
                    .lore(core.lang().getList(viewer, "gui.holder.weight.lore")).build(),
                    event -> requireUnlocked(locked, () -> {
                        int before = group.weight();
                        // A middle click asks for an exact weight. Text that doesn't parse as an
                        // int only sends error.bad-format, and the menu is reopened in every case.
                        if (event.getClick() == ClickType.MIDDLE) {
                            core.menus().requestInput(viewer, "gui.input.weight", String.valueOf(before), text -> {
                                try {
                                    int wanted = Integer.parseInt(text.trim());
                                    if (weightAllowed(wanted)) {
                                        group.setWeight(wanted);
                                        core.audit().recordWeightChange(viewer, group, before, group.weight());
                                        core.sync().publishGroup(group.name());
                                    }
                                } catch (NumberFormatException exception) {
                                    core.lang().prefixed(viewer, "error.bad-format");
                                }
                                open();
                            });
                            return;
                        }
                        // Example: weight 5 with a shift-left click tries 15, and only if
                        // weightAllowed(15) passes. A right click lowers the weight without that
                        // check. Other click types leave the weight as it is but still reach the
                        // audit and publish lines.
                        int step = event.isShiftClick() ? 10 : 1;
                        if (event.isLeftClick()) {
                            if (!weightAllowed(before + step)) {
                                return;
                            }
                            group.setWeight(before + step);
                        } else if (event.isRightClick()) {
                            group.setWeight(before - step);
                        }
                        // The after value is read back from the group, so the audit shows whatever
                        // setWeight actually stored.
                        core.audit().recordWeightChange(viewer, group, before, group.weight());
                        core.sync().publishGroup(group.name());
                        refresh();
                    }));
        } else {
            // The head at slot 10 has no click handler. Its lore lists the UUID, the primary
            // group, and the inherited groups for the user's current situation, joined with ", "
            // and shortened by fit.
            UserImpl user = (UserImpl) holder;
            set(10, Icon.head(core.plugin().getServer().getOfflinePlayer(user.uniqueId()))
                    .name(core.lang().get(viewer, "gui.holder.user.name", "user", user.username()))
                    .lore(core.lang().getList(viewer, "gui.holder.user.lore",
                            "uuid", user.uniqueId().toString(),
                            "primary", user.primaryGroup(),
                            "groups", fit(String.join(", ",
                                    user.inheritedGroups(core.holders().situationOf(user)))))).build());
            set(11, icon("holder.primary-group").name(core.lang().get(viewer, "gui.holder.primary.name",
                            "group", user.primaryGroup()))
                    .lore(core.lang().getList(viewer, "gui.holder.primary.lore")).build(),
                    event -> requireUnlocked(locked, () -> new GroupPickerMenu(core, viewer, choice -> {
                        // The chosen group is added as a parent with an empty context set before
                        // it becomes the primary group. The change is then published and this menu
                        // reopened.
                        user.addParent(choice, ContextSet.empty(), 0L);
                        user.setPrimaryGroup(choice);
                        NodeChanges.publish(core, user);
                        open();
                    }).subject(user).parent(this).open()));
        }

        set(12, icon("holder.prefix").name(core.lang().get(viewer, "gui.holder.prefix.name"))
                .lore(core.lang().getList(viewer, "gui.holder.prefix.lore",
                        "value", Text.parse(holder.ownPrefix()))).build(),
                event -> requireUnlocked(locked,
                        () -> new NodeListMenu(core, viewer, holder, NodeListMenu.Mode.PREFIX).parent(this).open()));
        set(13, icon("holder.suffix").name(core.lang().get(viewer, "gui.holder.suffix.name"))
                .lore(core.lang().getList(viewer, "gui.holder.suffix.lore",
                        "value", Text.parse(holder.ownSuffix()))).build(),
                event -> requireUnlocked(locked,
                        () -> new NodeListMenu(core, viewer, holder, NodeListMenu.Mode.SUFFIX).parent(this).open()));
        set(14, icon("holder.permissions").name(core.lang().get(viewer, "gui.holder.permissions.name"))
                .lore(core.lang().getList(viewer, "gui.holder.permissions.lore",
                        "count", holder.nodes(NodeType.PERMISSION).size())).build(),
                event -> requireUnlocked(locked,
                        () -> new NodeListMenu(core, viewer, holder, NodeListMenu.Mode.PERMISSION).parent(this).open()));
        set(15, icon("holder.parents").name(core.lang().get(viewer, "gui.holder.parents.name"))
                .lore(core.lang().getList(viewer, "gui.holder.parents.lore",
                        "count", holder.parents().size())).build(),
                event -> requireUnlocked(locked,
                        () -> new NodeListMenu(core, viewer, holder, NodeListMenu.Mode.PARENT).parent(this).open()));
        set(16, icon("holder.meta").name(core.lang().get(viewer, "gui.holder.meta.name"))
                .lore(core.lang().getList(viewer, "gui.holder.meta.lore",
                        "count", holder.nodes(NodeType.META).size())).build(),
                event -> requireUnlocked(locked,
                        () -> new NodeListMenu(core, viewer, holder, NodeListMenu.Mode.META).parent(this).open()));

        // Members (slot 29) can be opened even when locked. Duplicate and delete go through
        // requireUnlocked, and the delete icon is never placed for the default group.
        if (isGroup()) {
            GroupImpl group = (GroupImpl) holder;
            set(29, icon("holder.members").name(core.lang().get(viewer, "gui.holder.members.name")).build(),
                    event -> new MemberListMenu(core, viewer, group).parent(this).open());
            set(31, icon("holder.duplicate").name(core.lang().get(viewer, "gui.holder.duplicate.name")).build(),
                    event -> requireUnlocked(locked, () -> core.menus().requestInput(viewer, "gui.input.group-name",
                            group.name() + "-copy", text -> {
                                duplicateGroup(core, viewer, group, text);
                                open();
                            })));
            if (!group.isDefault()) {
                set(33, icon("holder.delete").name(core.lang().get(viewer, "gui.holder.delete.name"))
                        .lore(core.lang().getList(viewer, "gui.holder.delete.lore")).build(),
                        event -> requireUnlocked(locked, () -> new ConfirmMenu(core, viewer,
                                core.lang().get(viewer, "gui.confirm.delete-group", "group", group.name()), () -> {
                                    // After a confirmed delete, the group is removed and an audit
                                    // entry is written with the detail text in the default
                                    // language. Everything is published, and a new GroupListMenu
                                    // with no parent is opened. Cancelling reopens this menu.
                                    core.holders().deleteGroup(group.name());
                                    core.audit().record(viewer, AuditService.TARGET_GROUP, group.name(),
                                            "deletegroup",
                                            core.lang().plainDefault("audit.detail.group-deleted-gui"), null);
                                    core.sync().publishAll();
                                    new GroupListMenu(core, viewer).open();
                                }, this::open).open()));
            }
        } else {
            UserImpl user = (UserImpl) holder;
            // Runs on every build of a user's menu, refreshes included, so each redraw records the
            // user as recent again.
            core.menus().recordRecent(user.uniqueId());
            set(28, icon("holder.tracks").name(core.lang().get(viewer, "gui.holder.tracks.name"))
                    .lore(core.lang().getList(viewer, "gui.holder.tracks.lore")).build(),
                    event -> new TrackListMenu(core, viewer, user).parent(this).open());
            set(30, icon("holder.resolved").name(core.lang().get(viewer, "gui.holder.resolved.name"))
                    .lore(core.lang().getList(viewer, "gui.holder.resolved.lore")).build(),
                    event -> new ResolvedMenu(core, viewer, user).parent(this).open());
            set(32, icon("holder.clone-from").name(core.lang().get(viewer, "gui.holder.clone-from.name"))
                    .lore(core.lang().getList(viewer, "gui.holder.clone-from.lore")).build(),
                    event -> requireUnlocked(locked, () -> new UserListMenu(core, viewer, source -> {
                        // Each raw node of the source user is checked with canGrant. Refused nodes
                        // are counted and skipped, and granted ones count as copied only when
                        // setNode returns true. Example: five nodes, two refused, one of the other
                        // three returning false → refused 2, copied 2.
                        int copied = 0;
                        int refused = 0;
                        for (Node node : source.rawNodes()) {
                            if (!Guards.canGrant(core, viewer, node)) {
                                refused++;
                                continue;
                            }
                            if (user.setNode(node)) {
                                copied++;
                            }
                        }
                        if (refused > 0) {
                            core.lang().prefixed(viewer, "user.clone-refused", "count", refused);
                        }
                        NodeChanges.publish(core, user);
                        core.lang().prefixed(viewer, "user.cloned", "from", source.username(), "to", user.username());
                        core.lang().prefixed(viewer, "user.cloned-count", "count", copied);
                        open();
                    }).parent(this).open()));
            set(34, icon("holder.clear").name(core.lang().get(viewer, "gui.holder.clear.name"))
                    .lore(core.lang().getList(viewer, "gui.holder.clear.lore")).build(),
                    event -> requireUnlocked(locked, () -> new ConfirmMenu(core, viewer,
                            core.lang().get(viewer, "gui.confirm.clear-user",
                                    "user", user.username(), "count", user.nodes().size()), () -> {
                                        // The user's nodes are cleared, and then the configured
                                        // default group is added back as a parent and as the
                                        // primary group before publishing.
                                        user.clearNodes();
                                        user.addParent(core.config().defaultGroup, ContextSet.empty(), 0L);
                                        user.setPrimaryGroup(core.config().defaultGroup);
                                        NodeChanges.publish(core, user);
                                        open();
                                    }, this::open).open()));
        }

        // Locked editors see a warning icon in slot 4 in addition to the message each blocked
        // click sends.
        if (locked) {
            set(4, icon("common.locked").name(core.lang().get(viewer, "gui.holder.locked.name"))
                    .lore(core.lang().getList(viewer, "gui.holder.locked.lore")).build());
        }

        addBackButton(45);
        addCloseButton(53);
    }

    /**
     * Runs the action only when not locked. Otherwise it sends error.weight-protection to the
     * viewer and does nothing else.
     */
    private void requireUnlocked(boolean locked, Runnable action) {
        if (locked) {
            core.lang().prefixed(viewer, "error.weight-protection");
            return;
        }
        action.run();
    }

    /**
     * Returns true when Guards.canSetWeight allows the value. Otherwise it tells the viewer the
     * requested weight and their own weight, then returns false.
     */
    private boolean weightAllowed(int weight) {
        if (Guards.canSetWeight(core, viewer, weight)) {
            return true;
        }
        core.lang().prefixed(viewer, "error.weight-above-own", "value", weight,
                "own", Guards.weightOf(core, viewer));
        return false;
    }

    /**
     * The name is trimmed and lower-cased with Locale.ROOT, so " Admin " becomes "admin". Blank
     * input returns without a message. An invalid name reports the raw text, and a null from
     * copyGroup reports a failure. Only a successful copy publishes everything.
     */
    static void duplicateGroup(ShadowPerms core,
                               Player viewer,
                               GroupImpl source, String text) {
        String name = text.trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) {
            return;
        }
        if (!Guards.validName(name)) {
            core.lang().prefixed(viewer, "error.bad-name", "value", text);
            return;
        }
        GroupImpl copy = core.holders().copyGroup(source.name(), name);
        if (copy == null) {
            core.lang().prefixed(viewer, "group.clone-failed", "to", name);
            return;
        }
        core.sync().publishAll();
        core.lang().prefixed(viewer, "group.cloned", "from", source.name(), "to", copy.name());
    }
}
