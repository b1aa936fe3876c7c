package net.lorletix.permissions.core.task;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Collapses a burst of identical requests into a single execution.
 *
 * <p>Requests issued while one is already pending are dropped. If a request
 * arrives after the task started running (including a request <em>from
 * inside</em> that task) the task is scheduled once more: coalescing may
 * merge calls but it must never lose work.
 */
public final class Coalescer {

    private final Consumer<Runnable> scheduler;
    private final Runnable task;
    private final AtomicBoolean pending = new AtomicBoolean();

    public Coalescer(Consumer<Runnable> scheduler, Runnable task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    public void request() {
        // Only the caller that flips pending from false to true schedules a run.
        if (!pending.compareAndSet(false, true)) {
            // A run is already queued: merge this request into it.
            return;
        }
        scheduler.accept(() -> {
            // pending is cleared before the task runs, so a request made during the run, even from
            // inside the task, schedules exactly one more run.
            pending.set(false);
            task.run();
        });
    }
}
