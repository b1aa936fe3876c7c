/*
 * Shows a paged, searchable list of players that lets the viewer grant or revoke op, with one tab
 * for current operators and one for non-operators. Each build picks the list for the current tab,
 * clamps the page, fills slots 0–35, then draws the mode, tab, search, add and paging controls.
 * The Players tab combines online players with a one-time storage read kept in the known list.
 * Every grant or revoke goes through setOperator, which re-checks the viewer's permission, sets
 * the op flag and, in managed mode, changes group membership. It also records an audit entry and
 * refreshes the player's injected permissions.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.core.audit.AuditService;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.gui.Icon;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Guards;
import net.lorletix.permissions.core.util.NodeChanges;
import net.lorletix.permissions.core.util.Uuids;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The operators screen. Two tabs:
 * <ul>
 *   <li>Operators — everyone with op status, online or not; a click revokes op.</li>
 *   <li>Players — known players who are not operators; a click grants op.</li>
 * </ul>
 *
 * <p>"Known" means online players plus the users found in storage. Anyone else can
 * still be opped by name through the add button.
 *
 * <p>Granting or revoking always sets the vanilla op flag; in {@code managed}
 * op-mode it also moves the player into or out of the configured group.
 */
public final class OperatorsMenu extends Menu {

    /**
     * Entries fill the first four rows, slots 0–35, of the six-row menu, leaving the bottom rows
     * for controls.
     */
    private static final int PAGE_SIZE = 36;

    private enum Tab { OPERATORS, PLAYERS }

    /**
     * The tab, page and search text live on the menu instance, so a redraw of this same object
     * keeps them.
     */
    private Tab tab = Tab.OPERATORS;
    /**
     * Zero-based; build clamps it to the pages that exist, and the title adds one.
     */
    private int page;
    /**
     * Always stored lowercased, so matches can compare it with a lowercased name.
     */
    private String search = "";

    /** Players found in storage, loaded once to list offline names. */
    private final List<KnownPlayer> known = new ArrayList<>();
    /**
     * Set while the storage read is running, so a redraw during the read does not start a second
     * one.
     */
    private boolean loadingKnown;

    public OperatorsMenu(ShadowPerms core, Player viewer) { super(core, viewer); }

    /**
     * Sends the no-permission message itself and returns false. setOperator calls it again, so a
     * click handled after the viewer lost the command is refused.
     */
    static boolean mayOpen(ShadowPerms core, Player viewer) {
        if (Guards.hasCommand(viewer, "shadowperms.command.ops")) return true;
        core.lang().prefixed(viewer, "general.no-permission", "node", "shadowperms.command.ops");
        return false;
    }

    @Override
    protected Component title() {
        String key = tab == Tab.OPERATORS ? "gui.ops.title" : "gui.ops.title-players";
        return core.lang().get(viewer, key, "page", page + 1);
    }

    @Override
    protected int rows() { return 6; }

