/*
 * Declares the full set of settings a distributed session manager reads, combining the session
 * timeout, GMS lookup, login server names and network settings interfaces with its own getters and
 * setters. These cover timeouts, server, manager and cluster names, an int backup level, fail-over
 * and restart delays, a network scope, passivation, a reserved thread count and file storage
 * values.
 */
package jeus.servlet.sessionmanager.config;

import java.net.InetSocketAddress;

public interface DistributedSessionManagerConfig extends SessionManagerConfig, SessionGMSConfig, LoginManagerConfig, SessionNetworkConfig {
	/* sharelevel value */
	public static final int BACKUP_LEVEL_SET = 1;
	/**
	 * The backup level values are ints; ALL's 3 equals SET | GET (1 | 2).
	 */
	public static final int BACKUP_LEVEL_GET = 2;
	public static final int BACKUP_LEVEL_ALL = 3;

    long getConnectTimeout();

    void setConnectTimeout(long connectTimeout);

    long getReadTimeout();

    void setReadTimeout(long readTimeout);

    String getServerName();

    void setServerName(String serverName);

    void setSessionManagerName(String name);

    String getSessionManagerName();

    /* sharelevel value */
    int getBackupLevelInt();

    void setBackupLevelInt(int backupLevelInt);

    long getFailOverDelay();

    void setFailOverDelay(long delay);

    long getRestartDelay();

    void setRestartDelay(long delay);

    String getNetworkScope();

    void setNetworkScope(String networkScope);

    boolean isStopWithPassivation();

    void setStopWithPassivation(boolean stopWithPassivation);

    int getReservedThreadNum();

    void setReservedThreadNum(int reservedThreadNum);

    String getClusterName();

    void setClusterName(String localClusterName);

    String getFilePath();

    int getFileMinHole();

    float getFilePackingRate();

    public void printDescriptor();

    InetSocketAddress getServerINetSocketAddress(String targetServerName);

	public void setPassivationTimeout(long passivationTimeout);
	
	public boolean useFile();
	
	public long getPassivationTimeout();
}
