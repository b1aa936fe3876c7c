/* Stand-in server (not Paper): the host part that loads and runs the plugin jar, no more. */
package net.lorletix.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.configuration.ServerConfiguration;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Loads one plugin jar into a server folder and reads typed lines from standard input:
 * a console command, or a host line starting with '@' (see README).
 */
public final class StandInServer implements Server {
    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final Scheduler scheduler = new Scheduler();
    private final Plugins plugins = new Plugins(this);
    private final Console console = new Console();
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, UUID> known = new ConcurrentHashMap<>();
    private final Map<UUID, String> operators = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private volatile boolean running = true;

    StandInServer(File folder) {
        this.folder = folder;
        for (World world : List.of(new StandInWorld("world", World.Environment.NORMAL),
                new StandInWorld("world_nether", World.Environment.NETHER),
                new StandInWorld("world_the_end", World.Environment.THE_END))) {
            worlds.put(world.getName(), world);
        }
        loadOps();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -jar stand-in-server.jar <server-folder> <plugin.jar> [stand-in plugin...]");
            System.exit(2);
        }
        Out.installLogging();
        StandInServer server = new StandInServer(new File(args[0]));
        server.folder.mkdirs();
        Bukkit.setServer(server);
        LOG.info("Starting stand-in server in " + server.folder.getAbsolutePath());
        JavaPlugin plugin = server.plugins.load(new File(args[1]));
        // Further arguments name stand-in plugins that are enabled first, as a soft dependency is.
        for (int i = 2; i < args.length; i++) {
            String name = args[i];
            server.onMain(() -> server.standInPlugin(new String[] {"plugin", name}));
        }
        server.onMain(() -> server.plugins.enable(plugin));
        LOG.info("Done; type console commands, or @help for host lines");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.handle(line.strip());
        }
        server.stop();
        System.exit(0);
    }

    File pluginsFolder() {
        return new File(folder, "plugins");
    }

    Scheduler scheduler() {
        return scheduler;
    }

    /** Runs on the main thread and waits for it. */
    private <T> T onMain(Callable<T> work) throws Exception {
        Future<T> future = scheduler.main.submit(work);
        try {
            return future.get(120, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException failure) {
            throw failure.getCause() instanceof Exception e ? e : new RuntimeException(failure.getCause());
        }
    }

    private void onMain(Runnable work) throws Exception {
        onMain(() -> {
            work.run();
            return null;
        });
    }

    private void stop() throws Exception {
        if (!running) {
            return;
        }
        running = false;
        LOG.info("Stopping server");
        onMain(() -> {
            for (StandInPlayer player : new ArrayList<>(online.values())) {
                quit(player);
            }
            plugins.disableAll();
        });
        scheduler.shutdown();
    }

    // --- typed lines ---------------------------------------------------------

    void handle(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        try {
            if (!line.startsWith("@")) {
                onMain(() -> dispatch(console, line));
                return;
            }
            String[] words = line.substring(1).split("\\s+");
            String verb = words[0].toLowerCase(Locale.ROOT);
            if (verb.equals("join")) {
                // As a server does: the login event off the main thread, then the join on it.
                AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(words[1], offlineId(words[1]));
                // The login result set on the event is never read, so a listener that disallows
                // the login does not stop the join that follows, unlike a real server, which
                // refuses the connection.
                CompletableFuture.runAsync(() -> plugins.callEvent(login)).get(60, TimeUnit.SECONDS);
            }
            switch (verb) {
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "stop" -> stop();
                case "chat" -> chat(player(words[1]), rest(line, 2));
                case "plugin" -> onMain(() -> standInPlugin(words));
                case "service" -> service(words);
                default -> onMain(() -> hostLine(verb, words, line));
            }
        } catch (Exception failure) {
            LOG.log(Level.WARNING, "Line failed: " + line, failure);
        }
    }

    private static String rest(String line, int skipWords) {
        String[] parts = line.strip().split("\\s+", skipWords + 1);
        return parts.length > skipWords ? parts[skipWords] : "";
    }

    private void hostLine(String verb, String[] words, String line) {
        switch (verb) {
            case "join" -> join(words[1], words.length > 2 ? Locale.forLanguageTag(words[2].replace('_', '-')) : Locale.US);
            case "quit" -> quit(player(words[1]));
            case "cmd" -> dispatch(player(words[1]), rest(line, 2));
            case "tab" -> tab(words[1].equalsIgnoreCase("console") ? console : player(words[1]), rest(line, 2));
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left");
            case "close" -> player(words[1]).closeInventory();
            case "menu" -> showMenu(player(words[1]));
            case "has" -> Out.line("[has] " + words[1] + " " + words[2] + " = " + player(words[1]).hasPermission(words[2]));
            case "world" -> changeWorld(player(words[1]), words[2]);
            case "gamemode" -> changeGameMode(player(words[1]), GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "op", "deop" -> {
                OfflinePlayer target = getOfflinePlayer(words[1]);
                target.setOp(verb.equals("op"));
                Out.line("[op] " + words[1] + " is " + (verb.equals("op") ? "now" : "no longer") + " an operator");
            }
            case "papi" -> Out.line("[papi] " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(
                    getOfflinePlayer(words[1]), rest(line, 2)));
            case "listen" -> plugins.watched.add(words[1]);
            case "cancel" -> {
                if (words.length > 2 && words[2].equalsIgnoreCase("off")) {
                    plugins.cancelled.remove(words[1]);
                } else {
                    plugins.cancelled.add(words[1]);
                }
                Out.line("[host] cancelling " + plugins.cancelled);
            }
            case "help" -> Out.line("[help] console command | @join <name> [locale] | @quit <name> | @cmd <name> <command>"
                    + " | @chat <name> <text> | @click <name> <slot> [left|right|shift|shift-right|middle]"
                    + " | @close <name> | @menu <name> | @has <name> <node> | @world <name> <world>"
                    + " | @gamemode <name> <mode> | @op <name> | @deop <name> | @plugin <Name> [version] [node...]"
                    + " | @papi <name> <text> | @listen <EventName> | @cancel <EventName> [off] | @service <Service> <method> [arg...] | @tab <name|console> <command> | @wait <seconds> | @stop");
            default -> Out.line("[host] unknown host line: " + line);
        }
    }

    private StandInPlayer player(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        throw new IllegalArgumentException("no online player " + name);
    }

    private void join(String name, Locale locale) {
        UUID id = offlineId(name);
        known.put(name.toLowerCase(Locale.ROOT), id);
        StandInPlayer player = new StandInPlayer(this, id, name, locale, worlds.get("world"));
        online.put(id, player);
        plugins.callEvent(new PlayerJoinEvent(player));
        Out.line("[host] " + name + " joined (" + id + ")");
    }

    private void quit(StandInPlayer player) {
        player.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.offline();
        Out.line("[host] " + player.getName() + " left");
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String text = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = text.split(" ", -1);
        Command command = plugins.commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || command instanceof PluginCommand owned && !owned.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        String[] args = Arrays.stream(parts, 1, parts.length).filter(arg -> !arg.isEmpty()).toArray(String[]::new);
        try {
            command.execute(sender, parts[0], args);
        } catch (Throwable failure) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + text + "'", failure);
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        String text = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = text.split(" ", -1);
        Command command = plugins.commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> options = command == null ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        Out.line("[tab] " + (options == null ? List.of() : options));
    }

    private void chat(StandInPlayer player, String message) throws Exception {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        CompletableFuture.runAsync(() -> plugins.callEvent(event)).get(60, TimeUnit.SECONDS);
        if (!event.isCancelled()) {
            // Prints the text as it was typed, so a listener's changes to the event's message or
            // format never show, unlike a real server, which sends the event's formatted message
            // to the recipients.
            Out.line("[chat] <" + player.getName() + "> " + message);
        }
    }

    private void click(StandInPlayer player, int slot, String how) {
        InventoryView view = player.openMenu();
        if (view == null) {
            Out.line("[host] " + player.getName() + " has no open inventory");
            return;
        }
        ClickType type = switch (how.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift", "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            case "middle" -> ClickType.MIDDLE;
            default -> ClickType.LEFT;
        };
        // Only the event is fired: no item moves afterwards and its cancelled state is never read,
        // unlike a real server, which applies an uncancelled click to the inventory.
        plugins.callEvent(new InventoryClickEvent(view, slot, type));
    }

    private void showMenu(StandInPlayer player) {
        InventoryView view = player.openMenu();
        if (view == null) {
            Out.line("[menu] " + player.getName() + " has no open inventory");
            return;
        }
        StandInInventory inventory = (StandInInventory) view.getTopInventory();
        Out.line("[menu] " + Out.plain(inventory.title) + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            String name = Out.plain(meta.displayName()).strip();
            List<Component> lore = meta.lore() == null ? List.of() : meta.lore();
            if (name.isEmpty() && lore.isEmpty()) {
                continue;
            }
            StringBuilder text = new StringBuilder("[menu] " + slot + ": " + item.getType() + " \"" + name + "\"");
            for (Component line : lore) {
                text.append(" | ").append(Out.plain(line));
            }
            Out.line(text.toString());
        }
    }

    private void changeWorld(StandInPlayer player, String name) {
        World to = worlds.computeIfAbsent(name, key -> new StandInWorld(key, key.endsWith("_nether")
                ? World.Environment.NETHER : key.endsWith("_the_end") ? World.Environment.THE_END : World.Environment.NORMAL));
        player.world(to);
        plugins.callEvent(new PlayerChangedWorldEvent(player));
        Out.line("[host] " + player.getName() + " is now in " + name);
    }

    private void changeGameMode(StandInPlayer player, GameMode mode) {
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(player);
        plugins.callEvent(event);
        if (!event.isCancelled()) {
            player.gameMode(mode);
            Out.line("[host] " + player.getName() + " is now in " + mode);
        }
    }

    /** Enables a plain stand-in plugin by name, e.g. Vault or PlaceholderAPI, declaring the nodes given. */
    private void standInPlugin(String[] words) {
        String name = words[1];
        String version = words.length > 2 ? words[2] : "1.0";
        List<Permission> nodes = new ArrayList<>();
        for (int i = 3; i < words.length; i++) {
            nodes.add(new Permission(words[i], "", null));
        }
        JavaPlugin plugin = name.equals("LuckPerms") ? new LuckPermsStandIn() : new JavaPlugin() {
        };
        plugins.add(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName(), List.of(), nodes),
                getClass().getClassLoader());
        plugins.enable(plugin);
    }

    /** Calls a method of a registered service with typed arguments and prints the result. */
    private void service(String[] words) throws Exception {
        RegisteredServiceProvider<?> registration = null;
        for (RegisteredServiceProvider<?> candidate : plugins.getRegistrations(null)) {
            Class<?> type = candidate.getService();
            if (type.getName().equals(words[1]) || type.getSimpleName().equals(words[1])) {
                registration = candidate;
            }
        }
        if (registration == null) {
            Out.line("[service] no service " + words[1]);
            return;
        }
        Object target = registration.getProvider();
        Class<?> type = registration.getService();
        // "groups.create" first calls groups() and then create(...) on what it returns.
        String[] path = words[2].split("\\.");
        for (int i = 0; i < path.length - 1; i++) {
            Method step = type.getMethod(path[i]);
            Object owner = target;
            target = onMain(() -> step.invoke(owner));
            type = step.getReturnType();
        }
        Object receiver = target;
        String name = path[path.length - 1];
        String[] args = Arrays.copyOfRange(words, 3, words.length);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            try {
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(args[i], method.getParameterTypes()[i]);
                }
            } catch (RuntimeException mismatch) {
                continue;
            }
            Object result = onMain(() -> method.invoke(receiver, values));
            if (result instanceof CompletableFuture<?> future) {
                result = future.get(60, TimeUnit.SECONDS);
            }
            if (result instanceof Optional<?> optional) {
                result = optional.orElse(null);
            }
            Out.line("[service] " + (result instanceof Object[] array ? Arrays.toString(array) : String.valueOf(result)));
            return;
        }
        Out.line("[service] no method " + words[2] + " taking " + args.length + " argument(s) on " + words[1]);
    }

    private static final java.util.regex.Pattern CALL = java.util.regex.Pattern.compile("(\\w+)\\(([^()]*)\\)");

    /**
     * A value of an API type written as calls on that type, such as
     * {@code ownOnly(world=world_nether)} or {@code of().withExpired(true)}: a static factory,
     * then instance methods, each with at most one argument; a type with a static method taking
     * one String (such as {@code deserialize}) is built from the text itself.
     */
    private Object build(String text, Class<?> type) {
        java.util.regex.Matcher call = CALL.matcher(text);
        Object value = null;
        int at = 0;
        try {
            if (!call.lookingAt()) {
                return fromString(text, type);
            }
            while (at < text.length()) {
                if (value != null && text.charAt(at++) != '.') {
                    throw new IllegalArgumentException(text);
                }
                if (!call.region(at, text.length()).lookingAt()) {
                    throw new IllegalArgumentException(text);
                }
                Method found = null;
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(call.group(1)) && method.getParameterCount() == 1
                            && java.lang.reflect.Modifier.isStatic(method.getModifiers()) == (value == null)) {
                        found = method;
                    }
                }
                if (found == null) {
                    throw new IllegalArgumentException("no " + call.group(1) + " on " + type.getSimpleName());
                }
                value = found.invoke(value, convert(call.group(2), found.getParameterTypes()[0]));
                at = call.end();
            }
            return value;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException(text, failure);
        }
    }

    private static Object fromString(String text, Class<?> type) throws ReflectiveOperationException {
        for (Method method : type.getMethods()) {
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == String.class && method.getReturnType() == type) {
                return method.invoke(null, text);
            }
        }
        throw new IllegalArgumentException("cannot pass " + text + " as " + type.getSimpleName());
    }

    private Object convert(String text, Class<?> type) {
        if (text.equals("null")) {
            return null;
        }
        if (type == String.class && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException(text);
            }
            return Boolean.parseBoolean(text);
        }
        if (type == UUID.class) {
            return text.contains("-") ? UUID.fromString(text) : getOfflinePlayer(text).getUniqueId();
        }
        if (type == Player.class || type == CommandSender.class) {
            return text.equalsIgnoreCase("console") && type == CommandSender.class ? console : player(text);
        }
        if (type == OfflinePlayer.class) {
            return getOfflinePlayer(text);
        }
        if (type == World.class) {
            return worlds.get(text);
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
        }
        return build(text, type);
    }

    // --- operators (kept in ops.json, as a server does) ------------------------

    boolean isOp(UUID id) {
        return operators.containsKey(id);
    }

    void setOp(UUID id, String name, boolean value) {
        if (value) {
            operators.put(id, name == null ? "" : name);
        } else {
            operators.remove(id);
        }
        JsonArray out = new JsonArray();
        operators.forEach((uuid, opName) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", uuid.toString());
            entry.addProperty("name", opName);
            entry.addProperty("level", 4);
            entry.addProperty("bypassesPlayerLimit", false);
            out.add(entry);
        });
        try {
            Files.writeString(new File(folder, "ops.json").toPath(), new Gson().toJson(out));
        } catch (IOException failure) {
            LOG.warning("Could not save ops.json: " + failure);
        }
    }

    private void loadOps() {
        File file = new File(folder, "ops.json");
        if (!file.isFile()) {
            return;
        }
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                operators.put(UUID.fromString(entry.get("uuid").getAsString()), entry.get("name").getAsString());
            }
        } catch (IOException | RuntimeException failure) {
            LOG.warning("Could not read ops.json: " + failure);
        }
    }

    // --- Server --------------------------------------------------------------

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.9)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        if (player != null) {
            return player;
        }
        String name = operators.get(id);
        for (Map.Entry<String, UUID> entry : known.entrySet()) {
            if (entry.getValue().equals(id)) {
                name = entry.getKey();
            }
        }
        return new OfflineRecord(this, id, name == null || name.isEmpty() ? null : name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new OfflineRecord(this, offlineId(name), name);
    }

    @Override
    public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> out = new LinkedHashSet<>();
        for (UUID id : operators.keySet()) {
            out.add(getOfflinePlayer(id));
        }
        return out;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public CommandMap getCommandMap() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    @Override
    public ServerConfiguration getServerConfig() {
        return () -> false;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return scheduler.isMainThread();
    }

    @Override
    public boolean isGlobalTickThread() {
        return scheduler.isMainThread();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The size check applies only when the holder is non-null, so a null holder with a size
        // such as 10 is accepted here, unlike Bukkit, which throws for any custom size that is not
        // a multiple of 9 from 9 to 54.
        return new StandInInventory(owner, size, title);
    }
}
