/*
 * Browses the permission catalog, and when given a target holder, edits that holder's permissions
 * from the list. With no search, prefix or owner set, build() lists the owners; otherwise it lists
 * the matching nodes. For each node, status() compares the node with the target's own nodes in the
 * empty context and with its resolved CachedData. The same Status drives the label, the
 * unassigned-only filter and what a click does. Without a target, clicking a node only sends a
 * chat message that copies it to the clipboard. Every filter change resets the page to 0, and each
 * build clamps the page to the range that exists.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.core.calc.CachedData;
import net.lorletix.permissions.core.catalog.PermissionCatalog;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Guards;
import net.lorletix.permissions.core.util.NodeChanges;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Browser de nodos conocidos, con su estado contra el objetivo y edición inline. */
public final class CatalogMenu extends Menu {

    private static final int PAGE_SIZE = 45;

    /**
     * May be null, which means the catalog is only browsed: no state is shown, the filter button
     * is hidden and clicks only copy.
     */
    private final HolderImpl target;
    /**
     * For these three fields, an empty string means the filter is not in use. Searching clears
     * owner and prefix.
     */
    private String owner = "";
    private String prefix = "";
    private String search = "";
    private int page;
    private boolean unassignedOnly;

    public CatalogMenu(ShadowPerms core, Player viewer, HolderImpl target) {
        super(core, viewer);
        this.target = target;
    }

    @Override
    protected Component title() {
        // The title shows the search text first, then the prefix, then the owner, and otherwise
        // the "all" text, cut to 24 characters.
        String scope = !search.isEmpty()
                ? search
                : !prefix.isEmpty()
                ? prefix
                : !owner.isEmpty()
                ? owner
                : core.lang().raw(viewer, "gui.catalog.all");
        return core.lang().get(viewer, "gui.catalog.title",
                "scope", Text.truncate(scope, 24), "page", page + 1);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        // With no filter at all, the page lists owners; choosing one sets owner and switches to
        // the node list.
        if (search.isEmpty() && owner.isEmpty() && prefix.isEmpty()) {
            buildOwners();
        } else {
            buildNodes();
        }

        addBackButton(45);
        // A new search replaces the owner and prefix filters and starts again from page 0.
        addSearchButton(48, search, text -> {
            search = text;
            owner = "";
            prefix = "";
            page = 0;
            open();
        });
        // The unassigned filter needs a target, because it keeps only the nodes whose status() is
        // NONE.
        if (target != null) {
            set(50, icon("common.filter")
                    .name(core.lang().get(viewer, "gui.catalog.unassigned.name",
                            "value", core.lang().raw(viewer,
                                    unassignedOnly ? "gui.catalog.unassigned.on" : "gui.catalog.unassigned.off")))
                    .lore(core.lang().getList(viewer, "gui.catalog.unassigned.lore"))
                    .glow(unassignedOnly)
                    .build(), event -> {
                unassignedOnly = !unassignedOnly;
                page = 0;
                open();
            });
        }
        // The reset button appears only while some filter is active. It clears all three filters
        // and returns to the owner list.
        if (!owner.isEmpty() || !prefix.isEmpty() || !search.isEmpty()) {
            set(49, icon("common.reset")
                    .name(core.lang().get(viewer, "gui.catalog.reset.name")).build(), event -> {
                owner = "";
                prefix = "";
                search = "";
                page = 0;
                open();
            });
        }
        addCloseButton(53);
    }

