package net.lorletix.permissions.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.lorletix.permissions.lib.bstats.charts.SimplePie;

import org.bukkit.plugin.Plugin;

/**
 * The small, null-safe facade over bStats.
 *
 * <p>No bStats class is touched until {@link #start} decides the start is
 * warranted. The library {@code Metrics} is only named inside this class.</p>
 */
public final class Metrics {

    /**
     * The bStats service id.
     */
    public static final int SERVICE_ID = 34305;

    private final Plugin plugin;
    private final int serviceId;
    /** What shouldStart returned, decided once. */
    private final boolean enabled;
    private final Map<String, Supplier<String>> simpleCharts = new LinkedHashMap<>();
    /** The running bStats instance, or null. */
    private volatile net.lorletix.permissions.lib.bstats.bukkit.Metrics official;

    Metrics(Plugin plugin, int serviceId, boolean wantedByOurConfig) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        this.enabled = shouldStart(wantedByOurConfig, serviceId);
    }

    /**
     * The plugin-wide constructor. {@code wantedByOurConfig} is the toggle the
     * operator configures.
     */
    public static Metrics create(Plugin plugin, boolean wantedByOurConfig) {
        return new Metrics(plugin, SERVICE_ID, wantedByOurConfig);
    }

    /**
     * Whether a start is warranted: the config wants it and there is an id to
     * report under.
     */
    static boolean shouldStart(boolean wantedByOurConfig, int serviceId) {
        // A service id of zero or below never starts, whatever the config says.
        return wantedByOurConfig && serviceId > 0;
    }

    /** Adds a simple pie, rendered as a plain string value. */
    public Metrics chart(String id, Supplier<String> value) {
        // Charts added after start() are never registered; only the entries present when start()
        // runs are copied. The LinkedHashMap keeps insertion order, and a repeated id replaces the
        // earlier supplier.
        simpleCharts.put(id, value);
        return this;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean running() {
        return official != null;
    }

    /**
     * Builds and registers collection if the start is warranted. Disabled,
     * missing id or already running are no-ops. A failure is only ever a
     * warning; the plugin keeps running either way.
     */
    public synchronized void start() {
        // Both checks sit under the same lock as stop(), so two concurrent starts cannot build two
        // instances.
        if (!enabled || official != null) {
            return;
        }
        try {
            var bStats = new net.lorletix.permissions.lib.bstats.bukkit.Metrics(plugin, serviceId);
            for (var chart : simpleCharts.entrySet()) {
                bStats.addCustomChart(new SimplePie(chart.getKey(), chart.getValue()::get));
            }
            // Published only after every chart is added, so running() never reports an instance
            // whose charts are still being registered. If anything above throws, official stays
            // null and a later start() retries.
            this.official = bStats;
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().warning(
                    "bStats did not start (the plugin keeps running): " + failure);
        }
    }

    /** Shuts down the bStats instance, if one is running. */
    public synchronized void stop() {
        // Clearing the field before calling shutdown means running() is already false while
        // shutdown runs, and start() can build a fresh instance later even if shutdown throws.
        var bStats = this.official;
        this.official = null;
        if (bStats == null) {
            return;
        }
        try {
            bStats.shutdown();
        } catch (RuntimeException ignored) {
            // Shutdown failures are ignored.
        }
    }
}
