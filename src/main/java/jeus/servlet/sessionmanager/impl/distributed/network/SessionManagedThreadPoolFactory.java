/*
 * Supplies the thread pool for the session transport. It returns a reserved pool named "D-Session"
 * of the given size when that size is positive, and the shared system pool otherwise.
 */
package jeus.servlet.sessionmanager.impl.distributed.network;

import jeus.server.work.ManagedThreadPool;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.TransportThreadPoolFactory;

public class SessionManagedThreadPoolFactory implements TransportThreadPoolFactory {
	private int reservedThreadPoolNum = 0;

	public SessionManagedThreadPoolFactory(int reservedThreadNum) {
		this.reservedThreadPoolNum = reservedThreadNum;
	}

	public ManagedThreadPool createThreadPool(JEUSTransportConfig config) {
		// Zero or a negative value means no reserved threads. The config argument is not read in
		// either case.
		if (reservedThreadPoolNum > 0) {
			return ManagedThreadPoolFactory.getReservedThreadPool("D-Session", reservedThreadPoolNum);
		}

		return ManagedThreadPoolFactory.getSystemThreadPool();
	}
}