    private void buildOwners() {
        List<Map.Entry<String, Integer>> owners = new ArrayList<>(core.catalog().owners().entrySet());
        // Number of pages, rounded up and never less than 1. For example, 100 owners give (100 +
        // 44) / 45 = 3 pages, and 0 owners give 1.
        int pages = Math.max(1, (owners.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Keeps the page between 0 and pages - 1, so if the list has shrunk, the last page that
        // exists is shown instead of an empty one.
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && from + i < owners.size(); i++) {
            Map.Entry<String, Integer> entry = owners.get(from + i);
            set(i, icon("catalog.owner")
                    .name(core.lang().get(viewer, "gui.catalog.owner.name", "owner", entry.getKey()))
                    .lore(core.lang().getList(viewer, "gui.catalog.owner.lore", "count", entry.getValue()))
                    .build(), event -> {
                owner = entry.getKey();
                page = 0;
                open();
            });
        }
        addPageButtons(pages);
    }

    /** Estado de un nodo contra el objetivo: propio, heredado (y cómo), o sin regla. */
    private enum State {
        GRANTED("granted", "catalog.node-granted"),
        DENIED("denied", "catalog.node-denied"),
        INHERITED("inherited", "catalog.node-inherited"),
        INHERITED_DENIED("inherited-denied", "catalog.node-inherited-denied"),
        NONE("none", null);

        private final String key;
        private final String icon;

        State(String key, String icon) {
            this.key = key;
            this.icon = icon;
        }

        boolean isOwn() {
            return this == GRANTED || this == DENIED;
        }
    }

    /**
     * origin and via are empty strings unless the node is inherited. via is non-empty only when a
     * different rule covers the node.
     */
    private record Status(State state, String origin, String via) {}

    private void buildNodes() {
        List<PermissionCatalog.CatalogEntry> entries = collect();
        // Resolved once per build and reused for the filter and for every entry, so they cannot
        // disagree within one page.
        CachedData resolved = target == null ? null : resolve();
        // El filtro sale de status(), el mismo método que pinta la etiqueta.
        if (unassignedOnly && target != null) {
            // removeIf works on a copy, so the list that collect() returned is left untouched.
            entries = new ArrayList<>(entries);
            entries.removeIf(entry -> status(entry.node(), resolved).state() != State.NONE);
        }
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && from + i < entries.size(); i++) {
            PermissionCatalog.CatalogEntry entry = entries.get(from + i);
            Status status = status(entry.node(), resolved);
            set(i, nodeIcon(entry, status), event -> click(entry, status, event));
        }
        addPageButtons(pages);
    }

    private ItemStack nodeIcon(PermissionCatalog.CatalogEntry entry, Status status) {
        // An icon tied to the state wins. Nodes with no rule fall back to the declared or observed
        // icon.
        String theme = status.state().icon != null
                ? status.state().icon
                : entry.declared() ? "catalog.node-declared" : "catalog.node-observed";
        // The lore is chosen in order: browsing, own rule, no rule, exact inherited, and covered
        // by another rule. For example, a node inherited through "shadow.economy.*" gets
        // lore-covered.
        String lore = target == null
                ? "gui.catalog.node.lore-browse"
                : status.state().isOwn()
                ? "gui.catalog.node.lore-own"
                : status.state() == State.NONE
                ? "gui.catalog.node.lore-assign"
                : status.via().isEmpty()
                ? "gui.catalog.node.lore-inherited"
                : "gui.catalog.node.lore-covered";
        return icon(theme)
                .name(core.lang().get(viewer, "gui.catalog.node.name-" + status.state().key,
                        "node", Text.truncate(entry.node(), 42)))
                .lore(core.lang().getList(viewer, lore,
                        "origin", fit(status.origin()),
                        "via", fit(status.via()),
                        "owner", entry.owner(),
                        "description", entry.description().isEmpty()
                                ? core.lang().raw(viewer, "gui.catalog.no-description")
                                : entry.description(),
                        "default", entry.defaultValue() == null
                                ? core.lang().raw(viewer, "gui.common.unknown")
                                : entry.defaultValue().name().toLowerCase(Locale.ROOT),
                        "declared", core.lang().raw(viewer,
                                entry.declared() ? "gui.catalog.declared" : "gui.catalog.observed")))
                .glow(status.state().isOwn()).build();
    }

    /**
     * Estado contra el objetivo. La herencia sale de la resolución del
     * CachedData (consulta directa), no de una búsqueda por el árbol de grupos.
     */
    private Status status(String node, CachedData resolved) {
        if (target == null) {
            return new Status(State.NONE, "", "");
        }
        // Only a rule in the empty context counts as the target's own. A rule that is set only in
        // some other context is not found by this lookup.
        Optional<Node> own = target.node(node, ContextSet.empty());
        if (own.isPresent()) {
            return new Status(own.get().value() ? State.GRANTED : State.DENIED, "", "");
        }
        CachedData.Resolution resolution = resolved == null ? null : resolved.lookup(node);
        if (resolution == null) {
            return new Status(State.NONE, "", "");
        }
        // An origin such as "group:admin" shows as "admin". Any other origin is shown as the
        // holder's own.
        String origin = resolution.origin().startsWith("group:")
                ? resolution.origin().substring("group:".length())
                : core.lang().raw(viewer, "gui.catalog.origin-self");
        // La regla que resuelve puede ser un comodín (shadow.economy.* cubre
        // shadow.economy.pay): se muestra para explicar la herencia.
        String via = resolution.node().key().equalsIgnoreCase(node)
                ? "" : resolution.node().key();
        return new Status(resolution.value() ? State.INHERITED : State.INHERITED_DENIED,
                origin, via);
    }

