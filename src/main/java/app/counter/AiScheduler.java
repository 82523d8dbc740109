/*
 * Runs a repeating counter on one background thread: start schedules a CounterTask every two
 * seconds with no initial delay, and each run calls onTick, which increments the shared tick count
 * and logs it. Once the count reaches three, onTick calls stop, which cancels the schedule and
 * sets the count back to zero, so a later start counts from one again.
 */
package app.counter;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AiScheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger ticks = new AtomicInteger(0);
    private ScheduledFuture scheduled;

    public static void onTick(AiScheduler scheduler) {
        int currentTick = scheduler.ticks.incrementAndGet();
        Log.d("FirstAIClass", "-------starting #" + currentTick + "/3");

        if (currentTick >= 3) {
            scheduler.stop();
        }
    }

    public synchronized void start() {
        // A task still pending makes start do nothing; both methods are synchronized, so two
        // concurrent starts cannot schedule two tasks.
        if (scheduled != null && !scheduled.isDone() && !scheduled.isCancelled()) {
            return;
        }
        scheduled = executor.scheduleWithFixedDelay(
                new CounterTask(this), 0, 2, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (scheduled != null) {
            scheduled.cancel(true);   // force stop
            scheduled = null;
        }
        // The count is reset even when nothing was scheduled.
        ticks.set(0);
    }
}
