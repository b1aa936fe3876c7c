/*
 * Shows a six-row chest menu for choosing a user. Online players fill slots 0-35 page by page, up
 * to eight recently edited users sit in slots 37-44, and the bottom row holds back, page, search
 * and close buttons. Every route to a user ends in choose(), which passes the user to the onPick
 * callback in pick mode or otherwise opens HolderEditMenu with this menu as parent. Users not in
 * the holder cache are loaded first. Results of loads and storage searches are handed back through
 * core.tasks().player before anything opens.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Icon;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Uuids;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Paginated user picker. Online players fill the top rows; recently edited
 * users sit in the row above the controls; any user can be found through name
 * search (cache -> online -> database -> offline fallback). In pick mode it
 * calls back instead of opening the editor.
 */
public final class UserListMenu extends Menu {

    /** Rows 0-3 hold the content, row 4 the recents, row 5 the controls. */
    private static final int PAGE_SIZE = 36;

    /**
     * Null selects editor mode; non-null selects pick mode and the pick title.
     */
    private final Consumer<UserImpl> onPick;
    private int page;

    public UserListMenu(ShadowPerms core, Player viewer) {
        this(core, viewer, null);
    }

    public UserListMenu(ShadowPerms core, Player viewer, Consumer<UserImpl> onPick) {
        super(core, viewer);
        this.onPick = onPick;
    }

    @Override
    protected Component title() {
        // The title shows page + 1, so the first page reads as 1.
        return core.lang().get(viewer,
                onPick == null ? "gui.users.title" : "gui.users.title-pick",
                "page", page + 1);
    }

    @Override
    protected int rows() { return 6; }

    @Override
    protected void build() {
        List<Player> online = new ArrayList<>(core.plugin().getServer().getOnlinePlayers());
        // Ceiling division over 36 slots: 37 online players give (37 + 35) / 36 = 2 pages, the
        // second showing one head in slot 0.
        int pages = Math.max(1, (online.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;

        for (int i = 0; i < PAGE_SIZE && from + i < online.size(); i++) {
            Player player = online.get(from + i);
            // An online player whose user is not cached gets '?', an empty prefix and 0 nodes in
            // the lore, and clicking the head does nothing.
            UserImpl user = core.holders().user(player.getUniqueId());
            set(i, Icon.head(player)
                    .name(core.lang().get(viewer, "gui.users.entry.name", "user", player.getName()))
                    .lore(core.lang().getList(viewer, "gui.users.entry.lore",
                            "group", user == null ? "?" : user.primaryGroup(),
                            "prefix", Text.parse(user == null ? "" : user.prefix()),
                            "nodes", user == null ? 0 : user.nodes().size()))
                    .build(), event -> {
                if (user != null) {
                    choose(user);
                }
            });
        }

        buildRecentRow();

        addBackButton(45);
        if (page > 0) {
            set(46, icon("common.page-previous").name(core.lang().get(viewer, "gui.common.previous-page")).build(),
                    event -> { page--; open(); });
        }
        set(49, icon("common.search").name(core.lang().get(viewer, "gui.users.search.name"))
                .lore(core.lang().getList(viewer, "gui.users.search.lore"))
                .build(),
                event -> core.menus().requestInput(viewer, "gui.input.user-name", "", this::lookup));
        if (page < pages - 1) {
            set(52, icon("common.page-next").name(core.lang().get(viewer, "gui.common.next-page")).build(),
                    event -> { page++; open(); });
        }
        addCloseButton(53);
    }

    /** Recently edited users, up to eight. */
    private void buildRecentRow() {
        // With no recent users the whole row, header included, stays empty.
        List<UUID> recent = core.menus().recentUsers();
        if (recent.isEmpty()) return;

        set(36, icon("common.sort").name(core.lang().get(viewer, "gui.users.recent.name"))
                .lore(core.lang().getList(viewer, "gui.users.recent.lore"))
                .build());
        for (int i = 0; i < recent.size() && i < 8; i++) {
            UUID uuid = recent.get(i);
            OfflinePlayer offline = core.plugin().getServer().getOfflinePlayer(uuid);
            UserImpl user = core.holders().user(uuid);
            // Name fallback: the server's offline-player name, then the cached username, then the
            // first eight characters of the UUID string.
            String name = offline.getName() != null ? offline.getName()
                    : (user != null ? user.username() : uuid.toString().substring(0, 8));
            set(37 + i, Icon.head(offline)
                    .name(core.lang().get(viewer, "gui.users.recent.entry", "user", name))
                    .build(),
                    event -> openOrLoad(uuid, name));
        }
    }

    private void choose(UserImpl user) {
        if (onPick != null) {
            onPick.accept(user);
        } else {
            new HolderEditMenu(core, viewer, user).parent(this).open();
        }
    }

    /** Uses the cached user, or loads it first. */
    private void openOrLoad(UUID uuid, String name) {
        // Cached users open at once; otherwise loadUser runs with the known name and choose() runs
        // for the viewer once it completes.
        UserImpl cached = core.holders().user(uuid);
        if (cached != null) {
            choose(cached);
            return;
        }
        core.holders().loadUser(uuid, name).thenAccept(user ->
                core.tasks().player(viewer, () -> choose(user)));
    }

    private void lookup(String name) {
        // An empty search just reopens the menu.
        if (name.isEmpty()) {
            open();
            return;
        }
        UserImpl cached = core.holders().userByName(name);
        if (cached != null) { choose(cached); return; }
        // An online player whose user is not cached falls through to the storage search below.
        Player online = core.plugin().getServer().getPlayerExact(name);
        if (online != null) {
            UserImpl user = core.holders().user(online.getUniqueId());
            if (user != null) { choose(user); return; }
        }

        core.lang().prefixed(viewer, "gui.users.searching", "user", name);
        // The storage lookup runs through core.storage().supply and the result is handled for the
        // viewer; a null result is treated like an empty Optional.
        core.storage().supply(() -> core.storage().findUuidByUsername(name))
                .thenAccept(found -> core.tasks().player(viewer, () -> {
                    Optional<UUID> uuid = found == null ? Optional.empty() : found;
                    // The offline fallback only applies when the proxy is not in online mode.
                    if (uuid.isEmpty()) uuid = offlineFallback(name);
                    // No UUID from storage or the fallback reports an unknown user and reopens the
                    // menu.
                    if (uuid.isEmpty()) {
                        core.lang().prefixed(viewer, "general.unknown-user", "user", name);
                        open();
                        return;
                    }
                    openOrLoad(uuid.get(), name);
                }));
    }

    private Optional<UUID> offlineFallback(String name) {
        // A UUID is derived with Uuids.offlineUuid only when the proxy is not in online mode and
        // the name passes Uuids.looksLikeUsername; any other case yields empty.
        if (!core.plugin().getServer().getServerConfig().isProxyOnlineMode()
                && Uuids.looksLikeUsername(name)) {
            return Optional.of(Uuids.offlineUuid(name));
        }
        return Optional.empty();
    }
}
