/*
 * Lists a group's members as player heads, 45 per page, in a six-row menu. The first build shows a
 * loading icon and calls load, which asks the API for the members asynchronously. The result is
 * handed back through core.tasks().player, which fills the list, clears the loading flag and
 * refreshes. Later builds page through the list. Clicking a head opens a HolderEditMenu for that
 * user, loading the user first when none was cached at build time.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Icon;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.UserImpl;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Members of a group, as a paged list. */
public final class MemberListMenu extends Menu {
    private static final int PAGE_SIZE = 45;
    private final GroupImpl group;
    private final List<UUID> members = new ArrayList<>();
    /**
     * Starts true and is only cleared in the load callback, so load runs from build until the
     * member list arrives.
     */
    private boolean loading = true;
    private int page;

    public MemberListMenu(ShadowPerms core, Player viewer, GroupImpl group) {
        super(core, viewer);
        this.group = group;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.members.title", "group", group.name(), "page", page + 1);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        if (loading) {
            set(22, icon("common.loading").name(core.lang().get(viewer, "gui.members.loading")).build());
            load();
        } else {
            // Rounds the page count up with a minimum of 1, then clamps page into range. Example:
            // 100 members → (100+44)/45 = 3 pages. Page 2 starts at index 90 and fills slots 0–9.
            // An empty list gives one page.
            int pages = Math.max(1, (members.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            page = Math.max(0, Math.min(page, pages - 1));
            int from = page * PAGE_SIZE;
            if (members.isEmpty()) {
                set(22, icon("common.empty").name(core.lang().get(viewer, "gui.members.empty")).build());
            }
            for (int i = 0; i < PAGE_SIZE && from + i < members.size(); i++) {
                UUID uuid = members.get(from + i);
                OfflinePlayer offline = core.plugin().getServer().getOfflinePlayer(uuid);
                // Looked up from the cache while building and may be null; the click handler uses
                // this captured value, not a fresh lookup.
                UserImpl user = core.holders().user(uuid);
                set(i, Icon.head(offline)
                                .name(core.lang().get(viewer, "gui.members.entry.name",
                                        "user", offline.getName() == null
                                                ? uuid.toString().substring(0, 8) : offline.getName()))
                                .lore(core.lang().getList(viewer, "gui.members.entry.lore", "uuid", uuid.toString()))
                                .build(),
                        event -> openUser(uuid, user));
            }
            if (page > 0) {
                set(46, icon("common.page-previous")
                        .name(core.lang().get(viewer, "gui.common.previous-page")).build(),
                        event -> { page--; refresh(); });
            }
            if (page < pages - 1) {
                set(52, icon("common.page-next")
                        .name(core.lang().get(viewer, "gui.common.next-page")).build(),
                        event -> { page++; refresh(); });
            }
        }
        addBackButton(45);
        addCloseButton(53);
    }

    private void load() {
        // A null result is treated as an empty member list, and the list is cleared before
        // refilling so repeated loads don't duplicate entries.
        core.api().groups().members(group.name()).thenAccept(found -> core.tasks().player(viewer, () -> {
            members.clear();
            if (found != null) {
                members.addAll(found);
            }
            loading = false;
            refresh();
        }));
    }

    /**
     * Uses the cached user when there is one. Otherwise it loads the user and opens the editor
     * back on the viewer's task once the future completes.
     */
    private void openUser(UUID uuid, UserImpl cached) {
        if (cached != null) {
            new HolderEditMenu(core, viewer, cached).parent(this).open();
            return;
        }
        core.holders().loadUser(uuid, null)
                .thenAccept(user -> core.tasks().player(viewer,
                        () -> new HolderEditMenu(core, viewer, user).parent(this).open()));
    }
}
