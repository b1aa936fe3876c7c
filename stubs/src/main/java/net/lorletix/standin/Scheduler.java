/* Stand-in server (not Paper): the host part that loads and runs the plugin jar, no more. */
package net.lorletix.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** One main thread for global and entity tasks, a pool beside it for async tasks. */
final class Scheduler implements GlobalRegionScheduler, AsyncScheduler, BukkitScheduler {
    static final long MILLIS_PER_TICK = 50L;

    private volatile Thread mainThread;
    final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        return thread;
    });
    private final AtomicInteger asyncCount = new AtomicInteger();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "Async Task " + asyncCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    final class Task implements ScheduledTask {
        final Plugin plugin;
        volatile Future<?> future;
        volatile boolean cancelled;

        Task(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            cancelled = true;
            tasks.remove(this);
            if (future != null) {
                future.cancel(false);
            }
            // Reports CANCELLED_BY_CALLER even for a one-shot task that has already run or for a
            // task that is running now, while Paper tells those cases apart with other
            // CancelledState values such as ALREADY_EXECUTED.
            return CancelledState.CANCELLED_BY_CALLER;
        }

        void run(Consumer<ScheduledTask> body, boolean repeating) {
            if (cancelled || !plugin.isEnabled()) {
                return;
            }
            try {
                body.accept(this);
            } catch (Throwable failure) {
                Logger.getLogger(plugin.getName()).log(Level.WARNING,
                        "Task of " + plugin.getName() + " generated an exception", failure);
            } finally {
                if (!repeating) {
                    tasks.remove(this);
                }
            }
        }
    }

    private Task submit(Plugin plugin, ScheduledExecutorService pool, Consumer<ScheduledTask> body, long delayMs, long periodMs) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to schedule while disabled");
        }
        Task task = new Task(plugin);
        tasks.add(task);
        Runnable runnable = () -> task.run(body, periodMs > 0);
        task.future = periodMs > 0
                ? pool.scheduleAtFixedRate(runnable, delayMs, periodMs, TimeUnit.MILLISECONDS)
                : pool.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
        return task;
    }

    Task later(Plugin plugin, Consumer<ScheduledTask> body, long ticks) {
        return submit(plugin, main, body, Math.max(0, ticks) * MILLIS_PER_TICK, 0);
    }

    void cancelAll(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return later(plugin, task, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
        return later(plugin, task, delayTicks);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return submit(plugin, async, task, 0, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (period < 1) {
            throw new IllegalArgumentException("Period may not be <= 0");
        }
        return submit(plugin, async, task, unit.toMillis(initialDelay), unit.toMillis(period));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        later(plugin, t -> task.run(), 0);
        // The returned task is empty and not tied to the scheduled work, so nothing can be
        // cancelled or queried through it, unlike Bukkit, whose BukkitTask carries a task id and
        // can cancel the run.
        return new BukkitTask() { };
    }
}
