/*
 * Runnable that forwards each run to AiScheduler.onTick for the scheduler it was built with.
 */
package app.counter;

public final class CounterTask implements Runnable {
    public final AiScheduler owner;

    public CounterTask(AiScheduler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AiScheduler.onTick(this.owner);
    }
}
