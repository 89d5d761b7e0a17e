/*
 * Replicates web sessions between the servers of a cluster, based on GMS membership. A backup
 * table picks this server's backup server. A dedicated transport is kept to that backup, and a map
 * caches transports to every other target. Each session operation (update, backup, remove,
 * fail-back, fetch) first checks isAlive, then sends a SessionPacket through sendPacket or the
 * backup transport, and reads an EREPLY-flagged reply as refusal. Membership callbacks update
 * confirmMembers, rebuild the table, reconnect to the backup and trigger fail-back. serverName,
 * managerConfig and transceiver must be set before doStart. Subclasses supply the GMS service,
 * dumps, fail-back and backup cleanup.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import jeus.gms.JeusGMS;
import jeus.net.impl.NodeInfo;
import jeus.server.JeusEnvironment;
import jeus.servlet.sessionmanager.AbstractWebSessionManager;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.DynamicBackupSelector;
import jeus.servlet.sessionmanager.impl.distributed.network.DistributedConnectionListener;
import jeus.servlet.sessionmanager.impl.distributed.network.ServerLocationInfo;
import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.gms.SessionGMSActiveEventListener;
import jeus.servlet.sessionmanager.impl.distributed.network.gms.SessionGMSService;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.servlet.sessionmanager.service.loginmanager.JeusLoginManager;
import jeus.servlet.sessionmanager.util.lifecycle.LifeCycleSupport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;
import jeus.util.properties.JeusSessionManagerProperties;

/**
 * The abstract hooks (startGMSService, stopGMSService, dumpToBackup, failBack, clearServerBackup,
 * requestDumpBackup, requestFailBack) are the only behaviour a concrete engine must add. The
 * shared transport and membership state below is driven by both request threads and GMS callback
 * threads.
 */
