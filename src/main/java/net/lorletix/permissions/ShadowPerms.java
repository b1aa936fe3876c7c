/*
 * Builds and holds every subsystem of one running plugin instance and hands them to each other
 * through accessors. The constructor loads the configuration, then creates the services in a fixed
 * order: the storage and holder store come first, the calculator is wired back into the holder
 * store, and the remaining services receive this container. Starting, stopping and the safe-mode
 * decision are driven from the plugin class, which reads the subsystems through these accessors.
 * The only mutable state is the safe-mode flag.
 */
package net.lorletix.permissions;

import java.util.logging.Logger;

import net.lorletix.permissions.core.api.ApiImpl;
import net.lorletix.permissions.core.audit.AuditService;
import net.lorletix.permissions.core.calc.Calculator;
import net.lorletix.permissions.core.catalog.PermissionCatalog;
import net.lorletix.permissions.core.cmd.CommandService;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.context.ContextManagerImpl;
import net.lorletix.permissions.core.diag.VerboseService;
import net.lorletix.permissions.core.gui.MenuManager;
import net.lorletix.permissions.core.gui.Theme;
import net.lorletix.permissions.core.inject.PermissibleInjector;
import net.lorletix.permissions.core.io.TransferService;
import net.lorletix.permissions.core.lang.LangService;
import net.lorletix.permissions.core.model.HolderStore;
import net.lorletix.permissions.core.prompt.Prompts;
import net.lorletix.permissions.core.setup.EssentialsNodeMigration;
import net.lorletix.permissions.core.setup.StarterSetup;
import net.lorletix.permissions.core.storage.StorageService;
import net.lorletix.permissions.core.sync.MessagingService;
import net.lorletix.permissions.core.task.TaskManager;
import net.lorletix.permissions.hook.HookManager;

/**
 * The object graph of one running plugin instance.
 *
 * <p>Holds the subsystems and exposes them to each other and to the plugin
 * class. Starting and stopping them belongs to
 * {@link ShadowPermissionsPlugin}.</p>
 */
public final class ShadowPerms {

    private final ShadowPermissionsPlugin plugin;
    private final Config config;
    private final LangService lang;
    private final StorageService storage;
    private final HolderStore holders;
    private final Calculator calculator;
    private final ContextManagerImpl contexts;
    private final PermissionCatalog catalog;
    private final AuditService audit;
    private final StarterSetup starter;
    private final EssentialsNodeMigration essentialsNodes;
    private final MessagingService sync;
    private final PermissibleInjector injector;
    private final VerboseService verbose;
    private final Prompts prompts;
    private final Theme theme;
    private final MenuManager menus;
    private final CommandService commands;
    private final TransferService transfer;
    private final HookManager hooks;
    private final TaskManager tasks;
    private final ApiImpl api;

    /** Set when the persistent store is unreachable: read-serving, writes refused. */
    private volatile boolean safeMode;

    /**
     * Construction order is the dependency order: each service is created after everything it
     * takes as a constructor argument.
     */
    public ShadowPerms(ShadowPermissionsPlugin plugin) {
        this.plugin = plugin;

        this.config = new Config(plugin);
        // Loading happens before any subsystem receives the config, so a subsystem that reads it
        // while being built sees loaded values rather than defaults.
        config.load();

        this.lang = new LangService(plugin, config);
        this.storage = new StorageService(config, plugin.getLogger(), plugin.getDataFolder());
        this.holders = new HolderStore(config, storage, plugin.getLogger());
        this.calculator = new Calculator(config, holders, plugin.getLogger());
        // The holder store and calculator need each other, so the calculator is passed in by
        // setter after both exist. Between the two lines above, the holder store has no
        // calculator.
        holders.setCalculator(calculator);
        // From here each service receives this container while the constructor is still running.
        // Fields assigned further down are still null at that moment, so a constructor that calls,
        // for example, api() or menus() here would get null.
        this.contexts = new ContextManagerImpl(this);
        this.catalog = new PermissionCatalog(this);
        this.audit = new AuditService(this);
        this.starter = new StarterSetup(this);
        this.essentialsNodes = new EssentialsNodeMigration(this);
        this.sync = new MessagingService(this);
        this.verbose = new VerboseService(this);
        this.prompts = new Prompts(this);
        this.injector = new PermissibleInjector(this);
        this.theme = new Theme(config, plugin.getLogger());
        // The theme is reloaded before the menu manager is constructed on the next line.
        theme.reload();
        this.menus = new MenuManager(this);
        this.commands = new CommandService(this);
        this.transfer = new TransferService(this);
        this.hooks = new HookManager(this);
        this.tasks = new TaskManager(this);
        this.api = new ApiImpl(this);
    }

    public ShadowPermissionsPlugin plugin() {
        return plugin;
    }

    public Logger logger() {
        // Delegates on each call rather than caching, so it always returns the plugin's current
        // logger.
        return plugin.getLogger();
    }

    public Config config() {
        return config;
    }

    public LangService lang() {
        return lang;
    }

    public StorageService storage() {
        return storage;
    }

    public HolderStore holders() {
        return holders;
    }

    public Calculator calculator() {
        return calculator;
    }

    public ContextManagerImpl contexts() {
        return contexts;
    }

    public PermissionCatalog catalog() {
        return catalog;
    }

    public StarterSetup starter() {
        return starter;
    }

    public EssentialsNodeMigration essentialsNodes() {
        return essentialsNodes;
    }

    public AuditService audit() {
        return audit;
    }

    public MessagingService sync() {
        return sync;
    }

    public PermissibleInjector injector() {
        return injector;
    }

    public VerboseService verbose() {
        return verbose;
    }

    public Prompts prompts() {
        return prompts;
    }

    public Theme theme() {
        return theme;
    }

    public MenuManager menus() {
        return menus;
    }

    public CommandService commands() {
        return commands;
    }

    public TransferService transfer() {
        return transfer;
    }

    public HookManager hooks() {
        return hooks;
    }

    public TaskManager tasks() {
        return tasks;
    }

    public ApiImpl api() {
        return api;
    }

    /**
     * Reads the volatile flag, so threads other than the one that set it see the latest value.
     */
    public boolean isSafeMode() {
        return safeMode;
    }

    /**
     * The plugin sets this to true during enable when storage fails to connect and fail-safe is
     * on. Nothing shown here sets it back to false.
     */
    public void setSafeMode(boolean safeMode) {
        this.safeMode = safeMode;
    }

    /**
     * Reads the config field on each call, so a change to that field shows up without rebuilding
     * this container.
     */
    public boolean debug() {
        return config.debug;
    }
}