    @Override
    protected void build() {
        List<KnownPlayer> entries = tab == Tab.OPERATORS ? operators() : nonOperators();
        // Ceiling division with at least one page: 37 entries give (37 + 35) / 36 = 2 pages, and 0
        // entries still give 1 page.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Pulls a stale page back into range, for example after a search shrinks the list, so that
        // from never passes the end.
        page = Math.max(0, Math.min(page, pages - 1));

        int from = page * PAGE_SIZE;
        // The placeholder uses slot 22 inside the entry area; this causes no conflict because no
        // entry icons are drawn when the list is empty.
        if (entries.isEmpty()) {
            set(22, icon("common.empty")
                    .name(core.lang().get(viewer, tab == Tab.OPERATORS ? "gui.ops.none" : "gui.ops.none-players")).build());
        }
        for (int i = 0; i < PAGE_SIZE && from + i < entries.size(); i++) {
            KnownPlayer entry = entries.get(from + i);
            set(i, entryIcon(entry), event -> {
                // Shift-click is tested first, so a shift-click always opens the editor and never
                // prompts to op or deop.
                if (event.isShiftClick()) {
                    openEditor(entry);
                } else if (entry.operator()) {
                    askDeop(entry);
                } else {
                    askOp(entry);
                }
            });
        }

        // The configured op mode, which decides what granting op changes.
        Config.OpMode mode = core.config().opMode;
        set(37, icon(mode == Config.OpMode.IGNORE ? "ops.mode-safe" : "ops.mode-risky")
                .name(core.lang().get(viewer, "gui.ops.mode.name", "mode", mode.name()))
                .lore(core.lang().getList(viewer, "gui.ops.mode.lore-" + mode.name().toLowerCase(Locale.ROOT),
                        "group", core.config().opManagedGroup))
                .build());

        set(39, icon(tab == Tab.OPERATORS ? "ops.tab-operators" : "ops.tab-players")
                .name(core.lang().get(viewer, tab == Tab.OPERATORS ? "gui.ops.tab-operators" : "gui.ops.tab-players"))
                .lore(core.lang().getList(viewer, "gui.ops.tab-lore"))
                .glow(true).build(), event -> {
            // Flipping the tab resets to page 0 because page counts differ between the two lists.
            tab = tab == Tab.OPERATORS ? Tab.PLAYERS : Tab.OPERATORS;
            page = 0;
            open();
        });

        // The typed text is lowercased once here and the page reset, since the filtered list may
        // be shorter.
        addSearchButton(41, search, text -> { search = text.toLowerCase(Locale.ROOT); page = 0; open(); });

        set(43, icon("common.create").name(core.lang().get(viewer, "gui.ops.add.name"))
                .lore(core.lang().getList(viewer, "gui.ops.add.lore")).build(),
                event -> core.menus().requestInput(viewer, "gui.input.user-name", "", this::addByName));

        addBackButton(45);
        if (page > 0) {
            set(46, icon("common.page-previous").name(core.lang().get(viewer, "gui.common.previous-page")).build(),
                    event -> { page--; refresh(); });
        }
        if (page < pages - 1) {
            set(52, icon("common.page-next").name(core.lang().get(viewer, "gui.common.next-page")).build(),
                    event -> { page++; refresh(); });
        }
        addCloseButton(53);

        // Runs on every build but returns at once after the first successful load or while a load
        // is running.
        loadKnownOnce();
    }

    // -----------------------------------------------------------------------
    //  Population
    // -----------------------------------------------------------------------

