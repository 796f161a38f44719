// Stand-in for the CA APM (Introscope) agent's common heartbeat: runs each added behaviour every interval
// until it is removed.
package com.wily.util.heartbeat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Heartbeat {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Agent Heartbeat");
        thread.setDaemon(true);
        return thread;
    });

    public IRegisteredBehavior addBehavior(final ITimestampedRunnable behavior, final String name, boolean flag1,
            long intervalMillis, boolean flag2) {
        final ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(
                () -> behavior.ITimestampedRunnable_execute(System.currentTimeMillis()),
                intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        return new Registered(future);
    }

    public void removeBehavior(IRegisteredBehavior behavior) {
        if (behavior instanceof Registered) {
            ((Registered) behavior).future.cancel(false);
        }
    }

    private static final class Registered implements IRegisteredBehavior {
        private final ScheduledFuture<?> future;

        Registered(ScheduledFuture<?> future) {
            this.future = future;
        }
    }
}
