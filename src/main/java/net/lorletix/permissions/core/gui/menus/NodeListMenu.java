/*
 * Shows a six-row inventory menu listing one node type of a holder, 45 entries per page, with the
 * bottom row holding paging, filter, search, add and sort controls. Each build runs collect, which
 * gathers the holder's own nodes and then nodes inherited from ancestor groups breadth-first,
 * filters them through keep and orders them with sort. The fields page, search, filter and sort
 * persist on the instance, so click handlers change them and then call open() or refresh() to
 * redraw. Own rows can be toggled, edited or removed after Guards checks, while clicking an
 * inherited row opens a new menu for the group that defines it. Manual text entry is parsed into a
 * node by compose according to the mode.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderImpl;
import net.lorletix.permissions.core.text.Text;
import net.lorletix.permissions.core.util.Durations;
import net.lorletix.permissions.core.util.Guards;
import net.lorletix.permissions.core.util.NodeChanges;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Paginated list of a holder's nodes with search, filter and sort. */
public final class NodeListMenu extends Menu {

    /** What kind of entries this menu shows. */
    public enum Mode {
        PERMISSION(NodeType.PERMISSION),
        PARENT(NodeType.INHERITANCE),
        PREFIX(NodeType.PREFIX),
        SUFFIX(NodeType.SUFFIX),
        META(NodeType.META);

        private final NodeType type;

        Mode(final NodeType type) {
            this.type = type;
        }

        public NodeType type() {
            return type;
        }

        /**
         * Lower-case enum name used inside language keys, e.g. PREFIX gives "prefix", which builds
         * "gui.nodes.kind.prefix" and "gui.input.node.prefix".
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The sort and filter buttons step through these constants in declaration order and wrap back
     * to the first one.
     */
    private enum Sort {ALPHABETICAL, CONTEXT, EXPIRY}

    /**
     * OWN and INHERITED are applied in collect. GRANTED, DENIED and TEMPORARY are applied per node
     * in keep.
     */
    private enum Filter {ALL, GRANTED, DENIED, TEMPORARY, OWN, INHERITED}

    /**
     * One rendered entry. {@code origin} is empty for the holder's own nodes and holds the group
     * name for inherited ones - inherited nodes stay editable only through their defining group.
     */
    private record Row(Node node, String origin) {
        boolean own() {
            return origin.isEmpty();
        }
    }

    /**
     * Five rows of nine slots: entries fill slots 0-44, and slots 45-53 hold the controls.
     */
    private static final int PAGE_SIZE = 45;

    private final HolderImpl holder;
    private final Mode mode;
    /**
     * Zero-based page index. build clamps it into range before use.
     */
    private int page;
    /**
     * Stored lower-case. An empty string disables search filtering.
     */
    private String search = "";
    private Filter filter = Filter.ALL;
    private Sort sort = Sort.ALPHABETICAL;

    public NodeListMenu(final ShadowPerms core, final Player viewer, final HolderImpl holder, final Mode mode) {
        super(core, viewer);
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.nodes.title",
                "kind", core.lang().raw(viewer, "gui.nodes.kind." + mode.key()),
                "name", holder.displayName(), "page", page + 1);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        // Computed once per build and captured by the handlers below, so they use the edit right
        // as it stood when the page was drawn.
        boolean locked = !Guards.canEdit(core, viewer, holder);
        List<Row> rows = collect();
        // Ceiling division, e.g. 46 rows gives (46 + 44) / 45 = 2 pages. Zero rows still gives one
        // page through Math.max.
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Pulls page back into range when the list has shrunk, e.g. after the only entry on the
        // last page is removed.
        page = Math.max(0, Math.min(page, pages - 1));

