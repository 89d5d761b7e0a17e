/*
 * Routes login, logout and login-session-id lookups to the server currently chosen as login
 * manager. When that server is this one, the call goes to the local login manager; otherwise the
 * engine sends a session packet and judges the reply by its opcode. Starting the engine joins a
 * GMS group and announces readiness, and a GMS remove notice destroys a session in the matching
 * manager. A take-over chooses the login manager by alternating between the configured primary and
 * secondary servers. Only one leader thread runs a take-over, and other callers of takeOver and of
 * the request methods block on a shared lock until it ends.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import java.io.IOException;
import java.util.Enumeration;

import jeus.servlet.sessionmanager.AbstractWebSessionManager;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.DynamicBackupSelector;
import jeus.servlet.sessionmanager.impl.distributed.JeusDistributedWebSessionManager;
import jeus.servlet.sessionmanager.impl.distributed.network.gms.SessionGMSService;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.servlet.sessionmanager.service.loginmanager.JeusLoginManager;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.transport.Transport;
import jeus.transport.TransportServer;
import jeus.util.message.JeusMessage_LoginManager;
import jeus.util.message.JeusMessage_Session_Distributed;
import jeus.util.properties.JeusSessionManagerProperties;

/**
 * Dump-backup and fail-back requests to a live server count as successful unless the reply carries
 * the matching error opcode.
 */
public class DynamicRemoteWebEngine extends AbstractDynamicRemoteEngine {
    /**
     * Name of the thread running a take-over, or null when none runs. It is set and waited on
     * under takeOverWaitingLock, but some reads happen outside the lock as a fast path.
     */
    private Object takeOverLeaderThreadName = null;
    private final Object takeOverWaitingLock = new Object();
    /**
     * Server that every request method targets. Null makes requests fail until a take-over picks a
     * live server. It starts as the configured primary.
     */
    private volatile String currentLoginManagerServer;
    /**
     * Last candidate chosen by doTakeOver. A non-monitoring take-over falls back on it when no
     * current server is set, so alternation resumes from the last server tried.
     */
    private volatile String beforeTriedServer;
    /**
     * Set only in the constructor. It is true when a primary or a secondary name is configured.
     */
    boolean availableLoginManager = false;

    public DynamicRemoteWebEngine(DistributedSessionManagerConfig managerConfig) {
        this.backupServerName = null;
        this.basicStrategy = DynamicBackupSelector.STRATEGY_FLEXIBLE;
        this.managerConfig = managerConfig;

        // A transceiver that is already set is reused rather than replaced.
        if (transceiver == null) {
            transceiver = TransportSessionTransceiverFactory.createSessionTransceiver(managerConfig.getNetworkScope(), managerConfig);
        }

        this.currentLoginManagerServer = managerConfig.getPrimaryServerName();
        String primaryServerName = managerConfig.getPrimaryServerName();
        String secondaryServerName = managerConfig.getSecondaryServerName();
        // For example, with primary null and secondary "s2" the flag becomes true, but the current
        // server stays null. Requests then fail until a take-over selects "s2".
        if ((primaryServerName != null) || (secondaryServerName != null)) {
            availableLoginManager = true;
        }
    }

    @Override
    protected void startGMSService(boolean isDomainWide) {
        // Domain-wide scope uses the domain GMS; otherwise the GMS of this config's cluster is
        // used.
        if (isDomainWide) {
            this.jeusGMS = managerConfig.getDomainGMS();
        } else {
            this.jeusGMS = managerConfig.getClusterGMS(managerConfig.getClusterName());
        }

        // Without a GMS, serverName is not set and no listener is registered. stopGMSService makes
        // the same check and does nothing.
        if (this.jeusGMS == null) {
            return;
        }

        // The member token becomes this engine's serverName, which isLocal compares against the
        // login manager server.
        this.serverName = jeusGMS.getMemberToken();
        sessionGMSService = new SessionGMSService(this.jeusGMS, SessionGMSService.SESSION_CLUSTER_KEY, this,
                managerConfig.getFailOverDelay(), managerConfig.getRestartDelay());
        this.jeusGMS.registerListener(sessionGMSService);
        sessionGMSService.sendMessage(SessionGMSService.MESSAGE_JoinNReady);
        // When the property is set, the admin server name is passed to the session service as
        // excluded.
        if (JeusSessionManagerProperties.EXCLUDE_DAS_IN_CLUSTER) {
            sessionGMSService.setExcludeName(getAdminServerName());
        }
    }

