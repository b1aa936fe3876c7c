/*
 * Builds a read-only status panel of five rows whose icons show storage health and pending writes,
 * loaded data counts, the permission engine mode, catalog size, hooks, suite plugins and loaded
 * languages. All values are read while the menu is built, so they show a snapshot. Clicking the
 * storage icon redraws the menu to update it, and the catalog icon opens the catalog browser with
 * this menu as its parent.
 */
package net.lorletix.permissions.core.gui.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.core.gui.Menu;
import net.lorletix.permissions.hook.HookManager;
import net.lorletix.permissions.hook.SuiteBridge;

import org.bukkit.entity.Player;

/**
 * Status: storage health, loaded data, the permission engine, the catalog, hooks,
 * suite plugins and languages. It shows which storage backend is live, what's
 * loaded, and whether the engine fell back to attachments.
 */
public final class StatusMenu extends Menu {

    public StatusMenu(ShadowPerms core, Player viewer) { super(core, viewer); }

    @Override
    protected Component title() { return core.lang().get(viewer, "gui.status.title"); }

    @Override
    protected int rows() { return 5; }

    @Override
    protected void build() {
        set(10, icon(core.storage().isConnected() ? "status.storage-ok" : "status.storage-down")
                .name(core.lang().get(viewer, "gui.status.storage.name"))
                .lore(core.lang().getList(viewer, "gui.status.storage.lore",
                        "backend", core.storage().isLocal() ? core.lang().raw(viewer, "info.backend-local")
                                : core.storage().backendName(),
                        "state", core.lang().raw(viewer, core.storage().isConnected() ? "gui.status.connected" : "gui.status.disconnected"),
                        "pending", core.holders().pendingWrites(),
                        "safemode", core.lang().raw(viewer, core.isSafeMode() ? "common.yes" : "common.no")))
                .build(), event -> refresh());

        set(12, icon("status.data").name(core.lang().get(viewer, "gui.status.data.name"))
                .lore(core.lang().getList(viewer, "gui.status.data.lore",
                        "groups", core.holders().groups().size(),
                        "tracks", core.holders().tracks().size(),
                        "users", core.holders().loadedUsers().size(),
                        "nodes", core.holders().totalNodes(),
                        "cache", core.holders().cacheEntries()))
                .build());

        set(14, icon("status.engine").name(core.lang().get(viewer, "gui.status.engine.name"))
                .lore(core.lang().getList(viewer, "gui.status.engine.lore",
                        "mode", core.injector().isFallbackMode() ? "ATTACHMENT" : "INJECT",
                        "injected", core.injector().injectedCount(),
                        "online", core.plugin().getServer().getOnlinePlayers().size(),
                        "contexts", fit(String.join(", ", core.contexts().knownKeys()))))
                .build());

        set(16, icon("status.catalog").name(core.lang().get(viewer, "gui.status.catalog.name"))
                .lore(core.lang().getList(viewer, "gui.status.catalog.lore",
                        "count", core.catalog().size(), "plugins", core.catalog().pluginCount()))
                .build(), event -> new CatalogMenu(core, viewer, null).parent(this).open());

        // Hooks, suite plugins and languages.
        List<Component> hooks = new ArrayList<>();
        // Each hook adds a heading line followed by the lines of a language list chosen by its
        // status key. The "Shadow suite" entry alone gets a localized name.
        for (Map.Entry<String, HookManager.HookStatus> entry : core.hooks().statuses().entrySet()) {
            hooks.add(core.lang().get(viewer, "gui.status.hook-line",
                    "name", "Shadow suite".equals(entry.getKey()) ? core.lang().raw(viewer, "info.hook-suite") : entry.getKey()));
            hooks.addAll(core.lang().getList(viewer, "gui.status.hook." + entry.getValue().key(),
                    "detail", entry.getValue().detail()));
        }
        set(29, icon("status.hooks").name(core.lang().get(viewer, "gui.status.hooks.name"))
                .lore(hooks).build());

        List<Component> suite = new ArrayList<>();
        // Each plugin found by detect gets one line; the key depends on whether the plugin is
        // present, and its role is translated through a key of the form suite.role.<role>.
        for (SuiteBridge.SuitePlugin plugin : core.hooks().suite().detect()) {
            suite.add(core.lang().get(viewer, plugin.present() ? "gui.status.suite-present" : "gui.status.suite-absent",
                    "name", plugin.name(),
                    "role", core.lang().raw(viewer, "suite.role." + plugin.role()),
                    "version", plugin.version()));
        }
        set(31, icon("status.suite").name(core.lang().get(viewer, "gui.status.suite.name")).lore(suite).build());

        set(33, icon("status.languages").name(core.lang().get(viewer, "gui.status.languages.name"))
                .lore(core.lang().getList(viewer, "gui.status.languages.lore",
                        "loaded", String.join(", ", core.lang().languages().values().stream()
                                .map(file -> file.code()).toList()),
                        "default", core.config().languageDefault,
                        "keys", core.lang().referenceKeyCount()))
                .build());

        // Controls sit in the last row, slots 36–44.
        addBackButton(36);
        addCloseButton(44);
    }
}
