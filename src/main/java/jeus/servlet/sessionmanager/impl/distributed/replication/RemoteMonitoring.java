package jeus.servlet.sessionmanager.impl.distributed.replication;

import java.util.Hashtable;

/**
 * 
 * session manager의 연결 모니터링 정보를 제공
 *
 */
public interface RemoteMonitoring {
	/**
	 * A raw Hashtable; key and value types depend on the implementation.
	 */
	public Hashtable getConnectionStatus();
	public long getConnectionCount();
}
