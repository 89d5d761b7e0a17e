/*
 * Declares the operations replication workers use to reach other servers: sending backup packets,
 * checking a backup target, fetching or removing remote sessions, and registering session
 * managers. DistributedBackupWork and DumpToBackupWork use only the backup calls, and both treat
 * false from backupSession or checkingBackup as failure.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import java.util.Set;

import jeus.servlet.sessionmanager.AbstractWebSessionManager;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;

public interface DynamicRemoteEngine extends RemoteMonitoring {

    public static final int CHECK_MOD_BACKUP = 1;
    public static final int CHECK_MOD_DUMP_BACKUP = 2;
    public static final int CHECK_MOD_FAIL_BACK = 3;

    public String getBackupServerName();

    public boolean backupSession(SessionPacket packet);

    /**
     * dumpBackup is false from the queue worker's reconnect check and true before a dump.
     */
    public boolean checkingBackup(String smName, boolean dumpBackup);

    public String getBackupServer(String serverName);

    public boolean isBackupAlive();

    boolean removeSession(String targetServer, SessionPacket packet, String sessionId);

    public SessionPacket getRemoteSession(String smName, String targetServer, SessionPacket packet, String sessionId);

    public Set<String> getAllCurrentServers();

    public void registerSessionManager(AbstractWebSessionManager sessionManager);

    public void unRegisterSessionManager(AbstractWebSessionManager sessionManager);


    public boolean checkingServer(String targetServerName, String smName, int checkMode);

    public int sendFailBackupSessions(String targetServer, SessionPacket packet);
}
