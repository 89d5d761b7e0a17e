/* Stand-in for the JEUS server's managed thread pool: an Executor over a plain thread pool. */
package jeus.server.work;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class ManagedThreadPool implements Executor {
    private final ExecutorService service;

    public ManagedThreadPool(ExecutorService service) {
        this.service = service;
    }

    public void execute(Runnable task) {
        service.execute(task);
    }
}
