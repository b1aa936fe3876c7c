package net.lorletix.permissions.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.lorletix.permissions.ShadowPerms;
import net.lorletix.permissions.api.event.ShadowNodeChangeEvent;
import net.lorletix.permissions.api.event.ShadowUserRecalculateEvent;
import net.lorletix.permissions.api.model.Node;
import net.lorletix.permissions.api.model.NodeType;
import net.lorletix.permissions.core.model.GroupImpl;
import net.lorletix.permissions.core.model.HolderStore;
import net.lorletix.permissions.core.model.UserImpl;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Folia-compatible scheduling facade.
 *
 * <p>Work is always scheduled on the global, entity or async scheduler, and
 * Folia is detected at runtime so the same jar runs on Paper.
 */
public final class TaskManager {

    private static final long MILLIS_PER_TICK = 50L;

    private final ShadowPerms core;
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private final boolean folia;

    private long lastSyncPoll;

    public TaskManager(ShadowPerms core) {
        this.core = core;
        this.folia = detectFolia();
    }

    private static boolean detectFolia() {
        try {
            // This class exists only on Folia; its presence decides the inline-thread checks in
            // onSenderThread.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    private Plugin plugin() {
        return core.plugin();
    }

    private Server server() {
        return core.plugin().getServer();
    }

    // --- global scheduler -------------------------------------------------

    /** Runs on the global region (the main thread on Paper). */
    public void global(Runnable task) {
        // Bukkit refuses to schedule for a disabled plugin, so after disable the task is silently
        // dropped.
        if (!plugin().isEnabled()) {
            return;
        }
        server().getGlobalRegionScheduler().run(plugin(), t -> task.run());
    }

    // --- entity scheduler -------------------------------------------------

    /** Runs on the thread owning the entity (the main thread on Paper). */
    public void player(Player player, Runnable task) {
        playerLater(player, task, 0L);
    }

    public void playerLater(Player player, Runnable task, long ticks) {
        if (!plugin().isEnabled()) {
            return;
        }
        if (player == null) {
            // With no player, the task falls back to the global region, keeping the same delay.
            if (ticks <= 0) {
                global(task);
            } else {
                server().getGlobalRegionScheduler().runDelayed(plugin(), t -> task.run(), ticks);
            }
            return;
        }

        // When the entity is retired before the task runs, it still runs on
        // the global region.
        Runnable retired = () -> global(task);
        // The retired callback covers an entity removed after scheduling, and the null check below
        // covers one already gone. Together they ensure the task still runs once.
        ScheduledTask scheduled = ticks <= 0
                ? player.getScheduler().run(plugin(), t -> task.run(), retired)
                : player.getScheduler().runDelayed(plugin(), t -> task.run(), retired, ticks);

        // The entity scheduler returns null when the entity is already gone.
        if (scheduled == null) {
            global(task);
        }
    }

    /** Runs on the player's owning thread, inline when already on it. */
    public void onPlayerThread(Player player, Runnable task) {
        if (player == null) {
            // A null player is passed on, and player() routes it to the global region.
            player(player, task);
            return;
        }
        // Runs inline only when this thread owns the player's region. Otherwise touching the
        // player here would cross threads on Folia.
        if (server().isOwnedByCurrentRegion(player)) {
            task.run();
            return;
        }
        player(player, task);
    }

    /**
     * Schedules onto the thread that owns the recipient of a response:
     * the player's entity thread, or the global region for the console.
     */
    public void forSender(CommandSender sender, Runnable task) {
        if (sender instanceof Player player) {
            player(player, task);
        } else {
            global(task);
        }
    }

    /**
     * As {@link #forSender} but runs inline when already on the right thread.
     */
    public void onSenderThread(CommandSender sender, Runnable task) {
        if (sender instanceof Player player) {
            onPlayerThread(player, task);
            return;
        }
        // On Folia the console belongs to the global tick thread; on Paper it belongs to the
        // primary thread.
        boolean here = folia ? server().isGlobalTickThread() : server().isPrimaryThread();
        if (here) {
            task.run();
        } else {
            global(task);
        }
    }

    // --- async scheduler --------------------------------------------------

    /** Runs off the tick threads. */
    public void async(Runnable task) {
        if (!plugin().isEnabled()) {
            return;
        }
        server().getAsyncScheduler().runNow(plugin(), t -> task.run());
    }

    // --- maintenance ------------------------------------------------------

    /** Starts every recurring task: expiry sweep, autosave, sync polling, housekeeping. */
    public void startAll() {
        // Config values are in seconds and converted to ticks. The minimum of 1 stops a zero
        // interval from becoming a zero-period task.
        int expiry = Math.max(1, core.config().expiryInterval);
        schedule(this::sweepExpired, expiry * 20L, expiry * 20L);

        // Flush pending permission changes every two seconds.
        schedule(core.holders()::flushDirty, 40L, 40L);

        if (core.config().autosaveInterval > 0) {
            long ticks = core.config().autosaveInterval * 20L;
            schedule(this::autosave, ticks, ticks);
        }
        if (core.config().snapshotInterval > 0) {
            long ticks = core.config().snapshotInterval * 20L;
            schedule(() -> core.transfer().writeSnapshot(), ticks, ticks);
        }
        if (core.sync().isEnabled()) {
            // The poll itself runs each second but only does work when the adaptive
            // delay has elapsed (see pollSync).
            schedule(this::pollSync, 60L, 20L);
        }
        schedule(this::housekeeping, 1200L, 1200L);
    }

    public void stopAll() {
        for (ScheduledTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    private void schedule(Runnable task, long delay, long period) {
        // Every repeating task runs on the async scheduler, with ticks converted to milliseconds
        // at 50ms each. Delay and period are clamped to at least one tick.
        tasks.add(server().getAsyncScheduler()
                .runAtFixedRate(plugin(), t -> task.run(),
                        Math.max(1L, delay) * MILLIS_PER_TICK,
                        Math.max(1L, period) * MILLIS_PER_TICK,
                        TimeUnit.MILLISECONDS));
    }

    private void sweepExpired() {
        long now = System.currentTimeMillis();
        List<HolderStore.Expired> touched = core.holders().sweepExpired(now);
        if (touched.isEmpty()) {
            return;
        }

        // Remove the expired rows from the database as well.
        if (core.storage().isConnected()) {
            // Runs after the in-memory sweep; the same timestamp decides which rows count as
            // expired in both places.
            core.storage().async(() -> core.storage().deleteExpired(now));
        }

        // Collect the affected users and the groups they lost.
        Map<UUID, List<String>> lostGroups = new LinkedHashMap<>();
        Set<UUID> affected = new LinkedHashSet<>();
        for (HolderStore.Expired expired : touched) {
            if (expired.holder() instanceof UserImpl user) {
                affected.add(user.uniqueId());
                for (Node node : expired.nodes()) {
                    // Only granted inheritance nodes count as a lost group; an expired negated one
                    // takes nothing away.
                    if (node.type() == NodeType.INHERITANCE && node.value()) {
                        lostGroups.computeIfAbsent(user.uniqueId(), k -> new ArrayList<>())
                                .add(node.inheritedGroup());
                    }
                }
            }
        }

        // The users are invalidated before the main-thread refresh, so that refresh recalculates
        // from the pruned data.
        for (UUID uuid : affected) {
            UserImpl touchedUser = core.holders().user(uuid);
            if (touchedUser != null) {
                touchedUser.invalidate();
            }
        }
        for (HolderStore.Expired expired : touched) {
            if (expired.holder() instanceof GroupImpl group) {
                core.holders().invalidateDependents(group.name());
            }
        }

        // Refresh and fire the events on the global region.
        runOnMain(() -> {
            for (HolderStore.Expired expired : touched) {
                for (Node node : expired.nodes()) {
                    core.plugin().getServer().getPluginManager().callEvent(
                            new ShadowNodeChangeEvent(expired.holder(), node, ShadowNodeChangeEvent.Action.EXPIRE, null));
                }
            }
            for (UUID uuid : affected) {
                core.injector().refresh(uuid);
                UserImpl user = core.holders().user(uuid);
                if (user != null) {
                    core.plugin().getServer().getPluginManager().callEvent(
                            new ShadowUserRecalculateEvent(user, ShadowUserRecalculateEvent.Reason.EXPIRY, false));
                }
                Player player = core.plugin().getServer().getPlayer(uuid);
                List<String> groups = lostGroups.get(uuid);
                if (player != null && groups != null) {
                    // The message is sent from the player's own thread because the global region
                    // does not own the entity on Folia.
                    onPlayerThread(player, () -> {
                        for (String group : groups) {
                            core.lang().prefixed(player, "expiry.group-expired", "group", group);
                        }
                    });
                }
            }
            // A chain may have been cut: rebuild everything once.
            core.injector().installAll();
        });
    }

    private void autosave() {
        core.holders().flushDirty();
        core.audit().prune();
    }

    private void pollSync() {
        long now = System.currentTimeMillis();
        // Only an elapsed delay runs the query: nextDelaySeconds() is what
        // makes the polling adaptive instead of firing at a constant rate.
        if (now - lastSyncPoll < core.sync().nextDelaySeconds() * 1000L) {
            return;
        }
        lastSyncPoll = now;
        core.sync().poll();
        core.sync().prune();
    }

    private void housekeeping() {
        // Release holders of players who are no longer on the server.
        Set<UUID> online = new LinkedHashSet<>();
        for (Player player : core.plugin().getServer().getOnlinePlayers()) {
            online.add(player.getUniqueId());
        }
        core.holders().unloadStale(online);
        core.catalog().absorbObserved();

        // reconnect() is attempted only while in safe mode. Data is reloaded and invalidated
        // before permissions are reinstalled on the main thread.
        if (core.isSafeMode() && core.storage().reconnect()) {
            core.setSafeMode(false);
            core.holders().loadAll();
            core.holders().invalidateAll();
            core.logger().info("Storage is reachable again: safe mode disabled.");
            runOnMain(() -> core.injector().installAll());
        }
    }

    private void runOnMain(Runnable task) {
        global(task);
    }
}
