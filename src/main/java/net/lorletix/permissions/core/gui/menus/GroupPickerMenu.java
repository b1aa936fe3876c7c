package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Guards;

import org.bukkit.entity.Player;

/**
 * Picks a group. Every group is listed; groups the viewer may not assign are shown locked and
 * picking one is refused with a "weight protection" message. Groups the subject already
 * inherits are highlighted. The chosen group is handed to a callback that decides what to do
 * with it.
 */
public final class GroupPickerMenu extends Menu {

    private static final int PAGE_SIZE = 45;

    private final Consumer<String> onPick;
    private HolderImpl subject;
    private int page;

    public GroupPickerMenu(ShadowPerms core, Player viewer, Consumer<String> onPick) {
        super(core, viewer);
        this.onPick = onPick;
    }

    /** The user/group whose memberships to highlight; may be {@code null}. */
    public GroupPickerMenu subject(HolderImpl subject) {
        this.subject = subject;
        return this;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.group-picker.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        // Listed in whatever order holders().groups() returns; unlike GroupListMenu there is no
        // sort or filter.
        List<GroupImpl> groups = new ArrayList<>(core.holders().groups());
        int pages = Math.max(1, (groups.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamped so a page beyond the end after groups are removed falls back to the last page.
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;

        for (int i = 0; i < PAGE_SIZE && from + i < groups.size(); i++) {
            GroupImpl group = groups.get(from + i);
            // The check runs once per build, so a permission change takes effect at the next
            // rebuild.
            boolean allowed = Guards.canAssign(core, viewer, group);
            boolean already = has(group);
            // Locked groups are still shown so the list mirrors the full group set, but their
            // lore explains why they can't be picked.
            set(i, icon(!allowed ? "common.locked" : already ? "groups.entry-owned" : "groups.entry")
                    .name(core.lang().get(viewer,
                            already ? "gui.group-picker.entry.name-owned"
                                    : "gui.group-picker.entry.name",
                            "group", group.name(), "display",
                            Text.parse(group.displayName())))
                    .lore(core.lang().getList(viewer,
                            !allowed ? "gui.group-picker.entry.lore-locked"
                                    : already ? "gui.group-picker.entry.lore-owned"
                                    : "gui.group-picker.entry.lore", "weight", group.weight()))
                    .glow(already)
                    .build(), event -> {
                // Locked entries stay clickable only to explain the refusal; the callback is never
                // reached for them.
                if (!allowed) {
                    core.lang().prefixed(viewer, "error.weight-protection");
                    return;
                }
                // Selection only; the callback decides what to do with it.
                onPick.accept(group.name());
            });
        }
        addBackButton(45);
        if (page > 0) {
            set(46, icon("common.page-previous")
                    .name(core.lang().get(viewer, "gui.common.previous-page")).build(),
                    event -> { page--; open(); });
        }
        if (page < pages - 1) {
            set(52, icon("common.page-next")
                    .name(core.lang().get(viewer, "gui.common.next-page")).build(),
                    event -> { page++; open(); });
        }
        addCloseButton(53);
    }

    private boolean has(GroupImpl group) {
        // Without a subject nothing is highlighted; the name is lowercased to match stored parent
        // names.
        return subject != null && subject.parents().contains(group.name().toLowerCase(Locale.ROOT));
    }
}
