package net.lorletix.permissions;

import java.util.UUID;

import net.lorletix.permissions.api.ShadowPermissionsAPI;
import net.lorletix.permissions.api.ShadowPermissionsProvider;
import net.lorletix.permissions.core.model.UserImpl;
import net.lorletix.permissions.listener.PlayerListener;
import net.lorletix.permissions.metrics.Metrics;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point for ShadowPermissions.
 *
 * <p>Holds no feature code of its own: it builds the {@link ShadowPerms}
 * container, starts the subsystems in order and stops them on shutdown.</p>
 */
public final class ShadowPermissionsPlugin extends JavaPlugin {

    private ShadowPerms core;
    private PlayerListener listener;
    private Metrics metrics;

    @Override
    public void onEnable() {
        // Taken before any subsystem is built, so the "Ready in" figure covers configuration,
        // storage and all registrations.
        long started = System.currentTimeMillis();

        // Configuration and messages come first; configuration problems are
        // reported before any other line of output.
        core = new ShadowPerms(this);
        for (String problem : core.config().problems()) {
            getLogger().warning(problem);
        }
        core.lang().load();
        // The resolver reads the holder store, so it only returns a locale once users are loaded;
        // before that the lookup yields null.
        core.lang().setPlayerLocaleResolver(this::localeOf);

        // Storage next. On failure the plugin either disables itself or, with
        // storage.fail-safe enabled, runs in safe mode from the local snapshot.
        if (!core.storage().connect()) {
            // Without fail-safe the plugin stops here rather than serving players with no groups
            // or nodes at all.
            if (!core.config().failSafe) {
                getLogger().severe("Storage is unavailable and storage.fail-safe is false. "
                        + "Disabling to avoid running without permissions.");
                getServer().getPluginManager().disablePlugin(this);
                // Returning early leaves listener and metrics null; onDisable still runs for a
                // disabled plugin and must cope with that.
                return;
            }
            getLogger().severe("Storage is unavailable: " + core.storage().lastError());
            getLogger().severe("Entering safe mode: permissions keep working from the local snapshot, but every change will be refused until the database is back.");
            core.setSafeMode(true);
            // In safe mode nothing is loaded from storage, so defaults, migration and starter
            // setup are skipped; the snapshot is the only data.
            core.transfer().loadSnapshot();
        } else {
            // Holders must be loaded before the migration, default creation and starter setup
            // below, which read and add to them.
            core.holders().loadAll();
            core.essentialsNodes().migrateOnce();
            core.holders().ensureDefaults();
            core.starter().applyOnFirstStart();
        }
        // Set after both branches so snapshot data and stored data get the same context
        // resolution.
        core.holders().setSituationResolver(core.contexts()::situationOf);
        // Any invalidated user has their injected permissible refreshed, so online players see
        // changes without relogging.
        core.holders().setInvalidationListener(user -> core.injector().refresh(user.uniqueId()));
        // Node edits of the commands, menus, Vault and the API ask their event here. The event is
        // synchronous, so an edit made off the main thread goes through without it.
        core.holders().setChangeGate(event -> {
            if (!getServer().isPrimaryThread()) {
                return true;
            }
            getServer().getPluginManager().callEvent(event);
            return !event.isCancelled();
        });

        // Scan the server's permissions for the catalog.
        core.catalog().scan();

        // Commands and menus.
        core.commands().register();
        core.menus().register();

        // Listeners and permissible injection.
        listener = new PlayerListener(core);
        listener.register();
        // Runs after the listener is registered, so players joining from here on are handled by
        // the listener and those already online by installAll.
        core.injector().installAll();

        // Hooks, sync and periodic work.
        core.hooks().hookAll();
        core.sync().start();
        core.tasks().startAll();

        // Publish the facade.
        ShadowPermissionsProvider.register(core.api());
        // Published last, once every subsystem it delegates to has started, so third-party callers
        // never see a half-started API.
        getServer().getServicesManager().register(ShadowPermissionsAPI.class, core.api(), this, ServicePriority.Normal);

        // Metrics are skipped in safe mode, so metrics may stay null; onDisable checks for that.
        if (!core.isSafeMode()) {
            metrics = Metrics.create(this, core.config().metricsEnabled);
            metrics.chart("storage", () -> core.storage().isLocal() ? "h2" : "mysql");
            metrics.start();
        }

        getLogger().info("Ready in " + (System.currentTimeMillis() - started) + " ms"
                + " - " + core.holders().groups().size() + " group(s)"
                + ", " + core.storage().backendName()
                + (core.isSafeMode() ? ", SAFE MODE" : ""));
    }

    @Override
    public void onDisable() {
        // core is null only if onEnable never got as far as building it; nothing else can be
        // stopped then.
        if (core == null) {
            return;
        }
        // Stop work and interaction, push the last data out, then close the connection.
        if (metrics != null) {
            metrics.stop();
        }
        // Tasks, menus, verbose output and injection stop first so no new edits arrive while dirty
        // holders are flushed.
        core.tasks().stopAll();
        core.menus().closeAll();
        core.verbose().disableAll();
        core.injector().removeAll();
        core.holders().flushDirty();
        // The snapshot is written only while storage is reachable, so a safe-mode run never
        // overwrites the last good snapshot with its own state.
        if (core.storage().isConnected()) {
            core.transfer().writeSnapshot();
        }
        core.hooks().unhookAll();
        core.sync().stop();
        ShadowPermissionsProvider.unregister();
        // The API is withdrawn before the storage closes, so outside callers cannot reach a closed
        // connection through it.
        getServer().getServicesManager().unregisterAll(this);
        core.storage().close();
        getLogger().info("Stopped cleanly.");
    }

    /** The shared container of all subsystems. */
    public ShadowPerms core() {
        return core;
    }

    /** The player's stored locale, for the language service resolver. */
    private String localeOf(UUID uuid) {
        UserImpl user = core.holders().user(uuid);
        if (user == null) {
            return null;
        }
        // Only the user's own meta is read, not inherited meta, so a group cannot set a player's
        // locale.
        return user.ownMeta("locale").orElse(null);
    }
}