    /** Server ops, online and offline — read from the server's own op list. */
    private List<KnownPlayer> operators() {
        List<KnownPlayer> out = new ArrayList<>();
        // Reads the server's op list instead of storage, so operators who never joined storage
        // still appear.
        for (OfflinePlayer operator : core.plugin().getServer().getOperators()) {
            KnownPlayer entry = describe(operator.getUniqueId(), operator.getName(), true);
            if (matches(entry)) out.add(entry);
        }
        out.sort(Comparator.comparing(KnownPlayer::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Non-operators we know about: online players plus anyone loaded from storage,
     * online players first.
     */
    private List<KnownPlayer> nonOperators() {
        // Tracks UUIDs already listed so that a stored player who is also online appears only
        // once, as the online entry.
        Set<UUID> seen = new LinkedHashSet<>();
        List<KnownPlayer> out = new ArrayList<>();
        for (Player online : core.plugin().getServer().getOnlinePlayers()) {
            // Online operators are skipped here; stored entries are skipped through the operator
            // value captured when storage was read.
            if (!online.isOp() && seen.add(online.getUniqueId())) {
                KnownPlayer entry = describe(online.getUniqueId(), online.getName(), false);
                if (matches(entry)) out.add(entry);
            }
        }
        for (KnownPlayer candidate : known) {
            if (candidate.operator() || !seen.add(candidate.uuid())) continue;
            if (matches(candidate)) out.add(candidate);
        }
        // Booleans sort false before true, so reversing puts online players first; within each
        // group names sort case-insensitively.
        out.sort(Comparator.comparing(KnownPlayer::online).reversed()
                .thenComparing(KnownPlayer::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    private boolean matches(KnownPlayer entry) {
        return search.isEmpty() || entry.name().toLowerCase(Locale.ROOT).contains(search);
    }

    /**
     * Builds a display row. The group shows the unknown label unless the user is loaded in memory,
     * and knownToUs follows the same test.
     */
    private KnownPlayer describe(UUID uuid, String name, boolean operator) {
        UserImpl user = core.holders().user(uuid);
        boolean online = core.plugin().getServer().getPlayer(uuid) != null;
        String group = user == null
                ? core.lang().raw(viewer, "gui.common.unknown")
                : core.api().primaryGroup(uuid);
        // A player with no recorded name is shown by the first eight characters of the UUID
        // string, the first group before the dash.
        return new KnownPlayer(uuid, name == null ? uuid.toString().substring(0, 8) : name,
                operator, online, group, user != null);
    }

    /** Pull everyone in storage once, through the storage executor, to populate the player tab. */
    private void loadKnownOnce() {
        if (loadingKnown || !known.isEmpty() || !core.storage().isConnected()) return;
        loadingKnown = true;
        // The storage read runs through storage.supply. The result is handed back to the viewer's
        // thread through tasks().player before the menu's fields are changed.
        core.storage().<List<KnownPlayer>>supply(() -> {
            List<KnownPlayer> found = new ArrayList<>();
            for (UUID uuid : core.storage().allUserIds()) {
                OfflinePlayer offline = core.plugin().getServer().getOfflinePlayer(uuid);
                // Stored entries never have a group looked up and are always marked known to us,
                // since they came from storage.
                found.add(new KnownPlayer(uuid,
                        offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName(),
                        offline.isOp(),
                        offline.isOnline(),
                        core.lang().raw(viewer, "gui.common.unknown"),
                        true));
                if (found.size() >= 500) break; // capped at 500 entries
            }
            return found;
        }).thenAccept(found -> core.tasks().player(viewer, () -> {
            loadingKnown = false;
            // A null result leaves the list empty, so the next build tries the load again.
            if (found == null) return;
            known.clear();
            known.addAll(found);
            // Redraws only if the viewer is on the Players tab, the only tab that uses this list,
            // and storage gave someone; an empty list would redraw the same screen and read again.
            if (tab == Tab.PLAYERS && !found.isEmpty()) refresh();
        }));
    }

    private ItemStack entryIcon(KnownPlayer entry) {
        OfflinePlayer offline = core.plugin().getServer().getOfflinePlayer(entry.uuid());
        return Icon.head(offline)
                .name(core.lang().get(viewer, "gui.ops.entry.name", "user", entry.name()))
                .lore(core.lang().getList(viewer,
                        entry.operator() ? "gui.ops.entry.lore-op" : "gui.ops.entry.lore-player",
                        "uuid", entry.uuid().toString(),
                        "group", entry.group(),
                        "online", core.lang().raw(viewer, entry.online() ? "common.yes" : "common.no"),
                        "known", core.lang().raw(viewer, entry.knownToUs() ? "gui.ops.seen" : "gui.ops.never-seen")))
                .glow(entry.operator())
                .build();
    }

    // -----------------------------------------------------------------------
    //  Actions
    // -----------------------------------------------------------------------

    private void askOp(KnownPlayer entry) {
        new ConfirmMenu(core, viewer,
                core.lang().get(viewer, "gui.confirm.op", "user", entry.name()),
                () -> { setOperator(entry.uuid(), entry.name(), true); open(); },
                this::open).open();
    }

    private void askDeop(KnownPlayer entry) {
        new ConfirmMenu(core, viewer,
                core.lang().get(viewer, "gui.confirm.deop", "user", entry.name()),
                () -> { setOperator(entry.uuid(), entry.name(), false); open(); },
                this::open).open();
    }

    /**
     * Grant or revoke op. The vanilla op flag is always set; in {@code managed}
     * op-mode the player is also moved into or out of the managed group.
     */
    private void setOperator(UUID uuid, String name, boolean operator) {
        // The permission is checked again at the moment of the action, not only when the menu
        // opened.
        if (!mayOpen(core, viewer)) return;

        OfflinePlayer offline = core.plugin().getServer().getOfflinePlayer(uuid);
        Player target = offline.getPlayer();
        // An online player's flag is set on that player's thread; an offline player's flag is set
        // directly on the offline handle.
        if (target != null) {
            core.tasks().onPlayerThread(target, () -> target.setOp(operator));
        } else {
            offline.setOp(operator);
        }

        if (core.config().opMode == Config.OpMode.MANAGED) {
            UserImpl user = core.holders().user(uuid);
            // A user not in memory is loaded first, and the group change runs later on the
            // viewer's thread. The audit entry, refresh and message below do not wait for it.
            if (user == null) {
                core.holders().loadUser(uuid, name).thenAccept(loaded ->
                        core.tasks().player(viewer, () -> applyManagedGroup(loaded, operator)));
            } else {
                applyManagedGroup(user, operator);
            }
        }

        core.audit().record(viewer, AuditService.TARGET_USER, uuid.toString(), operator ? "op" : "deop",
                core.lang().plainDefault(operator ? "audit.detail.op-granted" : "audit.detail.op-revoked",
                        "user", Text.literal(name)), null);
        core.injector().refresh(uuid);
        core.lang().prefixed(viewer, operator ? "ops.granted" : "ops.revoked", "user", name);
    }

    private void applyManagedGroup(UserImpl user, boolean operator) {
        // Guards against a load that produced no user.
        if (user == null) return;
        String group = core.config().opManagedGroup;
        if (operator) {
            user.addParent(group, ContextSet.empty(), 0L);
        } else {
            user.clearParentEverywhere(group);
        }
        // Publishes the user's node changes after the parent edit.
        NodeChanges.publish(core, user);
    }

    private void openEditor(KnownPlayer entry) {
        UserImpl user = core.holders().user(entry.uuid());
        if (user != null) {
            new HolderEditMenu(core, viewer, user).parent(this).open();
            return;
        }
        // An unloaded user is loaded, and the editor opens on the viewer's thread once the load
        // completes; the editor gets this menu as parent.
        core.holders().loadUser(entry.uuid(), entry.name()).thenAccept(loaded ->
                core.tasks().player(viewer, () ->
                        new HolderEditMenu(core, viewer, loaded).parent(this).open()));
    }

    /** Resolve a typed name to op it, online or offline. */
    private void addByName(String name) {
        // An empty input just redraws the menu.
        if (name.isEmpty()) { open(); return; }

        // Lookups go from cheapest to slowest: an exact online name, then a user already in
        // memory, and only then a storage read.
        Player online = core.plugin().getServer().getPlayerExact(name);
        if (online != null) {
            setOperator(online.getUniqueId(), online.getName(), true);
            open();
            return;
        }
        UserImpl cached = core.holders().userByName(name);
        if (cached != null) {
            setOperator(cached.uniqueId(), cached.username(), true);
            open();
            return;
        }
        core.lang().prefixed(viewer, "gui.users.searching", "user", name);
        // The storage step tries the stored username first. If the proxy is not in online mode, it
        // derives an offline UUID when the text looks like a username. Otherwise it asks the
        // server only if mojangLookup is enabled. Any other path returns null.
        core.storage().<UUID>supply(() -> {
            Optional<UUID> found = core.storage().findUuidByUsername(name);
            if (found.isPresent()) return found.get();
            if (!core.plugin().getServer().getServerConfig().isProxyOnlineMode()) {
                return Uuids.looksLikeUsername(name) ? Uuids.offlineUuid(name) : null;
            }
            if (core.config().mojangLookup) {
                return core.plugin().getServer().getOfflinePlayer(name).getUniqueId();
            }
            return null;
        }).thenAccept(uuid -> core.tasks().player(viewer, () -> {
            // A null UUID reports that the name could not be resolved and redraws without changing
            // anything.
            if (uuid == null) {
                core.lang().prefixed(viewer, "ops.cannot-resolve", "user", name);
                open();
                return;
            }
            setOperator(uuid, name, true);
            open();
        }));
    }

    /**
     * Snapshot of one row; operator and online are captured when the row is built and are not
     * updated afterwards.
     */
    private record KnownPlayer(UUID uuid, String name, boolean operator, boolean online,
                               String group, boolean knownToUs) {}
}
