/* Stand-in for the JEUS server's thread pool registry: one pool per name, threads are daemons. */
package jeus.server.work;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagedThreadPoolFactory {
    private static final Map<String, ManagedThreadPool> POOLS = new ConcurrentHashMap<String, ManagedThreadPool>();

    /** a pool of at most {@code size} threads reserved for {@code name} */
    public static ManagedThreadPool getReservedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, n -> new ManagedThreadPool(Executors.newFixedThreadPool(size, daemons(n))));
    }

    /** the server's shared pool, growing as needed */
    public static ManagedThreadPool getSystemThreadPool() {
        return POOLS.computeIfAbsent("system", n -> new ManagedThreadPool(Executors.newCachedThreadPool(daemons(n))));
    }

    private static ThreadFactory daemons(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
