/*
 * Shows the audit log as pages of up to 45 entries in a six-row inventory, with the bottom row for
 * navigation. Each build with loading set draws a placeholder and calls load(), which fetches one
 * page asynchronously. The result is applied back on the viewer's task, which clears loading and
 * refreshes, so the next build draws the rows. Clicking an undoable entry checks the undo
 * permission and asks for confirmation. undo() then applies the undo, refreshes holder data,
 * injection and sync, and opens a fresh menu on the same page.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.storage.StorageService;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Guards;

import org.bukkit.entity.Player;

/** Registro de auditoría: paginado, con deshacer inline. */
public final class AuditMenu extends Menu {

    /**
     * Forty-five slots fill the top five rows (slots 0-44), which leaves slots 45-53 for the back,
     * page and close buttons.
     */
    private static final int PAGE_SIZE = 45;

    private final List<StorageService.AuditRow> rows = new ArrayList<>();
    private int page;
    /**
     * Starts as true, so the very first build() triggers a fetch. The page buttons set it again
     * before they refresh.
     */
    private boolean loading = true;

    public AuditMenu(ShadowPerms core, Player viewer, int page) {
        super(core, viewer);
        this.page = page;
    }

    @Override
    protected Component title() {
        // The page is stored 0-based, so page 0 shows as 1 in the title.
        return core.lang().get(viewer, "gui.audit.title", "page", page + 1);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        if (loading) {
            set(22, icon("common.loading").name(core.lang().get(viewer, "gui.audit.loading")).build());
            // This runs on every build made while loading is set. The rows only show up after
            // load()'s callback clears the flag and refreshes.
            load();
        } else if (rows.isEmpty()) {
            set(22, icon("common.empty").name(core.lang().get(viewer, "gui.audit.empty")).build());
        } else {
            for (int i = 0; i < rows.size() && i < PAGE_SIZE; i++) {
                StorageService.AuditRow row = rows.get(i);
                // An entry counts as undoable only when its undo data is present and not blank.
                // This one flag picks the icon, the lore and what a click does.
                boolean undoable = row.undoData() != null && !row.undoData().isBlank();
                set(i, icon(undoable ? "audit.undoable" : "audit.final")
                        .name(core.lang().get(viewer, "gui.audit.entry.name",
                                "action", row.action(), "target", Text.truncate(row.target(), 24)))
                        .lore(core.lang().getList(viewer, undoable ? "gui.audit.entry.lore" : "gui.audit.entry.lore-final",
                                "actor", row.actorName(), "detail", fit(row.detail()),
                                "when", core.lang().formatDuration(viewer,
                                        System.currentTimeMillis() - row.timestamp())))
                        .build(), event -> {
                    // Entries that cannot be undone only send a message when clicked; nothing is
                    // changed.
                    if (!undoable) {
                        core.lang().prefixed(viewer, "audit.not-undoable");
                        return;
                    }
                    // The undo permission is checked when the entry is clicked, not when the menu
                    // is drawn, so every viewer still sees every entry.
                    if (!Guards.hasCommand(viewer, "shadowperms.command.undo")) {
                        core.lang().prefixed(viewer, "general.no-permission",
                                "node", "shadowperms.command.undo");
                        return;
                    }
                    core.prompts().ask(viewer,
                            core.lang().get(viewer, "gui.confirm.undo",
                                    "action", row.action(), "target", row.target()),
                            () -> undo(row),
                            () -> core.lang().prefixed(viewer, "prompt.cancelled"));
                    // The menu is closed once the confirmation has been requested. undo() runs
                    // only from the confirm callback.
                    viewer.closeInventory();
                });
            }
        }
        addBackButton(45);
        if (page > 0) {
            set(46, icon("common.page-previous")
                    .name(core.lang().get(viewer, "gui.common.previous-page")).build(), event -> {
                // Setting loading makes the rebuild fetch the new page. Until that fetch finishes,
                // the old rows stay in memory but are not drawn.
                page--;
                loading = true;
                refresh();
            });
        }
        // Next is offered only when the page is full. If there are exactly 45 entries in total,
        // the next page comes back empty.
        if (rows.size() == PAGE_SIZE) {
            set(52, icon("common.page-next")
                    .name(core.lang().get(viewer, "gui.common.next-page")).build(), event -> {
                page++;
                loading = true;
                refresh();
            });
        }
        addCloseButton(53);
    }

    /**
     * The offset is page times 45, so page 2 asks for entries 90 to 134. The page requested is
     * captured so that a reply can be compared with the page the viewer is on when it arrives.
     */
    private void load() {
        int requested = page;
        core.audit().list(PAGE_SIZE, page * PAGE_SIZE)
                .thenAccept(found -> core.tasks().player(viewer, () -> {
                    // A load for a page the viewer has since left is dropped; the newer one fills
                    // the rows.
                    if (requested != page) return;
                    rows.clear();
                    // A null result is treated as an empty page.
                    if (found != null) rows.addAll(found);
                    loading = false;
                    refresh();
                }));
    }

    /**
     * A null report shows as 0 undone and 1 skipped. Holder caches, injected permissions and sync
     * are all refreshed before a new menu on the same page is opened, keeping the same parent. The
     * new menu starts with loading set, so it fetches the page again.
     */
    private void undo(StorageService.AuditRow row) {
        core.audit().undoEntry(viewer, row).thenAccept(report -> core.tasks().player(viewer, () -> {
            core.lang().prefixed(viewer, "audit.undone",
                    "count", report == null ? 0 : report.undone(),
                    "skipped", report == null ? 1 : report.skipped());
            core.holders().invalidateAll();
            core.injector().installAll();
            core.sync().publishAll();
            loading = true;
            new AuditMenu(core, viewer, page).parent(parent()).open();
        }));
    }
}