    @Override
    protected void stopGMSService() {
        if (this.jeusGMS == null) {
            return;
        }

        // The shutdown message is sent while the listener is still registered, then the listener
        // is removed.
        sessionGMSService.sendMessage(SessionGMSService.MESSAGE_SHUTDOWN);
        this.jeusGMS.deregisterListener(sessionGMSService);
    }

    @Override
    protected void dumpToBackup(AbstractWebSessionManager manager) {
        ((JeusDistributedWebSessionManager) manager).dumpToBackup();
    }

    @Override
    public boolean requestDumpBackup(String targetServer, SessionPacket sendPacket) {
        // A dead target fails at once without sending anything.
        if (!isAlive(targetServer)) {
            return false;
        }
        try {
            SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
            if (receivePacket == null) {
                return false;
            }
            // Only the error reply for this request counts as failure. A null reply or an
            // IOException also returns false, and any other opcode returns true.
            if (receivePacket.getOpcode() != (EREPLY | REQUEST_DUMP_BACKUP)) {
                return true;
            }
            if (logger.isLoggable(JeusMessage_Session_Distributed._37041_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37041_LEVEL, JeusMessage_Session_Distributed._37041,
                        new String[]{serverName, targetServer});
            }
            return false;
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37041_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37041_LEVEL, JeusMessage_Session_Distributed._37041,
                        new String[]{serverName, targetServer}, ioe);
            }
            return false;
        }
    }

    @Override
    public boolean requestFailBack(String targetServer, SessionPacket sendPacket) {
        // Same rules as requestDumpBackup: dead target, null reply, the error opcode or an
        // IOException give false, and any other opcode gives true.
        if (!isAlive(targetServer)) {
            return false;
        }
        try {
            SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
            if (receivePacket == null) {
                return false;
            }
            if (receivePacket.getOpcode() != (EREPLY | REQUEST_FAIL_BACK)) {
                return true;
            }
            if (logger.isLoggable(JeusMessage_Session_Distributed._37068_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37068_LEVEL, JeusMessage_Session_Distributed._37068,
                        new String[]{serverName, targetServer});
            }
            return false;
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37068_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37068_LEVEL, JeusMessage_Session_Distributed._37068,
                        new String[]{serverName, targetServer}, ioe);
            }
            return false;
        }
    }

    /**
     * Starts an accepted transport and only then attaches the shared connection listener. If start
     * throws, the transport is stopped when it is running and then dropped, and any error while
     * stopping is ignored.
     */
    public void onAccept(TransportServer transportServer, Transport transport) {
        try {
            transport.start();
        } catch (Throwable e) {
            try {
                if (transport.isRunning()) {
                    transport.stop();
                }
            } catch (Throwable ignored) {
            }
            return;
        }

        transport.setTransportListener(connectionListener);
    }

    /**
     * Returns true only when the login manager accepts the login, either locally or through a
     * REPLY|REQ_LOGIN reply from the remote server.
     */
    public boolean requestLogin(LoginInformation information) {
        if (!availableLoginManager()) {
            return false;
        }
        // Blocks while a take-over runs, so the target is read after the new server has been
        // chosen.
        checkAndWaitTakeOver();
        // The volatile field is read once into a local, so a concurrent take-over cannot switch
        // the target partway through the request.
        String targetServer = currentLoginManagerServer;
        if (targetServer == null) {
            return false;
        }
        String clusterName = managerConfig.getClusterName();
        if (isLocal(targetServer)) {
            // The local login manager is looked up by cluster name through the connection
            // listener. A missing one is logged and fails the login.
            JeusLoginManager loginManager = getLoginManager(clusterName);
            if (loginManager == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._23011_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._23011_LEVEL, JeusMessage_Session_Distributed._23011);
                }
                return false;
            }
            return loginManager.login(information);
        } else {
            // The packet carries the cluster name and the serialized login information.
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_LOGIN, clusterName);
            sendPacket.setContents(information.writeInformation());
            // A target that is not alive in the domain is logged and fails without sending.
            if (isAliveInDomain(targetServer)) {
                try {
                    SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                    if (receivePacket == null) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed._28041_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed._28041_LEVEL,
                                    JeusMessage_Session_Distributed._28041,
                                    new String[]{information.getUserId(), targetServer});
                        }
                        return false;
                    }
                    // Any opcode other than the login reply, including an error reply, means the
                    // login was refused.
                    return (receivePacket.getOpcode() == (REPLY | REQ_LOGIN));
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._28041_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._28041_LEVEL, JeusMessage_Session_Distributed._28041,
                                new String[]{information.getUserId(), targetServer});
                    }
                    return false;
                }
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed._28041_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._28041_LEVEL, JeusMessage_Session_Distributed._28041,
                            new String[]{information.getUserId(), targetServer});
                }
                return false;
            }
        }
    }

    /**
     * Mirrors requestLogin, returning true only on a local logout result or a REPLY|REQ_LOGOUT
     * reply.
     */
    public boolean requestLogout(LoginInformation loginInformation) {
        if (!availableLoginManager()) {
            return false;
        }
        checkAndWaitTakeOver();
        String targetServer = currentLoginManagerServer;
        if (targetServer == null) {
            return false;
        }
        String clusterName = managerConfig.getClusterName();
        if (isLocal(targetServer)) {
            JeusLoginManager loginManager = getLoginManager(managerConfig.getClusterName());
            // Unlike requestLogin, a missing local login manager fails here without logging.
            if (loginManager == null) {
                return false;
            }
            return loginManager.logout(loginInformation);
        } else {
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_LOGOUT, clusterName);
            sendPacket.setContents(loginInformation.writeInformation());
            if (isAliveInDomain(targetServer)) {
                try {
                    SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                    if (receivePacket == null) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed._28061_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed._28061_LEVEL,
                                    JeusMessage_Session_Distributed._28061,
                                    new String[]{loginInformation.getUserId(), targetServer});
                        }
                        return false;
                    }
                    return (receivePacket.getOpcode() == (REPLY | REQ_LOGOUT));
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._28061_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._28061_LEVEL, JeusMessage_Session_Distributed._28061,
                                new String[]{loginInformation.getUserId(), targetServer});
                    }
                    return false;
                }
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed._28061_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._28061_LEVEL, JeusMessage_Session_Distributed._28061,
                            new String[]{loginInformation.getUserId(), targetServer});
                }
                return false;
            }
        }
    }

    /**
     * Returns the session id held for the user in the given scope, or null on any failure,
     * unavailability or non-reply opcode.
     */
    public String requestLoginSessionId(String scope, String userId) {
        if (!availableLoginManager()) {
            return null;
        }
        checkAndWaitTakeOver();
        String targetServer = currentLoginManagerServer;
        if (targetServer == null) {
            return null;
        }
        String clusterName = managerConfig.getClusterName();
        if (isLocal(targetServer)) {
            JeusLoginManager loginManager = getLoginManager(managerConfig.getClusterName());
            if (loginManager == null) {
                return null;
            }
            return loginManager.getSessionId(scope, userId);
        } else {
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQ_SESSION_ID, clusterName);
            // The payload is "scope,userId" encoded with the platform default charset. For
            // example, scope "app" and user "u1" give "app,u1".
            String message = scope + "," + userId;
            sendPacket.setContents(message.getBytes());
            if (isAliveInDomain(targetServer)) {
                try {
                    SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                    if (receivePacket == null) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed._28051_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed._28051_LEVEL,
                                    JeusMessage_Session_Distributed._28051,
                                    new String[]{userId, targetServer});
                        }
                        return null;
                    }
                    // A non-reply opcode returns null without logging.
                    if (receivePacket.getOpcode() != (REPLY | REQ_SESSION_ID)) {
                        return null;
                    }
                    // The reply contents are decoded with the platform default charset, matching
                    // how the request was encoded.
                    return new String(receivePacket.getContents());
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._28051_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._28051_LEVEL, JeusMessage_Session_Distributed._28051,
                                new String[]{userId, targetServer});
                    }
                    return null;
                }
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed._28051_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._28051_LEVEL, JeusMessage_Session_Distributed._28051,
                            new String[]{userId, targetServer});
                }
                return null;
            }
        }
    }

    /**
     * A target is local when it equals this engine's GMS member token.
     */
    private boolean isLocal(String targetServer) {
        return serverName.equals(targetServer);
    }

    public JeusLoginManager getLoginManager(String sessionManagerName) {
        return connectionListener.getLoginManager(sessionManagerName);
    }

    /**
     * Checks once without the lock for speed, then re-checks under the lock so a leader that just
     * finished is not waited on. It waits for a single notifyAll. An interrupt restores the
     * thread's flag and returns without waiting further.
     */
    private void checkAndWaitTakeOver() {
        if (takeOverLeaderThreadName == null) {
            return;
        }
        synchronized (takeOverWaitingLock) {
            if (takeOverLeaderThreadName == null) {
                return;
            }
            try {
                takeOverWaitingLock.wait();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean availableLoginManager() {
        return availableLoginManager;
    }

    @Override
    protected void failBack(String targetServerName) {
        // Fail-back is applied to every distributed session manager in managerMap, and other
        // manager types are skipped.
        Enumeration<AbstractWebSessionManager> managers = managerMap.elements();
        while (managers.hasMoreElements()) {
            AbstractWebSessionManager manager = managers.nextElement();
            if (manager instanceof JeusDistributedWebSessionManager) {
                ((JeusDistributedWebSessionManager) manager).failBack(targetServerName);
            }
        }
    }

    @Override
    protected void clearServerBackup() {
        // Clears backups on each distributed session manager, and other manager types are skipped.
        Enumeration<AbstractWebSessionManager> managers = managerMap.elements();
        while (managers.hasMoreElements()) {
            AbstractWebSessionManager manager = managers.nextElement();
            if (manager instanceof JeusDistributedWebSessionManager) {
                ((JeusDistributedWebSessionManager) manager).clearBackup();
            }
        }
    }

    @Override
    public void handleMessageFromGMS(String message, String scope, String parameter) {
        // Parsing happens before the try, so a non-numeric message throws to the caller instead of
        // being logged.
        int messageCode = Integer.valueOf(message);
        try {
            switch (messageCode) {
                case SessionGMSService.REMOVE_PREFIX_INT: {
                    // Sessions in the shared scope are stored under this server's name. For
                    // example, a SHARED_SCOPE notice is looked up under serverName.
                    if (scope.equals(JeusDistributedWebSessionManager.SHARED_SCOPE)) {
                        scope = this.serverName;
                    }
                    // A manager of another type under this key raises a ClassCastException, which
                    // the catch below logs.
                    JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) managerMap.get(scope);
                    if (manager != null) {
                        manager.destroyByGMSNotify(parameter);
                    }
                    break;
                }
                // Message codes other than the remove notice are only logged.
                default: {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._29001_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._29001_LEVEL, JeusMessage_Session_Distributed._29001,
                                message);
                    }
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._29002_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._29002_LEVEL, JeusMessage_Session_Distributed._29002,
                        message, e);
            }
        }
    }

    /**
     * Lets one thread run doTakeOver while concurrent callers wait. Waiters return without
     * repeating the work and rely on the leader's result.
     */
    public void takeOver(final boolean isMonitoring) {
        while (true) {
            //the first thread to arrive becomes the leader
            synchronized (takeOverWaitingLock) {
                // The leader is claimed under the lock, so only the first of several concurrent
                // threads records its name.
                if (takeOverLeaderThreadName == null) {
                    takeOverLeaderThreadName = Thread.currentThread().getName();
                }
            }

            //only the leader thread runs the take-over
            if (Thread.currentThread().getName().equals(takeOverLeaderThreadName)) {
                try {
                    doTakeOver(isMonitoring);
                } finally {
                    // The leader name is cleared before notifyAll, so woken threads and
                    // checkAndWaitTakeOver see no take-over running.
                    takeOverLeaderThreadName = null;
                    synchronized (takeOverWaitingLock) {
                        takeOverWaitingLock.notifyAll();
                    }
                }
                return;
            }

            // wait for the leader to finish
            synchronized (takeOverWaitingLock) {
                // If the leader already finished, the loop repeats and this thread may become the
                // leader and run its own take-over.
                if (takeOverLeaderThreadName == null) {
                    continue;
                }
                try {
                    takeOverWaitingLock.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            // After being woken, or interrupted with the flag restored, a waiting thread returns
            // without running a take-over.
            return;
        }
    }

    /**
     * Monitoring mode tries to move back to the primary and keeps the current server when the
     * primary is not alive. Normal mode switches to the server other than the current one and
     * clears the current server when the candidate is dead.
     */
    private void doTakeOver(final boolean isMonitoring) {
        if (isMonitoring) {
            // When the current server is already the primary, nothing changes whether or not it is
            // alive. Liveness only decides whether the log entry is written.
            if (currentLoginManagerServer != null && currentLoginManagerServer.equals(managerConfig.getPrimaryServerName())) {
                if (isAliveInDomain(currentLoginManagerServer)) {
                    if (logger.isLoggable(JeusMessage_LoginManager._45218_LEVEL)) {
                        logger.log(JeusMessage_LoginManager._45218_LEVEL, JeusMessage_LoginManager._45218,
                                currentLoginManagerServer);
                    }
                }
                return;
            }
            beforeTriedServer = managerConfig.getPrimaryServerName();
        } else {
            // After an earlier failed switch left the current server null, the last server tried
            // stands in as the current one. For example, with primary "p" and secondary "s":
            // current "p" gives candidate "s". If "s" is dead, current becomes null and the last
            // tried is "s". The next call restores "s" and tries "p".
            if (currentLoginManagerServer == null) {
                currentLoginManagerServer = beforeTriedServer;
            }

            if (currentLoginManagerServer == null) {
                beforeTriedServer = managerConfig.getPrimaryServerName();
            } else if (currentLoginManagerServer.equals(managerConfig.getPrimaryServerName())) {
                beforeTriedServer = managerConfig.getSecondaryServerName();
            } else {
                beforeTriedServer = managerConfig.getPrimaryServerName();
            }
        }

        // A live candidate becomes the login manager in both modes, and only the log message
        // differs.
        if (isAliveInDomain(beforeTriedServer)) {
            currentLoginManagerServer = beforeTriedServer;
            if (isMonitoring) {
                if (logger.isLoggable(JeusMessage_LoginManager._45214_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45214_LEVEL, JeusMessage_LoginManager._45214,
                            beforeTriedServer);
                }

            } else {
                if (logger.isLoggable(JeusMessage_LoginManager._45216_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45216_LEVEL, JeusMessage_LoginManager._45216,
                            beforeTriedServer);
                }
            }
        } else {
            // A null candidate, such as an unset secondary, ends the take-over without any change
            // or log entry.
            if (beforeTriedServer == null) {
                return;
            }
            if (isMonitoring) {
                if (logger.isLoggable(JeusMessage_LoginManager._45215_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45215_LEVEL, JeusMessage_LoginManager._45215,
                            beforeTriedServer);
                }
            } else {
                // Normal mode clears the current server when the candidate is dead, so requests
                // fail until the next take-over. Monitoring mode keeps the current one.
                currentLoginManagerServer = null;
                if (logger.isLoggable(JeusMessage_LoginManager._45217_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45217_LEVEL, JeusMessage_LoginManager._45217,
                            beforeTriedServer);
                }
            }
        }
    }
}