public abstract class AbstractDynamicRemoteEngine extends LifeCycleSupport
        implements
        SessionNetworkConstants,
        TransportAcceptListener,
        SessionGMSActiveEventListener,
        DynamicRemoteEngine {
    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /** jeus transceiver **/
    protected TransportSessionTransceiver transceiver;

    /** GMSService **/
    protected SessionGMSService sessionGMSService;

    /** backup JEUSClientTransport **/
    private JEUSClientTransport backupTransport;

    /** BackupSelector */
    private final DynamicBackupSelector backupSelector = new DynamicBackupSelector();

    /** connection listener **/
    protected DistributedConnectionListener connectionListener;

    /** Session Manager Map<String, AbstractWebSessionManager> **/
    protected final ConcurrentHashMap managerMap = new ConcurrentHashMap();

    /** JEUSClientTransport to Target **/
    protected ConcurrentHashMap<String, JEUSClientTransport> transportMap = new ConcurrentHashMap();

    /** Lock variable per Server to fix connection problem **/
    protected final ConcurrentHashMap<String, Object> transportLockMap = new ConcurrentHashMap();

    /**
     * The members which are confirmed as ready, either by this engine's start
     * or by onSessionManagerReady().
     */
    protected final Set<String> confirmMembers = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Serializes additions and removals on confirmMembers in doStart, onSessionManagerReady and
     * onSessionManagerDown. isAlive reads the synchronized set without taking this lock.
     */
    protected final Object memberLock = new Object();

    /** jeus gms **/
    protected JeusGMS jeusGMS;

    /** local server name **/
    protected String serverName;

    /** basic backup strategy **/
    protected int basicStrategy;

    /** backup server name **/
    protected volatile String backupServerName;

    /**
     * Source of the cluster name, server socket addresses and the domain GMS. doStart dereferences
     * it, so it must be assigned before start.
     */
    protected DistributedSessionManagerConfig managerConfig;

    /**
     * Returns null rather than an empty set while jeusGMS is not yet assigned.
     */
    @Override
    public Set<String> getAllCurrentServers() {
        if (jeusGMS != null) {
            return jeusGMS.getCurrentCoreMembers();
        }
        return null;
    }

    /**
     * Returns the iterator over the backup servers of the target.
     */
    public Iterator getPreviousBackupIterator(String targetName) {
        return backupSelector.getBackupServerIterator(targetName);
    }

    /**
     * Start up the DynamicRemoteEngine instance.
     * 
     * @param param
     *            param[0] - must be a Boolean object, which indicates whether
     *            this engine
     *            is started from DomainWideRemoteEngineManager or not. If set,
     *            this is started from DomainWideRemoteEngineManager.
     * @throws Throwable
     */
    protected void doStart(Object[] param) throws Throwable {
        // An empty param array means not domain-wide. Otherwise param[0] is cast to Boolean, and a
        // null element would fail on unboxing when passed to startGMSService.
        Boolean isDomainWide;
        if (param.length == 0) {
            isDomainWide = false;
        } else {
            isDomainWide = (Boolean) param[0];
        }

        backupSelector.setClusterName(managerConfig.getClusterName());
        connectionListener = DistributedConnectionListener.getInstance();

        // Puts the local server in the confirmed set too, although isAlive already answers true
        // for the local name.
        synchronized (memberLock) {
            confirmMembers.add(serverName);
        }

        // The transceiver must already exist. It is started before the GMS service, so it can
        // carry traffic once membership callbacks begin, and it receives this engine as its single
        // start argument.
        transceiver.start(new Object[]{this});

        startGMSService(isDomainWide);
    }

    /**
     * Stop the GMS service and clear all transport maps.
     * 
     * @param param
     *            parameter to stop, it is not used.
     */
    protected void doStop(Object[] param) throws Throwable {
        // Only cached target transports and lock entries are dropped. backupTransport and
        // confirmMembers keep their contents.
        stopGMSService();
        transportMap.clear();
        transportLockMap.clear();
    }

    /**
     * get backup Server
     * 
     * @return Return backup server of this server.
     */
    public String getBackupServerName() {
        // Asks the selector each time, unlike the backupServerName field, which is only refreshed
        // by makeBackupTable.
        return backupSelector.getBackupServer(serverName);
    }

    // ***Methods to transfer sessions
    /**
     * Request an update of sessions stored on the target server.
     * 
     * @param targetServer
     *            a name of the target, where copies of the updating
     *            sessions are stored.
     * @param sendingPacket
     *            packet that contains the sessions to update.
     * @return true if the request succeeded.
     */
    public boolean updateSession(String targetServer, SessionPacket sendingPacket) {
        // A dead or unconfirmed target gets no packet at all.
        if (!isAlive(targetServer))
            return false;

        // A packet named after the local server is renamed to the receiving server. Any other name
        // passes unchanged. This mutates the caller's packet.
        if (sendingPacket.getName().equals(serverName))
            sendingPacket.setName(targetServer);
        // The opcode is forced to UPDATE_SESSION, whatever the caller set.
        sendingPacket.setOpcode(UPDATE_SESSION);

        SessionPacket receivePacket = null;
        try {
            // An IOException here (null target or no transceiver) is swallowed and leaves
            // receivePacket null, so the method returns false.
            receivePacket = sendPacket(targetServer, sendingPacket);
        } catch (IOException ioe) { // nothing to do
        }

        if (receivePacket == null)
            return false;

        // A reply whose opcode is the request opcode ORed with EREPLY means the peer refused. Any
        // other non-null reply counts as success.
        if (receivePacket.getOpcode() == (EREPLY | UPDATE_SESSION)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39200_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39200_LEVEL, JeusMessage_Session_Distributed._39200,
                        new String[]{serverName, targetServer});
            }
            return false;
        }

        return true;
    }

    /**
     * Send a backup session packet to the backup server.
     * 
     * @param sendingPacket
     *            SessionPacket object which contains the session to back up.
     * @return true if successfully backed up.
     */
    public boolean backupSession(SessionPacket sendingPacket) {
        // The live selector answer is used for the liveness check and renaming, while
        // connectToBackup works from the cached field.
        String backupServerName = getBackupServerName();
        if (!isAlive(backupServerName)) {
            return false;
        }

        if (sendingPacket.getName().equals(serverName))
            sendingPacket.setName(backupServerName);

        // Reconnects without requesting a dump of every registered manager.
        if (!isTransportConnected(backupTransport, backupServerName)) {
            connectToBackup(false);
        }

        // connectToBackup can return without connecting (no address, not alive, connect failed),
        // so the transport is checked again before use.
        if ((backupTransport == null) || !backupTransport.isConnected()) {
            return false;
        }
        // Sent straight over backupTransport, bypassing sendPacket and transportMap.
        SessionPacket receivePacket = transceiver.sendPacket(backupTransport,
                sendingPacket);

        if (receivePacket == null)
            return false;

        if (receivePacket.getOpcode() == (EREPLY | BACKUP_SESSION)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39200_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39200_LEVEL, JeusMessage_Session_Distributed._39200,
                        new String[]{serverName, backupServerName});
            }
            return false;
        }

        return true;
    }

    /**
     * Check if the backup server is able to handle backup sessions of the
     * given session manager.
     * 
     * @param sessionManagerName
     *            name of the session manager
     * @param requestDumpBackup
     *            true to request a dump backup
     * @return true if the backup server is ready.
     */
    public boolean checkingBackup(String sessionManagerName,
            boolean requestDumpBackup) {
        String backupServerName = getBackupServerName();

        // For the cluster-wide or local-server manager names, only the backup's liveness matters
        // and no ping is sent.
        if (sessionManagerName.equals(managerConfig.getClusterName()) ||
                sessionManagerName.equals(serverName)) {
            return isAlive(backupServerName);
        }

        if (!isAlive(backupServerName)) {
            return false;
        }

        if (!isTransportConnected(backupTransport, backupServerName)) {
            // The dump flag is inverted. With requestDumpBackup=true the connect skips the full
            // dump, because the ping below carries the dump request instead. With false, a fresh
            // connection dumps every manager.
            connectToBackup(!requestDumpBackup);
        }

        if (!isTransportConnected(backupTransport, backupServerName)) {
            return false;
        }

        SessionPacket sendingPacket = SessionPacket.makeSessionPacket(
                PING_REQ, sessionManagerName);
        // Flag 0 marks a dump request. Otherwise the flag stays as makeSessionPacket left it.
        if (requestDumpBackup)
            sendingPacket.setFlag(0);

        SessionPacket receivePacket = transceiver.sendPacket(backupTransport,
                sendingPacket);

        if (receivePacket == null)
            return false;

        if (receivePacket.getOpcode() == (EREPLY | PING_REQ)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39109_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39109_LEVEL, JeusMessage_Session_Distributed._39109,
                        new String[]{serverName, sessionManagerName, backupServerName});
            }
            return false;
        }

        return true;
    }

    /**
     * check the target server be in the ready to receive backup session.
     * This is used when SessionManager try to migrate session, that is,
     * try to ask another server to make session.
     * 
     * @param targetServerName
     *            server to check
     * @param sessionManagerName
     *            name of the session manager
     * @param requestType
     *            flag of the checking request
     * @return true if the target server is ready.
     */
    public boolean checkingServer(String targetServerName,
            String sessionManagerName,
            int requestType) {

        // Same shortcut as checkingBackup: the cluster or local-server manager name only needs the
        // target to be alive.
        if (sessionManagerName.equals(managerConfig.getClusterName()) ||
                sessionManagerName.equals(serverName)) {
            return isAlive(targetServerName);
        }

        if (!isAlive(targetServerName)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39109_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39109_LEVEL, JeusMessage_Session_Distributed._39109,
                        new String[]{serverName, sessionManagerName, backupServerName});
            }
            return false;
        }

        SessionPacket sendingPacket = SessionPacket.makeSessionPacket(
                PING_REQ, sessionManagerName);
        // requestType is passed to the target unchanged as the packet flag.
        sendingPacket.setFlag(requestType);

        try {
            // Goes through sendPacket, so it may reuse the backup transport, a cached transport,
            // or open a new connection.
            SessionPacket receivePacket = sendPacket(targetServerName,
                    sendingPacket);

            if (receivePacket == null || receivePacket.getOpcode() == (EREPLY | PING_REQ)) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39109_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39109_LEVEL, JeusMessage_Session_Distributed._39109,
                            new String[]{serverName, sessionManagerName, backupServerName});
                }
                return false;
            }
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39109_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39109_LEVEL, JeusMessage_Session_Distributed._39109,
                        new String[]{serverName, sessionManagerName, backupServerName}, ioe);
            }
            if (logger.isLoggable(JeusMessage_Session_Distributed._39109_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39109_LEVEL, JeusMessage_Session_Distributed._39109,
                        new String[]{serverName, sessionManagerName, backupServerName});
            }
            return false;
        }

        return true;
    }

    /**
     * True only when the transport exists, is connected, and its remote address equals the address
     * currently resolved for the name. For example, if the backup moves from server A to server B
     * while backupTransport is still connected to A's address, this returns false for B and forces
     * a reconnect.
     */
    private boolean isTransportConnected(JEUSClientTransport p_transport,
            String p_serverName) {
        InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(p_serverName);
        if (targetAddress == null) {
            return false;
        } else if (p_transport != null
                && p_transport.isConnected()
                && p_transport.getRemoteSocketAddress()
                .equals(targetAddress)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the cached backupServerName and reports false before a transceiver is assigned.
     */
    public boolean isBackupAlive() {
        if (transceiver != null) {
            return isAlive(backupServerName);
        } else {
            return false;
        }
    }

    /**
     * Remove a session stored on the target server.
     * 
     * @param targetServer
     *            backup server which contains the session
     * @param packet
     *            SessionPacket, which contains cluster name and sessionId
     * @param internalId
     *            id for debugging
     * @return true if the request succeeded.
     */
    public boolean removeSession(String targetServer, SessionPacket packet,
            String internalId) {
        if (!isAlive(targetServer)) {
            return false;
        }

        try {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37091_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37091_LEVEL, JeusMessage_Session_Distributed._37091,
                        new Object[]{targetServer, internalId});
            }

            // The packet is sent as supplied: unlike updateSession, neither its name nor its
            // opcode is rewritten.
            SessionPacket receivePacket = sendPacket(targetServer, packet);

            if (logger.isLoggable(JeusMessage_Session_Distributed._37088_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37088_LEVEL, JeusMessage_Session_Distributed._37088,
                        new Object[]{targetServer, internalId});
            }

            if (receivePacket == null) {
                return false;
            }

            // An EREPLY-flagged REMOVE_SESSION reply is a refusal. Any other reply is success.
            if (receivePacket.getOpcode() == (EREPLY | REMOVE_SESSION)) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39200_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39200_LEVEL, JeusMessage_Session_Distributed._39200,
                            new String[]{serverName, backupServerName});
                }
                return false;
            }

        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37043_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37043_LEVEL, JeusMessage_Session_Distributed._37043,
                        new String[]{targetServer, internalId}, ioe);
            }
            return false;
        }

        return true;
    }

    /**
     * Send fail-backup sessions to the target server.
     * 
     * @param backupServer
     *            target server
     * @param packet
     *            packet containing the sessions
     * @return 1 on success, -1 if the target reported a failure, 0 otherwise.
     */
    public int sendFailBackupSessions(String backupServer,
            SessionPacket packet) {
        if (!isAlive(backupServer)) {
            return 0;
        }

        try {
            // Same local-name-to-target renaming as updateSession, done on the caller's packet.
            if (packet.getName().equals(serverName)) {
                packet.setName(backupServer);
            }
            SessionPacket receivePacket = sendPacket(backupServer, packet);

            // A missing reply, an EREPLY-flagged FAIL_BACK_SESSION reply, or opcode 264 all yield
            // 0 without examining the flag.
            if (receivePacket == null || receivePacket.getOpcode() == (EREPLY | FAIL_BACK_SESSION) ||
                    receivePacket.getOpcode() == 264) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39200_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39200_LEVEL, JeusMessage_Session_Distributed._39200,
                            new String[]{serverName, backupServerName});
                }
                return 0;
            }
            // Of the accepted replies, flag -1 maps to -1 and any other flag to 1.
            if (receivePacket.getFlag() != -1) {
                return 1;
            } else {
                return -1;
            }

        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39200_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39200_LEVEL, JeusMessage_Session_Distributed._39200,
                        new String[]{serverName, backupServerName});
            }

            // Transport failure is reported as 0, the same as an unusable reply.
            return 0;
        }
    }

    /**
     * Request a session from the target server.
     * 
     * @param targetServer
     *            server which holds the session
     * @param packet
     *            request packet
     * @return the response packet, or null on failure.
     */
    public SessionPacket getRemoteSession(String sessionManagerName,
            String targetServer,
            SessionPacket packet,
            String internalId) {
        if (!isAlive(targetServer)) {
            return null;
        }
        try {
            // Any non-null reply is returned as is, including EREPLY-flagged ones, so the caller
            // must check the opcode.
            SessionPacket receivePacket = sendPacket(targetServer, packet);

            if (receivePacket != null)
                return receivePacket;

            if (logger.isLoggable(JeusMessage_Session_Distributed._37040_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37040_LEVEL, JeusMessage_Session_Distributed._37040,
                        new String[]{sessionManagerName, targetServer, internalId});
            }
            return null;

        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37040_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37040_LEVEL, JeusMessage_Session_Distributed._37040,
                        new String[]{sessionManagerName, targetServer, internalId}, ioe);
            }
            return null;
        }
    }

    /**
     * The config lookup wins. A null from the config is returned without fallback. Only an
     * IllegalStateException from the config falls back to the GMS node map, using the node's host
     * and base port.
     */
    public SocketAddress getSocketAddress(String serverName) {
        InetSocketAddress address;
        try {
            address = managerConfig.getServerINetSocketAddress(serverName);
            if (address == null)
                return null;
            return address;
        } catch (IllegalStateException ise) {
            NodeInfo info = SessionGMSService.NODE_INFO_MAP.get(serverName);

            if (info != null) {
                return new InetSocketAddress(info.getHost(), info.getBasePort());
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the host the same way as getSocketAddress: config first, then the GMS node map only
     * on IllegalStateException.
     */
    public String getHostName(String serverName) {
        InetSocketAddress address;
        try {
            address = managerConfig.getServerINetSocketAddress(serverName);
            if (address == null)
                return null;
            return address.getHostName();
        } catch (IllegalStateException ise) {
            NodeInfo info = SessionGMSService.NODE_INFO_MAP.get(serverName);

            if (info != null) {
                return info.getHost();
            } else {
                return null;
            }
        }

    }

    /**
     * Check the target server is alive in the domain GMS.
     * 
     * @param serverName
     *            target server name
     * @return true if alive.
     */
    public boolean isAliveInDomain(String serverName) {
        // Unlike isAlive, this needs no ready confirmation and consults the domain GMS from the
        // config instead of jeusGMS.
        if (serverName == null || serverName.isEmpty()) {
            return false;
        }

        if (serverName.equals(this.serverName)) {
            return true;
        }

        JeusGMS domainGMS = managerConfig.getDomainGMS();
        return domainGMS != null &&
                domainGMS.getCurrentCoreMembers().contains(serverName);
    }

    /**
     * Check the target server is alive.
     * The server must be confirmed and be a current GMS member.
     * 
     * @param serverName
     *            target server name
     * @return true if alive.
     */
    public boolean isAlive(String serverName) {
        if (serverName == null || serverName.isEmpty()) {
            return false;
        }

        if (serverName.equals(this.serverName)) {
            return true;
        }

        // Both conditions are required. A server already in the GMS core members but not yet
        // reported through onSessionManagerReady is not alive, and a confirmed server that has
        // left GMS is not alive either.
        return jeusGMS != null &&
                confirmMembers.contains(serverName) &&
                jeusGMS.getCurrentCoreMembers().contains(serverName);
    }

    /**
     * The order matters. The joiner is confirmed first, so the fail-back sends pass isAlive.
     * Fail-back is checked against the backup table from before the join. Only then is the table
     * rebuilt, the backup reconnected with a dump, stale backup data cleared, and the login
     * manager told.
     */
    public void onSessionManagerReady(String serverName) {
        synchronized (memberLock) {
            confirmMembers.add(serverName);
        }

        // Runs before makeBackupTable, so checkingFailBackup sees the joiner's backup list from
        // before it rejoined.
        if (checkingFailBackup(serverName)) {
            failBack(serverName);
        }

        makeBackupTable();
        connectToBackup(true);
        clearServerBackup();
        checkLoginManager(serverName);
    }

    /**
     * Does not touch confirmMembers. A server leaves the confirmed set only through
     * onSessionManagerDown.
     */
    public void onSessionManagerRemoval(String serverName) {
        makeBackupTable();
        connectToBackup(true);
        clearServerBackup();
    }

    /**
     * True when the local server appears in the joiner's backup-server iterator. A null iterator
     * (no entry for the joiner) gives false.
     */
    protected boolean checkingFailBackup(String joinServerName) {
        Iterator<String> serverIterator = backupSelector.getBackupServerIterator(joinServerName);

        if (serverIterator == null) {
            return false;
        }

        while (serverIterator.hasNext()) {
            String sn = serverIterator.next();
            if (sn.equals(serverName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing when no login manager is registered under this cluster name.
     */
    private void checkLoginManager(String serverName) {
        JeusLoginManager loginManager = connectionListener
                .getLoginManager(managerConfig.getClusterName());

        if (loginManager == null) {
            return;
        }

        loginManager.checkBackupConnection(serverName);
    }

    /**
     * A reconnect is handled exactly as a fresh ready event, including the fail-back check.
     */
    public void onSessionManagerReconnect(String serverName) {
        onSessionManagerReady(serverName);
    }

    /**
     * Removal here makes isAlive false for the server, even while it is still a GMS core member.
     */
    public void onSessionManagerDown(String serverName) {
        synchronized (memberLock) {
            confirmMembers.remove(serverName);
        }
    }

    public Hashtable getConnectionStatus() {
        return transceiver.getConnectionStatus();
    }

    public void handleMessageFromGMS(String message,
            String scope,
            String parameter) {
        // no-op
    }

    public long getConnectionCount() {
        return transceiver.getConnectionCount();
    }

    /**
     * Returns null until jeusGMS is assigned, otherwise the selector's current answer.
     */
    public String getBackupServer(String srvName) {
        if (jeusGMS == null) {
            return null;
        }
        return backupSelector.getBackupServer(srvName);
    }

    // ---------------------------- Utilities ----------------------------

    public void makeBackupTable() {
        makeBackupTable(basicStrategy);
    }

    /**
     * Does nothing without GMS. The table is built from the current core members and then this
     * server's backup is cached.
     */
    public void makeBackupTable(int p_strategy) {
        if (jeusGMS == null) {
            return;
        }

        String backupTableStr;
        // A copy, so removing the admin server does not alter the set GMS returned.
        List<String> servers = new ArrayList(jeusGMS.getCurrentCoreMembers());

        if (JeusSessionManagerProperties.EXCLUDE_DAS_IN_CLUSTER) {
            servers.remove(getAdminServerName());
        }

        // the flexible strategy builds the table from server host names
        if (p_strategy == DynamicBackupSelector.STRATEGY_FLEXIBLE) {
            List<ServerLocationInfo> serverRoutingInfoList = new ArrayList();
            // Members whose host lookup throws are left out of the flexible table, with the stack
            // trace printed.
            for (String server : servers) {
                try {
                    String host = jeusGMS.getHostInfo(server).getHostname();
                    serverRoutingInfoList.add(new ServerLocationInfo(server, host));
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            backupTableStr = backupSelector.makeBackupTable(p_strategy, serverRoutingInfoList);
        } else {
            // Any strategy other than flexible is built as round-robin from plain server names.
            backupTableStr = backupSelector.makeBackupTable(DynamicBackupSelector.STRATEGY_ROUND, servers);
        }

        // Refreshes the volatile cache that connectToBackup, sendPacket and isBackupAlive read.
        backupServerName = backupSelector.getBackupServer(serverName);

        if (backupTableStr != null && logger.isLoggable(Level.INFO)) {
            logger.info(backupTableStr);
        }
    }

    /**
     * With no backup assigned, the existing backup transport is stopped but the field keeps the
     * stopped instance. Otherwise it connects only when the backup is alive, not already
     * connected, and has a resolvable address.
     */
    private void connectToBackup(boolean p_requestDump) {
        if (backupServerName == null) {
            try {
                if (backupTransport != null) {
                    backupTransport.stop();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }

        if (!isAlive(backupServerName)) {
            return;
        }

        if (isTransportConnected(backupTransport, backupServerName)) {
            return;
        }

        InetSocketAddress address = (InetSocketAddress) getSocketAddress(backupServerName);
        if (address == null) {
            return;
        }

        Object connectionLock = getConnectionLockPerServer(backupServerName);

        // Double-checked under the per-server lock, so concurrent callers open at most one new
        // backup connection per server.
        synchronized (connectionLock) {
            if (isTransportConnected(backupTransport, backupServerName)) {
                return;
            }

            try {
                if (backupTransport != null) {
                    backupTransport.stop();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // The result may be null or unconnected, which the dump check below and callers of
            // backupTransport test for.
            backupTransport = transceiver.connectToTarget(serverName, address);
        }

        // Reached only after a new connection attempt, because an existing good connection
        // returned earlier. Each registered manager is dumped to the new backup once.
        if (p_requestDump && isTransportConnected(backupTransport, backupServerName)) {
            Enumeration<AbstractWebSessionManager> alives = managerMap
                    .elements();

            while (alives.hasMoreElements()) {
                AbstractWebSessionManager manager = alives.nextElement();
                dumpToBackup(manager);
            }
        }
    }

    /**
     * Called for every registered manager right after a new backup connection is made with a dump
     * requested.
     */
    protected abstract void dumpToBackup(AbstractWebSessionManager manager);

    // **** message for SessionManager
    public void registerSessionManager(AbstractWebSessionManager sm) {
        if (sm == null) {
            return;
        }

        connectionListener.registerSessionManager(sm.getName(), sm);
        managerMap.put(sm.getName(), sm);
    }

    public void unRegisterSessionManager(AbstractWebSessionManager sm) {
        // Null or empty names are ignored. Otherwise the manager leaves both the listener and
        // managerMap.
        if (sm == null || sm.getName() == null || sm.getName().isEmpty()) {
            return;
        }

        connectionListener.unRegisterSessionManager(sm.getName());
        managerMap.remove(sm.getName());
    }

    /**
     * this method send the packet to the target and return the response packet.
     * if the transportMap does not have connection to the target, the
     * transceiver generate a new connection for the target.
     * then register it to transportMap, which is a connection map for the
     * transceiver.
     * 
     * @param targetServerName
     *            target server
     * @param sendingPacket
     *            packet to send
     * @return the response packet, or null if no connection could be made.
     * @throws IOException
     *             if the engine is already destroyed
     */
    protected SessionPacket sendPacket(String targetServerName,
            SessionPacket sendingPacket)
            throws IOException {

        // A null target or an unassigned transceiver is reported as an IOException, not as a null
        // reply.
        if (targetServerName == null || transceiver == null) {
            throw new IOException("RemoteEngine is already destroyed");
        }

        // The backup transport is preferred only when the target is the cached backup name and the
        // transport still points at its address.
        if (targetServerName.equals(backupServerName)) {
            if (isTransportConnected(backupTransport, targetServerName)) {
                return transceiver.sendPacket(backupTransport, sendingPacket);
            }
        }

        JEUSClientTransport targetTransport = transportMap.get(targetServerName);
        if (isTransportConnected(targetTransport, targetServerName)) {
            return transceiver.sendPacket(targetTransport, sendingPacket);
        }

        // Resolved here only to fail early when no address is known, before any connect attempt.
        InetSocketAddress targetSocketAddress = (InetSocketAddress) getSocketAddress(targetServerName);
        if (targetSocketAddress == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37117_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37117_LEVEL, JeusMessage_Session_Distributed._37117,
                        targetServerName);
            }

            return null;
        }

        // May block while another thread connects to the same server. The returned transport can
        // be the previous one or null.
        targetTransport = connectToTarget(targetTransport, targetServerName);
        if (targetTransport != null && targetTransport.isConnected()) {
            transportMap.put(targetServerName, targetTransport);

            return transceiver.sendPacket(targetTransport, sendingPacket);
        } else {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37117_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37117_LEVEL, JeusMessage_Session_Distributed._37117,
                        targetSocketAddress);
            }

            return null;
        }
    }

    protected String getAdminServerName() {
        return JeusEnvironment.currentServerContext().getDomainAdminServerName();
    }

    protected JEUSClientTransport connectToTarget(JEUSClientTransport p_JEUSClientTransport,
            String targetServer) {
        // Shares transportLockMap with the per-server lock objects. The leader entry maps server
        // name plus "Leader" to the connecting thread's name.
        String leaderKey = targetServer + "Leader";
        JEUSClientTransport targetTransport = p_JEUSClientTransport;
        Object serverLock = getConnectionLockPerServer(targetServer);

        // one thread per server connects; the others wait for its result
        while (true) {
            // putIfAbsent returns null for exactly one thread, which becomes the leader and
            // performs the connect.
            if (transportLockMap.putIfAbsent(leaderKey, Thread
                    .currentThread().getName()) == null) {

                try {
                    // Re-read inside the leader section, because a previous leader may already
                    // have stored a working transport.
                    targetTransport = transportMap.get(targetServer);
                    if (!isTransportConnected(targetTransport, targetServer)) {

                        InetSocketAddress address = (InetSocketAddress) getSocketAddress(targetServer);
                        if (address == null) {
                            if (logger.isLoggable(JeusMessage_Session_Distributed._37117_LEVEL)) {
                                logger.log(JeusMessage_Session_Distributed._37117_LEVEL,
                                        JeusMessage_Session_Distributed._37117, targetServer);
                            }

                            return null;
                        }

                        targetTransport = transceiver.connectToTarget(serverName,
                                address);
                    }
                } finally {
                    // Runs on every exit, including the null return and exceptions. It releases
                    // leadership before notifying, and stores the transport only when it is
                    // non-null.
                    transportLockMap.remove(leaderKey);

                    synchronized (serverLock) {
                        if (targetTransport != null) {
                            transportMap.put(targetServer, targetTransport);
                        }

                        serverLock.notifyAll();
                    }
                }
                return targetTransport;
            }

            // Followers check under serverLock whether a leader is still registered. If it is
            // gone, the loop retries, which avoids waiting for a notifyAll that has already
            // happened.
            synchronized (serverLock) {
                if (transportLockMap.get(leaderKey) == null) {
                    continue;
                }
                try {
                    serverLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait. The flag is restored and the follower falls
                    // through to read whatever is cached.
                    Thread.currentThread().interrupt();
                }
            }

            // The follower returns the leader's stored transport, which may be unconnected or a
            // stale entry. sendPacket checks isConnected before using it.
            targetTransport = transportMap.get(targetServer);
            return targetTransport;
        }
    }

    /**
     * putIfAbsent makes every thread share one lock object per server. A thread that loses the
     * race adopts the winner's object.
     */
    private Object getConnectionLockPerServer(String targetServer) {
        Object serverLock = transportLockMap.get(targetServer);
        if (serverLock == null) {
            serverLock = new Object();
            Object retValue = transportLockMap.putIfAbsent(targetServer,
                    serverLock);
            if (retValue != null) {
                serverLock = retValue;
            }
        }
        return serverLock;
    }

    /**
     * Start an internal gmsService
     * 
     * @param isDomainWide
     *            If true, this engine requires an unique domain-wide gmsService
     */
    protected abstract void startGMSService(boolean isDomainWide);

    /**
     * Stop an internal gmsService
     */
    protected abstract void stopGMSService();

    public abstract boolean requestDumpBackup(String targetServerName,
            SessionPacket sendPacket);

    public abstract boolean requestFailBack(String targetServerName,
            SessionPacket sendPacket);

    /**
     * Clear server backup data after the backup table has changed.
     */
    protected abstract void clearServerBackup();

    /**
     * Called from onSessionManagerReady with the joining server's name, when this server was among
     * that server's backups.
     */
    protected abstract void failBack(String downServerName);
}
