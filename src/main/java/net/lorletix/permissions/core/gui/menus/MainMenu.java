/*
 * Five-row entry screen with seven shortcut icons, each showing a count in its lore. Clicking one
 * opens a sub-menu with this menu as parent. The counts come from groups, online players, tracks,
 * catalog size, server operators and loaded users, while audit always shows 0.
 */
package net.lorletix.permissions.core.gui.menus;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Icon;
import net.lorletix.permissions.core.gui.Menu;

import org.bukkit.entity.Player;

/** The entry screen: shortcuts to the major areas. */
public final class MainMenu extends Menu {

    public MainMenu(ShadowPerms core, Player viewer) {
        super(core, viewer);
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.main.title");
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        set(10, entry("groups", core.holders().groups().size()).build(),
                event -> new GroupListMenu(core, viewer).parent(this).open());
        set(12, entry("users", core.plugin().getServer().getOnlinePlayers().size()).build(),
                event -> new UserListMenu(core, viewer).parent(this).open());
        set(14, entry("tracks", core.holders().tracks().size()).build(),
                event -> new TrackListMenu(core, viewer).parent(this).open());
        set(16, entry("catalog", core.catalog().size()).build(),
                event -> new CatalogMenu(core, viewer, null).parent(this).open());

        set(29, entry("operators", core.plugin().getServer().getOperators().size()).build(), event -> {
            // The operators screen opens only when OperatorsMenu.mayOpen passes; otherwise the
            // click does nothing here.
            if (!OperatorsMenu.mayOpen(core, viewer)) {
                return;
            }
            new OperatorsMenu(core, viewer).parent(this).open();
        });
        set(31, entry("status", core.holders().loadedUsers().size()).build(),
                event -> new StatusMenu(core, viewer).parent(this).open());
        set(33, entry("audit", 0).build(),
                event -> new AuditMenu(core, viewer, 0).parent(this).open());

        addCloseButton(40);
    }

    /**
     * Builds the icon and text keys from one key. "groups" gives the icon main.groups,
     * gui.main.groups.name and gui.main.groups.lore, and the count is passed as the count
     * placeholder.
     */
    private Icon entry(String key, int count) {
        return icon("main." + key)
                .name(core.lang().get(viewer, "gui.main." + key + ".name"))
                .lore(core.lang().getList(viewer, "gui.main." + key + ".lore", "count", count));
    }
}