        int from = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && from + i < rows.size(); i++) {
            final Row row = rows.get(from + i);
            final Node node = row.node();
            set(i, nodeIcon(row), event -> {
                // Inherited rows are checked first, so the lock never blocks navigating to their
                // group. Shift+right must be tested before plain right, or removal could never be
                // reached.
                if (!row.own()) {
                    openOrigin(row);
                } else if (locked) {
                    core.lang().prefixed(viewer, "error.weight-protection");
                } else if (event.isShiftClick() && event.isRightClick()) {
                    remove(node);
                } else if (event.isRightClick()) {
                    new NodeEditMenu(core, viewer, holder, node, mode).parent(this).open();
                } else {
                    toggle(node);
                }
            });
        }

        addBackButton(45);
        if (page > 0) {
            set(46, icon("common.page-previous").name(core.lang().get(viewer, "gui.common.previous-page")).build(),
                    event -> {
                        page--;
                        open();
                    });
        }
        set(47, icon("common.filter")
                        .name(core.lang().get(viewer, "gui.nodes.filter.name", "value",
                                core.lang().raw(viewer, "gui.nodes.filter." + filter.name().toLowerCase(Locale.ROOT))))
                        .lore(core.lang().getList(viewer, "gui.nodes.filter.lore"))
                        .build(),
                event -> {
                    Filter[] values = Filter.values();
                    // ALL at ordinal 0 advances to GRANTED, and INHERITED at ordinal 5 wraps to (5
                    // + 1) % 6 = 0, which is ALL.
                    filter = values[(filter.ordinal() + 1) % values.length];
                    refresh();
                });
        addSearchButton(48, search, text -> {
            // Lower-casing here matches the lower-cased key comparison in keep. The page is reset
            // because the result set changes.
            search = text.toLowerCase(Locale.ROOT);
            page = 0;
            open();
        });
        // Slot 49 is only used by the permission and parent modes. Other modes leave it empty.
        if (mode == Mode.PERMISSION) {
            set(49, icon("nodes.add-catalog").name(core.lang().get(viewer, "gui.nodes.add-catalog.name"))
                            .lore(core.lang().getList(viewer, "gui.nodes.add-catalog.lore")).build(),
                    event -> new CatalogMenu(core, viewer, holder).parent(this).open());
        } else if (mode == Mode.PARENT) {
            set(49, icon("nodes.add-parent").name(core.lang().get(viewer, "gui.nodes.add-parent.name")).build(),
                    event -> {
                        // The lock is checked before the picker opens. The grant right is checked
                        // only after a group is chosen, because it depends on the resulting node.
                        if (locked) {
                            core.lang().prefixed(viewer, "error.weight-protection");
                            return;
                        }
                        new GroupPickerMenu(core, viewer, name -> {
                            Node parentNode = Node.inheritance(name);
                            if (!Guards.canGrant(core, viewer, parentNode)) {
                                core.lang().prefixed(viewer, Guards.refusalKey(parentNode), "node", parentNode.key());
                                open();
                                return;
                            }
                            // The null previous node marks this as a new entry rather than a
                            // replacement.
                            NodeChanges.set(core, viewer, holder, parentNode, null, "parent-add");
                            open();
                        }).subject(holder).parent(this).open();
                    });
        }
        set(51, icon("common.sort")
                        .name(core.lang().get(viewer, "gui.nodes.sort.title", "value",
                                core.lang().raw(viewer, "gui.nodes.sort.mode." + sort.name().toLowerCase(Locale.ROOT))))
                        .lore(core.lang().getList(viewer, "gui.nodes.sort.lore"))
                        .build(),
                event -> {
                    Sort[] values = Sort.values();
                    sort = values[(sort.ordinal() + 1) % values.length];
                    refresh();
                });
        set(50, icon("common.manual-input").name(core.lang().get(viewer, "gui.nodes.add-manual.name"))
                        .lore(core.lang().getList(viewer, "gui.nodes.add-manual.lore." + mode.key())).build(),
                event -> addManual(locked));
        if (page < pages - 1) {
            set(52, icon("common.page-next").name(core.lang().get(viewer, "gui.common.next-page")).build(),
                    event -> {
                        page++;
                        open();
                    });
        }
        addCloseButton(53);
    }

    // ---------------------------------------------------------------------------------------------
    // Collection and filtering.
    // ---------------------------------------------------------------------------------------------

    /**
     * All visible entries: the holder's own nodes first, then inherited ones from the ancestor
     * chain. Inherited rows keep their origin group, stay read-only here, and open the
     * defining group on click instead.
     */
    private List<Row> collect() {
        // A single timestamp is used for every expiry check in this pass, so own and inherited
        // nodes are judged at the same instant.
        long now = System.currentTimeMillis();
        List<Row> own = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();
        for (Node node : holder.rawNodes()) {
            // Expired nodes are dropped before being recorded, so an expired own node does not
            // hide a live inherited node with the same key.
            if (node.type() != mode.type() || node.hasExpired(now)) {
                continue;
            }
            // The key is recorded before keep runs, so an own node hidden by search or filter
            // still shadows inherited nodes with the same key.
            seenKeys.add(node.key().toLowerCase(Locale.ROOT));
            if (keep(node)) {
                own.add(new Row(node, ""));
            }
        }
        List<Row> inherited = new ArrayList<>();
        // OWN skips the ancestor walk entirely.
        if (filter != Filter.OWN) {
            collectInherited(holder, new HashSet<>(), seenKeys, inherited, now);
        }
        // Own rows are collected first and cleared only now, so their keys still hide the
        // inherited entries they override under the INHERITED filter.
        if (filter == Filter.INHERITED) {
            own.clear();
        }
        // Each part is sorted separately, so own rows always come before inherited rows whatever
        // the sort mode.
        sort(own);
        sort(inherited);
        own.addAll(inherited);
        return own;
    }

    /**
     * Walks the ancestor chain breadth-first, visiting each group once and stopping at the
     * configured inheritance depth. Entries whose key was already seen at a nearer level are
     * skipped, so the first visible definition wins.
     */
    private void collectInherited(final HolderImpl from, final Set<String> visitedGroups,
                                  final Set<String> seenKeys, final List<Row> out, final long now) {
        // Generation zero is the holder itself. A maxInheritanceDepth of 0 yields no inherited
        // rows, and 1 yields direct parents only.
        List<HolderImpl> level = new ArrayList<>(List.of(from));
        int maxDepth = core.config().maxInheritanceDepth;
        int depth = 0;
        while (depth < maxDepth && !level.isEmpty()) {
            List<GroupImpl> next = new ArrayList<>();
            for (HolderImpl holder : level) {
                for (String parentName : sortedParents(holder)) {
                    String lower = parentName.toLowerCase(Locale.ROOT);
                    // Set.add returns false for a name already seen, case-insensitively.
                    if (!visitedGroups.add(lower)) {
                        continue; // diamonds and loops are visited once
                    }
                    // A name that resolves to no group is still marked visited but contributes no
                    // nodes.
                    GroupImpl parent = core.holders().group(lower);
                    if (parent != null) {
                        next.add(parent);
                    }
                }
            }
            // Nodes are read only after the whole generation is gathered, so nearer generations
            // claim keys first. Within a generation, order follows the level list and then each
            // holder's sortedParents order.
            for (GroupImpl parent : next) {
                for (Node node : parent.rawNodes()) {
                    if (node.type() != mode.type() || node.hasExpired(now)) {
                        continue;
                    }
                    // Set.add returns false when an earlier row already claimed the key, so this
                    // entry is skipped.
                    if (!seenKeys.add(node.key().toLowerCase(Locale.ROOT))) {
                        continue; // already shown - own node or a nearer group overrides this one
                    }
                    if (keep(node)) {
                        out.add(new Row(node, parent.name()));
                    }
                }
            }
            level = new ArrayList<>(next);
            depth++;
        }
    }

    /** Parents ordered by weight, heaviest first, alphabetical inside a weight tier. */
    private List<String> sortedParents(final HolderImpl holder) {
        List<String> parents = new ArrayList<>(holder.parents());
        // Unknown groups score Integer.MIN_VALUE and land last once the order is reversed. The
        // name tie-break stays ascending because reversed() applies only to the weight comparison,
        // e.g. weights 10, 5, 5 order as the weight-10 group, then the two weight-5 groups
        // alphabetically.
        parents.sort(Comparator
                .comparingInt((String name) -> {
                    GroupImpl group = core.holders().group(name);
                    return group == null ? Integer.MIN_VALUE : group.weight();
                })
                .reversed()
                .thenComparing(name -> name));
        return parents;
    }

    private boolean keep(final Node node) {
        // A case-insensitive substring match on the key, e.g. search "fly" keeps "essentials.fly".
        if (!search.isEmpty() && !node.key().toLowerCase(Locale.ROOT).contains(search)) {
            return false;
        }
        return switch (filter) {
            case ALL, OWN, INHERITED -> true;
            case GRANTED -> node.value();
            case DENIED -> !node.value();
            // TEMPORARY keeps any node with an expiry, whether granted or denied.
            case TEMPORARY -> !node.isPermanent();
        };
    }

    private void sort(final List<Row> rows) {
        switch (sort) {
            // Uses natural String order, so upper-case keys sort before lower-case ones.
            case ALPHABETICAL -> rows.sort(Comparator.comparing(row -> row.node().key()));
            case CONTEXT -> rows.sort(Comparator.comparing((Row row) -> row.node().contexts().serialize())
                    .thenComparing(row -> row.node().key()));
            case EXPIRY -> rows.sort(Comparator
                    .comparingLong((Row row) -> row.node().isPermanent() ? Long.MAX_VALUE : row.node().expiry())
                    .thenComparing(row -> row.node().key()));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Rendering.
    // ---------------------------------------------------------------------------------------------

    private ItemStack nodeIcon(final Row row) {
        Node node = row.node();
        String themeKey;
        // Inherited icons show only granted or denied. An own temporary node gets the temporary
        // icon regardless of its value.
        if (!row.own()) {
            themeKey = node.value() ? "nodes.inherited" : "nodes.inherited-denied";
        } else {
            themeKey = node.isPermanent() ? (node.value() ? "nodes.granted" : "nodes.denied") : "nodes.temporary";
        }
        String label = switch (mode) {
            case PERMISSION -> node.key();
            case PARENT -> node.inheritedGroup();
            // A missing priority is shown as 0, e.g. "0 -> text".
            case PREFIX, SUFFIX -> node.metaPriority().orElse(0) + " -> " + node.metaValue();
            case META -> node.metaKey() + " = " + node.metaValue();
        };
        return icon(themeKey)
                .name(core.lang().get(viewer,
                        row.own() ? "gui.nodes.entry.name" : "gui.nodes.entry.name-inherited",
                        "node", Text.truncate(label, 48)))
                .lore(core.lang().getList(viewer, row.own() ? "gui.nodes.entry.lore" : "gui.nodes.entry.lore-inherited",
                        "value", core.lang().raw(viewer, node.value() ? "common.allowed" : "common.denied"),
                        "origin", row.origin(),
                        "context", node.contexts().isEmpty() ? core.lang().raw(viewer, "gui.common.global")
                                : fit(node.contexts().serialize()),
                        "expiry", node.isPermanent() ? core.lang().raw(viewer, "duration.permanent")
                                : core.lang().formatDuration(viewer, node.remaining(System.currentTimeMillis()))))
                .build();
    }

    private void openOrigin(final Row row) {
        // The group is resolved by name at click time, so it may have been deleted since the page
        // was drawn.
        GroupImpl origin = core.holders().group(row.origin());
        if (origin == null) {
            // The defining group no longer exists.
            core.lang().prefixed(viewer, "general.unknown-group", "group", row.origin());
            return;
        }
        core.lang().prefixed(viewer, "gui.nodes.inherited-opening", "node", row.node().key(), "group", origin.name());
        // Opens a separate menu on the defining group with the same mode, with this menu as parent
        // for back navigation.
        new NodeListMenu(core, viewer, origin, mode).parent(this).open();
    }

    private void toggle(final Node node) {
        // The grant check runs on the flipped node, so turning a grant into a deny also needs the
        // right to grant that node.
        Node updated = node.toBuilder().value(!node.value()).build();
        if (!Guards.canGrant(core, viewer, updated)) {
            core.lang().prefixed(viewer, Guards.refusalKey(updated), "node", node.key());
            return;
        }
        // Passing the old node lets NodeChanges treat this as replacing that entry.
        NodeChanges.set(core, viewer, holder, updated, node, "toggle");
        refresh();
    }

    private void remove(final Node node) {
        // Only parent removals are checked for lock-out, because they may take away the group that
        // gives the viewer edit rights.
        if (node.type() == NodeType.INHERITANCE && Guards.wouldLockOut(core, viewer, holder, node.inheritedGroup())) {
            core.lang().prefixed(viewer, "error.own-group");
            return;
        }
        NodeChanges.unset(core, viewer, holder, node);
        refresh();
    }

    // ---------------------------------------------------------------------------------------------
    // Manual entry: text input parsed per node type.
    // ---------------------------------------------------------------------------------------------

    private void addManual(final boolean locked) {
        if (locked) {
            core.lang().prefixed(viewer, "error.weight-protection");
            return;
        }
        String promptKey = "gui.input.node." + mode.key();
        core.menus().requestInput(viewer, promptKey, "", text -> {
            // Empty input is treated as a cancel and just reopens the menu.
            if (text.isEmpty()) {
                open();
                return;
            }
            Node node = compose(text);
            if (node == null) {
                core.lang().prefixed(viewer, "error.bad-format");
                open();
                return;
            }
            // The parent group's existence is checked before the grant check, so an unknown name
            // gets its own message.
            if (node.type() == NodeType.INHERITANCE && core.holders().group(node.inheritedGroup()) == null) {
                core.lang().prefixed(viewer, "general.unknown-group", "group", node.inheritedGroup());
                open();
                return;
            }
            if (!Guards.canGrant(core, viewer, node)) {
                core.lang().prefixed(viewer, Guards.refusalKey(node), "node", node.key());
                open();
                return;
            }
            NodeChanges.set(core, viewer, holder, node, null, "set");
            open();
        });
    }

    /**
     * Returns null for input that cannot become a node, including when a Node factory rejects it
     * with IllegalArgumentException.
     */
    private Node compose(final String text) {
        try {
            return switch (mode) {
                case PERMISSION -> Node.permission(text);
                case PARENT -> Node.inheritance(text);
                case PREFIX -> Node.prefix(core.config().defaultPrefixPriority, Text.unquote(text));
                // Suffixes also use the configured default prefix priority.
                case SUFFIX -> Node.suffix(core.config().defaultPrefixPriority, Text.unquote(text));
                case META -> {
                    // '=' is preferred. A space is tried if there is no '=' or it is at index 0,
                    // e.g. "color red" splits at 5, while "=red" with no space yields -1 and then
                    // null.
                    int split = text.indexOf('=');
                    if (split <= 0) {
                        split = text.indexOf(' ');
                    }
                    yield split <= 0 ? null
                            : Node.meta(text.substring(0, split).trim(), text.substring(split + 1).trim());
                }
            };
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    HolderImpl holder() {
        return holder;
    }

    /** Short text for a node's remaining duration, or the permanent label. */
    static String describeDuration(final ShadowPerms core, final Player viewer, final Node node) {
        // Uses the short duration format, unlike nodeIcon, which formats through the language
        // layer.
        return node.isPermanent() ? core.lang().raw(viewer, "duration.permanent")
                : Durations.formatShort(node.remaining(System.currentTimeMillis()));
    }

    /**
     * The grant check runs before setting. No refresh or reopen happens here.
     */
    void addFromCatalog(final String node) {
        Node created = Node.permission(node);
        if (!Guards.canGrant(core, viewer, created)) {
            core.lang().prefixed(viewer, Guards.refusalKey(created), "node", created.key());
            return;
        }
        NodeChanges.set(core, viewer, holder, created, null, "set");
    }
}
