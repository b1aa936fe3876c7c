/*
 * Shows every group in a paged chest menu with 45 groups per page, filtered by a name substring
 * and ordered by one of three sort modes. build() reads the three mutable fields page, filter and
 * sort. The control handlers change those fields and call open() again to redraw. Clicking a group
 * opens its editor on a left click, its member list on a right click, or a duplicate prompt on a
 * shift-right click. A create button asks for a name, checks it, creates the group with its
 * defaults, records an audit entry and publishes the group through the sync service.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.audit.AuditService;
import net.lorletix.permissions.core.gui.Icon;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Guards;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Paginated, sortable, searchable list of all groups. */
public final class GroupListMenu extends Menu {

    /**
     * Fills slots 0–44, the first five rows; the sixth row, slots 45–53, holds the controls.
     */
    private static final int PAGE_SIZE = 45;

    /**
     * The sort button steps through these in declaration order and wraps from NODES back to
     * WEIGHT.
     */
    private enum Sort { WEIGHT, NAME, NODES }

    private int page;
    /**
     * Always stored lowercase; an empty filter lets every group through.
     */
    private String filter = "";
    private Sort sort = Sort.WEIGHT;

    public GroupListMenu(ShadowPerms core, Player viewer) {
        super(core, viewer);
    }

    @Override protected Component title() {
        // The page is zero-based internally and shown one-based.
        return core.lang().get(viewer, "gui.groups.title", "page", page + 1);
    }

    @Override protected int rows() { return 6; }

