// Stand-in for the CA APM (Introscope) agent's common heartbeat: runs each added behaviour every interval
// until it is removed. The host may also let it beat once, now.
package com.wily.util.heartbeat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
    private final Map<Registered, ITimestampedRunnable> behaviors = new ConcurrentHashMap<Registered, ITimestampedRunnable>();

    public IRegisteredBehavior addBehavior(final ITimestampedRunnable behavior, String name, boolean flag1,
            long intervalMillis, boolean flag2) {
        Registered registered = new Registered(name, scheduler.scheduleAtFixedRate(
                () -> behavior.ITimestampedRunnable_execute(System.currentTimeMillis()),
                intervalMillis, intervalMillis, TimeUnit.MILLISECONDS));
        behaviors.put(registered, behavior);
        return registered;
    }

    public void removeBehavior(IRegisteredBehavior behavior) {
        if (behaviors.remove(behavior) != null) {
            ((Registered) behavior).future.cancel(false);
        }
    }

    /** The names of the behaviours that run. */
    public List<String> getBehaviorNames() {
        List<String> names = new ArrayList<String>();
        for (Registered registered : behaviors.keySet()) {
            names.add(registered.name);
        }
        return names;
    }

    /** Runs every behaviour once now, on the calling thread. */
    public void beat() {
        long now = System.currentTimeMillis();
        for (ITimestampedRunnable behavior : new ArrayList<ITimestampedRunnable>(behaviors.values())) {
            behavior.ITimestampedRunnable_execute(now);
        }
    }

    private static final class Registered implements IRegisteredBehavior {
        private final String name;
        private final ScheduledFuture<?> future;

        Registered(String name, ScheduledFuture<?> future) {
            this.name = name;
            this.future = future;
        }
    }
}
