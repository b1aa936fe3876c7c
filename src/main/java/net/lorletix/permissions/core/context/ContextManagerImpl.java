/*
 * Builds the context set for a player from the configured server id, the static contexts, the
 * world, dimension and gamemode, and the registered calculators, and caches it per player UUID
 * along with the time it was built. current() returns a cached set while it is younger than the
 * age limit and otherwise calls compute(). offline() builds one shared set that holds only the
 * server and static entries. refresh() drops a player's cache, recomputes the set, stores it on
 * the loaded user and then has the injector refresh that player.
 */
package net.lorletix.permissions.core.context;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.model.ContextSet;
import net.lorletix.permissions.api.service.ContextManager;
import net.lorletix.permissions.core.config.Config;
import net.lorletix.permissions.core.model.UserImpl;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Builds the {@link ContextSet} describing a player's current situation and
 * caches the built set per player for up to one second.
 *
 * <p>Calculators that throw are disabled until they are registered again; any
 * registration change drops every cached set.</p>
 */
public final class ContextManagerImpl implements ContextManager {
    private static final long MAX_AGE_MILLIS = 1000L;
    private final ShadowPerms core;
    private record Situation(ContextSet set, long builtAt) {}
    private final CopyOnWriteArrayList<ContextCalculator> calculators = new CopyOnWriteArrayList<>();
    /**
     * Calculators that compute() skips because they threw. Only register or unregister removes an
     * entry, so a failing calculator stays in the list but adds nothing.
     */
    private final Set<ContextCalculator> broken = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Situation> situations = new ConcurrentHashMap<>();
    /**
     * Built lazily by offline() and reset to null only by invalidateAll. Until then it reflects
     * the configuration that was read when it was built.
     */
    private volatile ContextSet offline;
    /**
     * Creates the context manager.
     *
     * @param core the core providing the configuration and the live situation of online players
     */
    public ContextManagerImpl(final ShadowPerms core) {
        this.core = core;
    }

    @Override
    public ContextSet current(final Player player) {
        if (player == null) {
            return this.offline();
        }
        final UUID id = player.getUniqueId();
        final long now = System.currentTimeMillis();
        final Situation cached = this.situations.get(id);
        // The time is read once before the lookup, and a set exactly MAX_AGE_MILLIS old counts as
        // stale. For example, a set built at 5000 is served up to 5999 and rebuilt at 6000.
        if (cached != null && now - cached.builtAt() < MAX_AGE_MILLIS) {
            return cached.set();
        }
        final ContextSet computed = this.compute(player);
        // Two callers that miss at the same moment each compute a set and return their own. The
        // later put is the one that stays cached.
        this.situations.put(id, new Situation(computed, now));
        return computed;
    }

    /**
     * Forgets a player's cached situation so the next {@link #current(Player)}
     * recalculates.
     *
     * @param player the player
     */
    public void invalidate(final UUID player) {
        this.situations.remove(player);
    }

    /**
     * Forgets every cached situation and the cached offline set.
     */
    public void invalidateAll() {
        this.situations.clear();
        this.offline = null;
    }

