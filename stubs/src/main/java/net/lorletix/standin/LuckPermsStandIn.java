/* Stand-in for the LuckPerms plugin (not the real one): serves the LuckPerms API members a migration reads, from a data file. */
package net.lorletix.standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.Context;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.track.Track;
import net.luckperms.api.track.TrackManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Enabled by {@code @plugin LuckPerms}. Reads {@code plugins/LuckPerms/api-data.json}
 * ({@code groups}, {@code tracks}, {@code users}, each with {@code nodes} of {@code key},
 * {@code value}, {@code contexts} and {@code expiry}) and registers an API over it with
 * LuckPermsProvider and the services manager, as LuckPerms does.
 */
final class LuckPermsStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        JsonObject data;
        try {
            File file = new File(getDataFolder(), "api-data.json");
            data = file.isFile() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException unreadable) {
            throw new IllegalStateException("LuckPerms stand-in: unreadable api-data.json", unreadable);
        }
        Set<Group> groups = new LinkedHashSet<>();
        for (JsonObject group : objects(data, "groups")) {
            groups.add(proxy(Group.class, Map.of(
                    "getName", group.get("name").getAsString(),
                    "getDisplayName", group.has("displayName") ? group.get("displayName").getAsString() : NULL,
                    "getWeight", group.has("weight") ? OptionalInt.of(group.get("weight").getAsInt()) : OptionalInt.empty(),
                    "getNodes", nodes(group))));
        }
        Set<Track> tracks = new LinkedHashSet<>();
        for (JsonObject track : objects(data, "tracks")) {
            List<String> ladder = new ArrayList<>();
            track.getAsJsonArray("groups").forEach(element -> ladder.add(element.getAsString()));
            tracks.add(proxy(Track.class, Map.of("getName", track.get("name").getAsString(), "getGroups", ladder)));
        }
        Map<UUID, User> users = new LinkedHashMap<>();
        for (JsonObject user : objects(data, "users")) {
            users.put(UUID.fromString(user.get("uuid").getAsString()), proxy(User.class, Map.of(
                    "getUsername", user.has("username") ? user.get("username").getAsString() : NULL,
                    "getPrimaryGroup", user.has("primaryGroup") ? user.get("primaryGroup").getAsString() : "default",
                    "getNodes", nodes(user))));
        }
        CompletableFuture<Void> done = CompletableFuture.completedFuture(null);
        GroupManager groupManager = proxy(GroupManager.class, Map.of("loadAllGroups", done, "getLoadedGroups", groups));
        TrackManager trackManager = proxy(TrackManager.class, Map.of("loadAllTracks", done, "getLoadedTracks", tracks));
        UserManager userManager = proxy(UserManager.class, Map.of(
                "getUniqueUsers", CompletableFuture.completedFuture(Set.copyOf(users.keySet())),
                "loadUser", (Answer) args -> CompletableFuture.completedFuture(users.get((UUID) args[0]))));
        LuckPerms api = proxy(LuckPerms.class, Map.of("getGroupManager", groupManager,
                "getTrackManager", trackManager, "getUserManager", userManager));
        provider("register", api);
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    /** LuckPermsProvider's registration is not public; a LuckPerms plugin reaches it reflectively. */
    private static void provider(String method, Object... args) {
        try {
            Method target = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(method)
                    : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            target.setAccessible(true);
            target.invoke(null, args);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("could not " + method + " the LuckPerms API", failure);
        }
    }

    private static List<JsonObject> objects(JsonObject data, String name) {
        List<JsonObject> out = new ArrayList<>();
        if (data.has(name)) {
            for (JsonElement element : data.getAsJsonArray(name)) {
                out.add(element.getAsJsonObject());
            }
        }
        return out;
    }

    private static List<Node> nodes(JsonObject holder) {
        List<Node> out = new ArrayList<>();
        JsonArray nodes = holder.has("nodes") ? holder.getAsJsonArray("nodes") : new JsonArray();
        for (JsonElement element : nodes) {
            JsonObject node = element.getAsJsonObject();
            List<Context> contexts = new ArrayList<>();
            if (node.has("contexts")) {
                node.getAsJsonObject("contexts").entrySet().forEach(entry -> contexts.add(proxy(Context.class,
                        Map.of("getKey", entry.getKey(), "getValue", entry.getValue().getAsString()))));
            }
            long expiry = node.has("expiry") ? node.get("expiry").getAsLong() : 0;
            out.add(proxy(Node.class, Map.of(
                    "getKey", node.get("key").getAsString(),
                    "getValue", !node.has("value") || node.get("value").getAsBoolean(),
                    "getContexts", proxy(ImmutableContextSet.class, Map.of("iterator", (Answer) args -> contexts.iterator())),
                    "getExpiry", expiry > 0 ? Instant.ofEpochMilli(expiry) : NULL)));
        }
        return out;
    }

    /** An answer computed from the call's arguments. */
    private interface Answer {
        Object answer(Object[] args);
    }

    /** Stands for a null answer, which Map.of cannot hold. */
    private static final Object NULL = new Object();

    /** An instance of the interface answering the named methods; default methods run as written. */
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        InvocationHandler handler = (self, method, args) -> {
            Object answer = answers.get(method.getName());
            if (answer != null) {
                Object value = answer instanceof Answer computed ? computed.answer(args) : answer;
                return value == NULL ? null : value;
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(self, method, args);
            }
            return switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(self);
                // Proxies compare by identity here, so two nodes or contexts built from the same
                // data are unequal. LuckPerms's own nodes and contexts compare by value.
                case "equals" -> self == args[0];
                case "toString" -> type.getSimpleName() + answers.keySet();
                // Any other abstract method of these interfaces throws here, whereas the real
                // LuckPerms API implements them all.
                default -> throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName()
                        + " is not served by the LuckPerms stand-in");
            };
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