    @Override
    protected void build() {
        List<GroupImpl> groups = filtered();
        // Ceiling division with a floor of 1: 0 groups gives 1 page, and 46 groups gives (46 + 44)
        // / 45 = 2 pages.
        int pages = Math.max(1, (groups.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the page when the list has shrunk since the last open; for example, page index 3
        // with 2 pages becomes 1.
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && from + i < groups.size(); i++) {
            GroupImpl group = groups.get(from + i);
            set(i, groupIcon(group), event -> {
                // Shift-right is tested first because a shift-right click also counts as a right
                // click.
                if (event.isShiftClick() && event.isRightClick()) {
                    duplicate(group);
                } else if (event.isRightClick()) {
                    new MemberListMenu(core, viewer, group).parent(this).open();
                } else {
                    new HolderEditMenu(core, viewer, group).parent(this).open();
                }
            });
        }
        addBackButton(45);
        set(47, icon("common.sort")
                .name(core.lang().get(viewer, "gui.groups.sort.title", "value",
                        core.lang().raw(viewer, "gui.groups.sort.mode." + sort.name().toLowerCase(Locale.ROOT))))
                .lore(core.lang().getList(viewer, "gui.groups.sort.lore"))
                .build(), event -> {
            Sort[] values = Sort.values();
            // Modulo wraps the ordinal, so with three modes, NODES (2) goes to (2 + 1) % 3 = 0,
            // which is WEIGHT.
            sort = values[(sort.ordinal() + 1) % values.length];
            // Reset to the first page because the new order moves groups between pages.
            page = 0;
            open();
        });
        if (page > 0) {
            set(46, icon("common.page-previous")
                    .name(core.lang().get(viewer, "gui.common.previous-page")).build(),
                    event -> { page--; open(); });
        }
        addSearchButton(48, filter, value -> {
            // Lowercased to match the lowercase names that the create handler produces; the later
            // contains() check is case-sensitive.
            filter = value.toLowerCase(Locale.ROOT);
            page = 0;
            open();
        });
        set(50, icon("common.create")
                .name(core.lang().get(viewer, "gui.groups.create"))
                .lore(core.lang().getList(viewer, "gui.groups.create-lore"))
                .build(), event -> core.menus().requestInput(viewer, "gui.input.group-name", "", value -> {
                    // Trimmed and lowercased before any check, so "  Admin " becomes "admin";
                    // blank input just reopens the menu without a message.
                    String name = value.trim().toLowerCase(Locale.ROOT);
                    if (name.isEmpty()) {
                        open();
                        return;
                    }
                    if (!Guards.validName(name)) {
                        core.lang().prefixed(viewer, "error.bad-name", "value", value);
                        open();
                        return;
                    }
                    // An existing group with the same name stops creation, with a message.
                    if (core.holders().group(name) != null) {
                        core.lang().prefixed(viewer, "group.exists", "group", name);
                        open();
                        return;
                    }
                    // Created with its defaults, including the default parent for this name if any.
                    String inherits = core.holders().defaultParentFor(name);
                    // The default parent is looked up before creation; the empty string means
                    // there is none, which is tested below.
                    GroupImpl created = core.holders().createGroupWithDefaults(name);
                    core.lang().prefixed(viewer, "group.created", "group", name,
                            "weight", created.weight());
                    if (!inherits.isEmpty()) {
                        core.lang().prefixed(viewer, "group.created-inherits",
                                "group", name, "parent", inherits);
                    }
                    core.audit().record(viewer, AuditService.TARGET_GROUP, name, "creategroup",
                            core.lang().plainDefault("audit.detail.group-created-gui"), null);
                    // Publishing comes after the audit record, and the menu is reopened so the new
                    // group shows up.
                    core.sync().publishGroup(name);
                    open();
                }));
        if (page < pages - 1) {
            set(52, icon("common.page-next")
                    .name(core.lang().get(viewer, "gui.common.next-page")).build(),
                    event -> { page++; open(); });
        }
        addCloseButton(53);
    }

    private List<GroupImpl> filtered() {
        List<GroupImpl> out = new ArrayList<>();
        for (GroupImpl group : core.holders().groups()) {
            // Plain substring match against the group name, so "mod" matches both "mod" and
            // "moderator".
            if (!filter.isEmpty() && !group.name().contains(filter)) {
                continue;
            }
            out.add(group);
        }
        switch (sort) {
            // Highest weight first, with ties ordered by name; for example, weights 10, 50 and 50
            // give the two 50s in alphabetical order, then the 10.
            case WEIGHT -> out.sort(Comparator.comparingInt(GroupImpl::weight).reversed()
                    .thenComparing(GroupImpl::name));
            case NAME -> out.sort(Comparator.comparing(GroupImpl::name));
            // The explicit <GroupImpl> type argument is needed because the lambda's type can't be
            // inferred through the chained reversed() call.
            case NODES -> out.sort(Comparator.<GroupImpl>comparingInt(g -> g.nodes().size())
                    .reversed().thenComparing(GroupImpl::name));
        }
        return out;
    }

    private ItemStack groupIcon(GroupImpl group) {
        // The theme chooses the material from the name and the default flag; default groups also
        // glow.
        Icon icon = Icon.of(core.theme().groupIcon(group.name(), group.isDefault()));
        return icon
                .name(core.lang().get(viewer, "gui.groups.entry.name", "group", group.name(),
                        "display", Text.parse(group.displayName())))
                .lore(core.lang().getList(viewer, "gui.groups.entry.lore",
                        "weight", group.weight(),
                        "parents", group.parents().isEmpty()
                                ? core.lang().raw(viewer, "gui.common.none")
                                : fit(String.join(", ", group.parents())),
                        "nodes", group.nodes().size(),
                        "prefix", Text.parse(group.ownPrefix())))
                .glow(group.isDefault())
                .build();
    }

    private void duplicate(GroupImpl group) {
        // The edit check comes before the prompt, so a refused viewer gets only the
        // weight-protection message.
        if (!Guards.canEdit(core, viewer, group)) {
            core.lang().prefixed(viewer, "error.weight-protection");
            return;
        }
        // The prompt is prefilled with "<name>-copy", and the list is reopened after
        // duplicateGroup() returns.
        core.menus().requestInput(viewer, "gui.input.group-name", group.name() + "-copy", value -> {
            HolderEditMenu.duplicateGroup(core, viewer, group, value);
            open();
        });
    }
}
