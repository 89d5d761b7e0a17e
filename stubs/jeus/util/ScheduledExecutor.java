/* Stand-in for the JEUS server's shared scheduler. */
package jeus.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor {
    private static final ScheduledExecutor INSTANCE = new ScheduledExecutor();

    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "jeus-scheduler");
        t.setDaemon(true);
        return t;
    });

    public static ScheduledExecutor getInstance() {
        return INSTANCE;
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return service.schedule(task, delay, unit);
    }
}