    /** Resolución completa del efectivo del objetivo (grupos con herencia). */
    private CachedData resolve() {
        // A user is resolved for their current situation. Any other holder is built with the empty
        // context.
        if (target instanceof UserImpl user) {
            return user.data(core.holders().situationOf(user));
        }
        return core.calculator().build(target, ContextSet.empty());
    }

    private List<PermissionCatalog.CatalogEntry> collect() {
        // Search and prefix lookups stop at 500 results. Prefix matches with no catalog entry are
        // skipped.
        if (!search.isEmpty()) {
            return core.catalog().search(search, 500);
        }
        List<PermissionCatalog.CatalogEntry> out = new ArrayList<>();
        if (!prefix.isEmpty()) {
            for (String node : core.catalog().startingWith(prefix, 500)) {
                PermissionCatalog.CatalogEntry entry = core.catalog().get(node);
                if (entry != null) out.add(entry);
            }
            return out;
        }
        return core.catalog().byOwner(owner);
    }

    private void click(PermissionCatalog.CatalogEntry entry, Status status, InventoryClickEvent event) {
        // Sin objetivo: el catálogo sirve para copiar y listo.
        if (target == null) {
            viewer.sendMessage(core.lang().get(viewer, "gui.catalog.copied", "node", entry.node())
                    .clickEvent(ClickEvent.copyToClipboard(entry.node()))
                    .hoverEvent(HoverEvent.showText(core.lang().get(viewer, "gui.catalog.copy-hover"))));
            return;
        }
        // With a target set, the edit permission check comes before anything else, both for
        // removing and for setting.
        if (!Guards.canEdit(core, viewer, target)) {
            core.lang().prefixed(viewer, "error.weight-protection");
            return;
        }
        if (event.isShiftClick()) {
            // Quitar solo las propias; en un shift-clic sobre un nodo heredado
            // se explica, nunca se borra nada ajeno en silencio.
            if (!status.state().isOwn()) {
                core.lang().prefixed(viewer, "gui.catalog.not-own", "node", entry.node());
                return;
            }
            // Uses the target's current own rule if it still has one. Otherwise it builds a plain
            // permission node with the same name for the unset.
            Node removed = target.node(entry.node(), ContextSet.empty()).orElse(Node.permission(entry.node()));
            if (NodeChanges.unset(core, viewer, target, removed)) {
                core.lang().prefixed(viewer, "gui.catalog.removed", "node", entry.node(), "holder", target.displayName());
            }
            // The menu is refreshed whether or not the unset succeeded, so the labels show the
            // current state.
            refresh();
            return;
        }
        // Shift-clicks have already been handled above: a left click grants the node and a right
        // click denies it.
        boolean value = !event.isRightClick();
        Node node = Node.permission(entry.node(), value);
        // Checks whether the viewer may grant this node with this value before anything is
        // written. A refusal sends the message that Guards picks.
        if (!Guards.canGrant(core, viewer, node)) {
            core.lang().prefixed(viewer, Guards.refusalKey(node), "node", entry.node());
            return;
        }
        // Setting the node replaces any own value in the same context, which the audit entry holds.
        if (NodeChanges.set(core, viewer, target, node, null, "set")) {
            core.lang().prefixed(viewer, value ? "gui.catalog.assigned" : "gui.catalog.denied",
                    "node", entry.node(), "holder", target.displayName());
        }
        refresh();
    }

    /**
     * Previous is shown on any page after the first and Next on any page before the last. Each one
     * reopens the menu, and the next build clamps the page again.
     */
    private void addPageButtons(int pages) {
        if (page > 0) {
            set(46, icon("common.page-previous")
                    .name(core.lang().get(viewer, "gui.common.previous-page")).build(), event -> {
                page--;
                open();
            });
        }
        if (page < pages - 1) {
            set(52, icon("common.page-next")
                    .name(core.lang().get(viewer, "gui.common.next-page")).build(), event -> {
                page++;
                open();
            });
        }
    }
}