    private ContextSet compute(final Player player) {
        final Config config = this.core.config();
        final ContextSet.Builder builder = ContextSet.builder();
        // Entries go into the builder in this order: server, static, world, dimension, gamemode,
        // then calculators.
        if (config.contextServer) {
            builder.add("server", config.serverId);
        }
        for (final Map.Entry<String, String> entry : config.staticContexts.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        final World world = player.getWorld();
        if (config.contextWorld) {
            builder.add("world", world.getName());
        }
        if (config.contextDimension) {
            builder.add("dimension", world.getEnvironment().name());
        }
        if (config.contextGamemode) {
            builder.add("gamemode", player.getGameMode().name());
        }
        for (final ContextCalculator calculator : this.calculators) {
            if (this.broken.contains(calculator)) {
                continue;
            }
            try {
                // Each calculator receives the builder's add method as its sink, so its pairs join
                // the same set as the built-in keys.
                calculator.calculate(player, builder::add);
            } catch (final Exception exception) {
                this.broken.add(calculator);
                this.core.logger()
                    .log(Level.WARNING, "Context calculator "
                        + calculator.getClass().getName()
                        + " threw an exception and has been disabled", exception);
            }
        }
        return builder.build();
    }
    @Override
    public ContextSet offline() {
        // The volatile field is read once into a local, so a concurrent invalidateAll cannot turn
        // the checked value into a null return. Racing callers may each build a set, and the last
        // write wins.
        final ContextSet cached = this.offline;
        if (cached != null) {
            return cached;
        }
        final Config config = this.core.config();
        final ContextSet.Builder builder = ContextSet.builder();
        if (config.contextServer) {
            builder.add("server", config.serverId);
        }
        for (final Map.Entry<String, String> entry : config.staticContexts.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        final ContextSet built = builder.build();
        this.offline = built;
        return built;
    }
    /**
     * The current situation for an internal user: the live situation of its
     * online player, or the offline set when that player is not online.
     *
     * @param user the internal user
     * @return the user's current context set
     */
    public ContextSet situationOf(final UserImpl user) {
        // A null lookup result means the player is not online on this server.
        final Player player = this.core.plugin().getServer().getPlayer(user.uniqueId());
        return player == null ? this.offline() : this.current(player);
    }
    @Override
    public void register(final ContextCalculator calculator) {
        // addIfAbsent keeps duplicates out of the list. Registering a broken calculator again also
        // clears its broken mark, which re-enables it.
        this.calculators.addIfAbsent(calculator);
        this.broken.remove(calculator);
        this.invalidateAll();
    }
    @Override
    public void unregister(final ContextCalculator calculator) {
        this.calculators.remove(calculator);
        this.broken.remove(calculator);
        this.invalidateAll();
    }
    @Override
    public Set<String> knownKeys() {
        final Config config = this.core.config();
        final Set<String> keys = new LinkedHashSet<>();
        if (config.contextServer) {
            keys.add("server");
        }
        if (config.contextWorld) {
            keys.add("world");
        }
        if (config.contextDimension) {
            keys.add("dimension");
        }
        if (config.contextGamemode) {
            keys.add("gamemode");
        }
        // The LinkedHashSet keeps the first insertion and drops duplicates. A static key named
        // "world" therefore keeps its earlier built-in position.
        keys.addAll(config.staticContexts.keySet());
        for (final ContextCalculator calculator : this.calculators) {
            keys.addAll(calculator.keys());
        }
        return keys;
    }
    @Override
    public Set<String> suggestions(final String key) {
        // The key is lowercased before the switch, and that lowercase form is also what the static
        // lookup and the calculators receive. For example, "World" matches the world case.
        final String wanted = key.toLowerCase(Locale.ROOT);
        final Set<String> values = new LinkedHashSet<>();
        switch (wanted) {
            case "server" -> values.add(this.core.config().serverId);
            case "world" -> {
                for (final World world : this.core.plugin().getServer().getWorlds()) {
                    values.add(world.getName());
                }
            }
            case "dimension" -> {
                for (final World.Environment environment : World.Environment.values()) {
                    // Dimension and gamemode suggestions are the enum names in lowercase.
                    values.add(environment.name().toLowerCase(Locale.ROOT));
                }
            }
            case "gamemode" -> {
                for (final GameMode mode : GameMode.values()) {
                    values.add(mode.name().toLowerCase(Locale.ROOT));
                }
            }
            default -> {
                final String staticValue = this.core.config().staticContexts.get(wanted);
                if (staticValue != null) {
                    values.add(staticValue);
                }
            }
        }
        // Every calculator is asked about every key, including the built-in ones. Their values are
        // appended after the built-in values, and duplicates are dropped.
        for (final ContextCalculator calculator : this.calculators) {
            values.addAll(calculator.suggestions(wanted));
        }
        return values;
    }
    @Override
    public void refresh(final Player player) {
        // Invalidating first makes the current() call below recompute rather than return a set up
        // to a second old. If no user is loaded, the cache is still dropped and the method
        // returns.
        this.invalidate(player.getUniqueId());
        final UserImpl user = this.core.holders().user(player.getUniqueId());
        if (user == null) {
            return;
        }
        final ContextSet situation = this.current(player);
        user.data(situation);
        this.core.injector().refresh(player);
    }
}
