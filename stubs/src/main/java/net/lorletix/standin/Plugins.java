/* Stand-in server (not Paper): the host part that loads and runs the plugin jar, no more. */
package net.lorletix.standin;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugins, their commands, permissions, event handlers and services. */
final class Plugins implements PluginManager, ServicesManager, CommandMap {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** In the order they were enabled, so they are disabled in reverse. */
    private final List<Plugin> enabled = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    /** Simple names of events that another plugin's listener cancels (the @cancel host line). */
    final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /** Simple names of events printed as they are fired (the @listen host line). */
    final Set<String> watched = ConcurrentHashMap.newKeySet();

    private record Handler(Class<? extends Event> type, EventHandler meta, Listener listener, Method method, Plugin plugin) {
    }

    Plugins(StandInServer server) {
        this.server = server;
    }

    /** Loads a plugin jar (or folder) through its plugin.yml, in a class loader of its own. */
    JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration yml = new YamlConfiguration();
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(jar + " has no plugin.yml");
        }
        try (InputStreamReader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            yml.load(reader);
        }
        List<String> authors = new ArrayList<>(yml.getStringList("authors"));
        if (yml.getString("author") != null) {
            authors.add(0, yml.getString("author"));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml.getString("name"),
                yml.getString("version"), yml.getString("main"), authors, declared(yml.getConfigurationSection("permissions")));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        add(plugin, description, loader);
        ConfigurationSection section = yml.getConfigurationSection("commands");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                PluginCommand command = new PluginCommand(name, plugin);
                command.setAliases(section.getStringList(name + ".aliases"));
                commands.put(name.toLowerCase(Locale.ROOT), command);
                for (String alias : command.getAliases()) {
                    commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                }
            }
        }
        return plugin;
    }

    static List<Permission> declared(ConfigurationSection section) {
        List<Permission> out = new ArrayList<>();
        if (section != null) {
            // Node names hold dots, so each entry is read as a whole rather than by path.
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                ConfigurationSection body = entry.getValue() instanceof ConfigurationSection child ? child : null;
                PermissionDefault value = body == null ? null : PermissionDefault.getByName(body.getString("default", "op"));
                out.add(new Permission(entry.getKey(), body == null ? "" : body.getString("description"), value));
            }
        }
        return out;
    }

    void add(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        File folder = new File(server.pluginsFolder(), description.getName());
        plugin.init(server, description, folder, loader, name -> {
            Command command = commands.get(name.toLowerCase(Locale.ROOT));
            return command instanceof PluginCommand owned && owned.getPlugin() == plugin ? owned : null;
        });
        plugins.put(description.getName(), plugin);
        for (Permission permission : description.getPermissions()) {
            addPermission(permission);
        }
    }

    void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin);
        plugin.setEnabled(true);
        enabled.add(plugin);
        try {
            plugin.onEnable();
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin, failure);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    void disableAll() {
        List<Plugin> all = new ArrayList<>(enabled);
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        // Unlike Bukkit, which fires a PluginDisableEvent for each plugin it disables, this method
        // fires no event; it cancels the plugin's tasks and removes its handlers and services.
        plugin.getLogger().info("Disabling " + plugin);
        ((JavaPlugin) plugin).setEnabled(false);
        enabled.remove(plugin);
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, failure);
        }
        server.scheduler().cancelAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler meta = method.getAnnotation(EventHandler.class);
            if (meta == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler((Class<? extends Event>) method.getParameterTypes()[0], meta, listener, method, plugin));
        }
    }

    @Override
    public void callEvent(Event event) {
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.type().isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.meta().priority()));
        // Any cancellable event whose simple name is in cancelled is marked cancelled before the
        // first handler runs, which Bukkit never does. As a result, handlers with ignoreCancelled
        // set are skipped for it.
        if (event instanceof Cancellable cancellable && cancelled.contains(event.getClass().getSimpleName())) {
            cancellable.setCancelled(true);
        }
        if (watched.contains(event.getClass().getSimpleName())) {
            Out.line("[event] " + describe(event));
        }
        for (Handler handler : matching) {
            if (handler.meta().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                Logger.getLogger(handler.plugin().getName()).log(Level.SEVERE, "Could not pass event "
                        + event.getEventName() + " to " + handler.plugin().getName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /** The event's class and what its getters answer, as a listening plugin would read them. */
    private static String describe(Event event) {
        StringBuilder text = new StringBuilder(event.getEventName()).append(' ');
        for (Method getter : event.getClass().getMethods()) {
            String name = getter.getName();
            if (getter.getParameterCount() == 0 && name.startsWith("get") && getter.getDeclaringClass() == event.getClass()
                    && !name.equals("getHandlers")) {
                try {
                    text.append(name.substring(3, 4).toLowerCase(Locale.ROOT)).append(name.substring(4)).append('=')
                            .append(getter.invoke(event)).append(' ');
                } catch (ReflectiveOperationException unreadable) {
                    text.append(name).append("=? ");
                }
            }
        }
        return text.toString().trim();
    }

    @Override
    public Set<Permission> getPermissions() {
        return new LinkedHashSet<>(permissions.values());
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        String key = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.putIfAbsent(key, permission) != null) {
            throw new IllegalArgumentException("The permission " + key + " is already defined!");
        }
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        // The namespaced key keeps the prefix and name in the case given, while Bukkit's command
        // map lowercases both before it registers them.
        commands.put(fallbackPrefix + ":" + command.getName(), command);
        boolean free = commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command) == null;
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        return free;
    }

    // --- services -----------------------------------------------------------

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The priority argument is dropped, so registrations keep only the order they were added
        // in, unlike Bukkit's services manager, which ranks providers by priority.
        services.add(new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public Collection<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : services) {
            if (plugin == null || registration.getPlugin() == plugin) {
                out.add(registration);
            }
        }
        return out;
    }
}
