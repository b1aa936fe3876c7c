/*
 * Lists the permissions a user currently resolves to in their present context, with value, origin,
 * weight and context, 45 per page. Each build reads the user's context, takes the cached data for
 * it, and joins exact nodes and wildcards into one list. That list is filtered by the search text,
 * sorted by key and sliced into pages. A summary icon shows the entry count, inherited groups,
 * context and prefix/suffix.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.core.calc.CachedData;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.core.text.Text;

import org.bukkit.entity.Player;

/**
 * The resolved view: what this user actually gets in their current situation.
 * Exact nodes and wildcards are listed together, each with its value, origin,
 * weight and context.
 */
public final class ResolvedMenu extends Menu {

    /**
     * Entries use the top five rows, slots 0–44, of the six-row menu; row six holds the controls.
     */
    private static final int PAGE_SIZE = 45;

    private final UserImpl user;
    private int page;
    private String search = "";

    public ResolvedMenu(ShadowPerms core, Player viewer, UserImpl user) {
        super(core, viewer);
        this.user = user;
    }

    @Override
    protected Component title() {
        return core.lang().get(viewer, "gui.resolved.title", "user", user.username(), "page", page + 1);
    }

    @Override
    protected int rows() { return 6; }

    @Override
    protected void build() {
        // The situation this user is resolved in.
        ContextSet situation = core.holders().situationOf(user);
        // The data is looked up for the context just computed, so the list reflects where the user
        // is now rather than every context.
        CachedData data = user.data(situation);

        // Exact nodes plus wildcards, flattened to one listing.
        List<Map.Entry<String, CachedData.Resolution>> entries = new ArrayList<>();
        entries.addAll(data.permissions().entrySet());
        for (Map.Entry<String, CachedData.Resolution> wildcard : data.wildcards().entrySet()) {
            // Each wildcard key gets "*" appended, so it reads as a wildcard and sorts next to the
            // exact nodes that share its prefix.
            entries.add(Map.entry(wildcard.getKey() + "*", wildcard.getValue()));
        }
        // The search is stored lowercased but compared against keys as they are, with contains, so
        // only lowercase text in a key can match.
        if (!search.isEmpty()) entries.removeIf(entry -> !entry.getKey().contains(search));
        entries.sort(Map.Entry.comparingByKey());

        // Ceiling division with at least one page: 90 entries give 2 pages, 91 give 3, and 0 give
        // 1.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping keeps from inside the list after a search shrinks it.
        page = Math.max(0, Math.min(page, pages - 1));

        int from = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && from + i < entries.size(); i++) {
            Map.Entry<String, CachedData.Resolution> entry = entries.get(from + i);
            CachedData.Resolution resolution = entry.getValue();
            set(i, icon(resolution.value() ? "nodes.granted" : "nodes.denied")
                    .name(core.lang().get(viewer, "gui.resolved.entry.name",
                            "node", Text.truncate(entry.getKey(), 48)))
                    .lore(core.lang().getList(viewer, "gui.resolved.entry.lore",
                            "value", core.lang().raw(viewer, resolution.value() ? "common.allowed" : "common.denied"),
                            "origin", fit(resolution.origin()),
                            "weight", resolution.weight(),
                            "context", resolution.node().contexts().isEmpty()
                                    ? core.lang().raw(viewer, "gui.common.global")
                                    : fit(resolution.node().contexts().serialize())))
                    .build());
        }

        // Summary: entry count, inherited groups, context, prefix and suffix.
        set(47, icon("context.global").name(core.lang().get(viewer, "gui.resolved.summary.name"))
                .lore(core.lang().getList(viewer, "gui.resolved.summary.lore",
                        "count", entries.size(),
                        "groups", fit(String.join(", ", data.inheritedGroups())),
                        "context", situation.isEmpty()
                                ? core.lang().raw(viewer, "gui.common.global")
                                : fit(situation.serialize()),
                        "prefix", Text.parse(data.meta().prefix()),
                        "suffix", Text.parse(data.meta().suffix())))
                .build());

        // Slots 45, 46, 49, 52 and 53 hold the controls; slot 47 holds the summary.
        addBackButton(45);
        if (page > 0) {
            set(46, icon("common.page-previous").name(core.lang().get(viewer, "gui.common.previous-page")).build(),
                    event -> { page--; refresh(); });
        }
        addSearchButton(49, search, text -> { search = text.toLowerCase(Locale.ROOT); page = 0; open(); });
        if (page < pages - 1) {
            set(52, icon("common.page-next").name(core.lang().get(viewer, "gui.common.next-page")).build(),
                    event -> { page++; refresh(); });
        }
        addCloseButton(53);
    }
}
