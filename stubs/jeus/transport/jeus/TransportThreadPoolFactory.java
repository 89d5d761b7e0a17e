/* Stand-in for the JEUS transport: supplies the pool that runs a server's request handlers. */
package jeus.transport.jeus;

import jeus.server.work.ManagedThreadPool;

public interface TransportThreadPoolFactory {
    ManagedThreadPool createThreadPool(JEUSTransportConfig config);
}
