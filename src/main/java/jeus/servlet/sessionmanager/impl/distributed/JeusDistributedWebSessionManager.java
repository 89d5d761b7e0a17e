/*
 * Keeps web sessions for one server in a cluster and copies them to other servers so that another
 * node can serve them. Active sessions live in the inherited map, idle ones move into a
 * passivation manager, and copies received from peers sit in a backup store. Outgoing copies go to
 * this server's backup server through a backup manager and a remote engine. A lookup tries the
 * local map and passivated store, then the sticky server named in the id, that server's earlier
 * backup servers, the local backup store and finally every server; a copy found remotely joins the
 * local map. Start builds the components and stop destroys and nulls them, so many entry points
 * check isStarted first.
 */
package jeus.servlet.sessionmanager.impl.distributed;

import static jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import jeus.servlet.sessionmanager.AbstractJeusWebSessionManager;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.network.SCAddress;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.replication.DynamicRemoteWebEngine;
import jeus.servlet.sessionmanager.impl.distributed.replication.DynamicRemoteWebEngineFactory;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.servlet.sessionmanager.session.AbstractWebSession;
import jeus.servlet.sessionmanager.session.JeusAbstractWebSession;
import jeus.servlet.sessionmanager.session.SessionLastAccessTimeComparator;
import jeus.servlet.sessionmanager.session.factory.SessionFactory;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.spi.servlet.sessionmanager.session.config.router.Router;
import jeus.util.message.JeusMessage_Session_Distributed;

/**
 * Uses the inherited sessions map, sessionCount, logger and sessionFactory; each compound change
 * to the map here synchronizes on the map itself.
 */
public class JeusDistributedWebSessionManager extends AbstractJeusWebSessionManager {
    /**
     * Configuration of this distributed session manager.
     */
    protected DistributedSessionManagerConfig managerConfig;

    /**
     * Address of this session manager.
     */
    protected final SCAddress localId;

    /**
     * Shared session key
     */
    public static final String SHARED_SCOPE = "domain_shared";

    /**
     * Remote engine used to talk to the other servers of the cluster.
     */
    protected DynamicRemoteWebEngine dynamicRemoteEngine;

    /**
     * Manager that sends local sessions to the backup server.
     */
    protected DynamicBackupManager dynamicBackupManager;

    /**
     * Keeps passivated local sessions.
     */
    protected WebSessionPassivationManager passivationManager;

    /**
     * Keeps backup sessions received from other servers.
     */
    protected BackupStore backupStore;

    public JeusDistributedWebSessionManager(String managerName, SessionFactory sessionFactory, SessionConfig sessionConfig,
                                            DistributedSessionManagerConfig managerConfig) {
        super(managerName, sessionFactory, sessionConfig, managerConfig);

        this.managerConfig = managerConfig;
        // localId is final and built once from the config, so the server and manager names it
        // reports stay fixed across stop and start; doGetSession and clearBackup compare against
        // its server name.
        localId = new SCAddress(managerConfig);
        if (logger.isLoggable(JeusMessage_Session_Distributed._37056_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37056_LEVEL, JeusMessage_Session_Distributed._37056,
                    new String[]{getInfo(), localId.toString(), localId.toString()});
        }
    }

    /**
     * Each component is built only when its field is null, so a start after doStop (which nulls
     * them) builds them again, and recover runs only on those fresh instances. The backup manager
     * needs the remote engine passed to its constructor, so it must be built last.
     * registerSessionManager runs on every start, even when the engine already existed.
     */
    @Override
    protected void doStart(Object[] param) throws Throwable {
        super.doStart(param);

        if (passivationManager == null) {
            passivationManager = new WebSessionPassivationManager(managerConfig);
            passivationManager.recover();
        }

        if (backupStore == null) {
            backupStore = new BackupStore(localId, managerConfig);
            backupStore.recover();
        }

        // The cluster name is the key under which the factory keeps the remote engine; doStop
        // passes the same key to destroy it.
        String scope = managerConfig.getClusterName();
        if (dynamicRemoteEngine == null) {
            dynamicRemoteEngine = DynamicRemoteWebEngineFactory.createRemoteEngine(scope, managerConfig);
            dynamicRemoteEngine.start(param);
        }
        dynamicRemoteEngine.registerSessionManager(this);

        if (dynamicBackupManager == null) {
            dynamicBackupManager = new DynamicBackupManager(localId, dynamicRemoteEngine);
        }
    }

    /**
     * Optional passivation runs first, while every component still exists, and any Throwable from
     * it is swallowed so that the teardown below always runs. Components are then destroyed and
     * nulled in reverse order of creation, with the superclass stop last.
     */
    @Override
    protected void doStop(Object[] param) throws Throwable {
        // modify local sessions status to passivated

        if (managerConfig.isStopWithPassivation()) {
            try {
                passivate();
            } catch (Throwable t) {
            }
        }

        if (dynamicBackupManager != null) {
            dynamicBackupManager.destroy();
            dynamicBackupManager = null;
        }

        if (passivationManager != null) {
            passivationManager.destroy();
            passivationManager = null;
        }

        if (backupStore != null) {
            backupStore.destroy();
            backupStore = null;
        }

        if (dynamicRemoteEngine != null) {
            // The manager is unregistered before the factory destroys the engine under the
            // cluster-name key.
            dynamicRemoteEngine.unRegisterSessionManager(this);
            String scope = managerConfig.getClusterName();
            DynamicRemoteWebEngineFactory.destoryRemoteEngine(scope);
            dynamicRemoteEngine = null;
        }

        super.doStop(param);
    }

    /**
     * Creates a new session with the given id and registers it in the local map.
     */
    @Override
    protected WebSession doCreateSession(SessionConfig sessionConfig, String sessionId) {
        AbstractWebSession session = (AbstractWebSession) sessionFactory.createSession(sessionConfig);
        // One timestamp feeds all three time arguments, so a new session starts with equal times
        // and the manager's current max inactive interval.
        long creationTime = System.currentTimeMillis();
        // set session info.
        session.setSessionId(sessionId);
        session.initializeTimes(creationTime, creationTime, creationTime, getMaxInactiveInterval());
        session.setNewStatus(true);

        // The session is stored under the id exactly as given; doGetSession later looks sessions
        // up by the stripped internal id.
        addToMap(sessionId, session);

        return session;
    }

    /**
     * Destroy invalidated or expired sessions.
     */
    @Override
    protected void doDestroySession(WebSession session) {
        // removeSession also drops the local backup copy and asks the backup server to drop its
        // copy.
        removeSession((AbstractWebSession) session);
    }

    @Override
    protected WebSession doGetSession(String externalSessionId) {

        // search session by requested id
        Router router = sessionConfig.getRouter();
        // The router splits the external id into the key used for the maps and stores, and the
        // name of the server it was routed to, if any.
        String internalId = router.strip(externalSessionId);
        String requestedServerName = router.getStickyServerName(externalSessionId);

        // no sticky server in the id
        if (requestedServerName == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39302_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39302_LEVEL, JeusMessage_Session_Distributed._39302,
                        new String[]{getInfo(), localId.toString(), externalSessionId});
            }
            //use current server name
            requestedServerName = managerConfig.getServerName();
        }

        // remove is true, so a passivated copy is moved back into the active map here even when
        // the request is then served from a remote copy.
        JeusDistributableWebSession localSession = getLocalSession(internalId, true);
        //if requested server is same with local server, must retrieve local session
        if (localSession != null && localId.getServerName().equals(requestedServerName)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37062_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37062_LEVEL, JeusMessage_Session_Distributed._37062, getInfo(), externalSessionId);
            }
            return localSession;
        }

        //search remote (primary->backup)
        if (logger.isLoggable(JeusMessage_Session_Distributed._37061_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37061_LEVEL, JeusMessage_Session_Distributed._37061, new String[] { getInfo(), externalSessionId });
        }
        // When the requested server is this one, getSessionFromServer returns null without any
        // network call (not backup, not full search), so control falls to the backup searches.
        // Example: sticky "s2", local "s1": s2 is asked for its primary, then s2's earlier backup
        // servers, then this server's backup store, then every server.
        JeusDistributableWebSession remoteSession = getSessionFromServer(requestedServerName, false, internalId, false);
        if (remoteSession == null) {
            remoteSession = findBackupSession(requestedServerName, internalId);

            //search the local backup store
            if (remoteSession == null) {
                remoteSession = getBackupSession(internalId, true);
                //search all servers
                if (remoteSession == null) {
                    remoteSession = fullSearchSession(internalId);
                }
            }
        }
        if (remoteSession != null) {
            // Marking the fetched copy means the next doUpdateSession sends it to this server's
            // backup server whatever the backup level is.
            remoteSession.setNeedUpdate(true);
            if (logger.isLoggable(JeusMessage_Session_Distributed._37065_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37065_LEVEL, JeusMessage_Session_Distributed._37065,
                        new String[]{getInfo(), externalSessionId});
            }
        }

        // Either argument may be null here; when both are null the lookup fails.
        JeusDistributableWebSession session = (JeusDistributableWebSession) selectLastSession(localSession, remoteSession);

        if (session == null) {
            return null;
        }

        // Only a copy pulled from elsewhere is added; a local one is already in the map, because
        // getLocalSession either read it from there or put it there.
        if (session == remoteSession) {
            addToMap(internalId, session);
        }
        return session;
    }

    @Override
    protected void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception {
        // A stopped manager must not back up sessions.
        if (!isStarted()) {
            return;
        }
        // only distributable sessions are backed up
        if (!(session instanceof JeusDistributableWebSession)) {
            return;
        }
        // expired sessions are not backed up
        if (session.isExpired()) {
            return;
        }

        JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;
        // With BACKUP_LEVEL_GET a session is marked only if it was read during the request; with
        // BACKUP_LEVEL_ALL it is always marked. Any other level backs up only sessions already
        // marked elsewhere, for example by doGetSession.
        switch (managerConfig.getBackupLevelInt()) {
            case DistributedSessionManagerConfig.BACKUP_LEVEL_GET:
                if (distSession.getAccess()) {
                    distSession.setNeedUpdate(true);
                }
                break;
            case DistributedSessionManagerConfig.BACKUP_LEVEL_ALL:
                distSession.setNeedUpdate(true);
                break;
        }

        // Both flags are cleared only after backupToRemote returns, so when it throws the session
        // stays marked and the next update tries again.
        if (distSession.isNeedUpdate()) {
            dynamicBackupManager.backupToRemote(distSession, false);
            distSession.setNeedUpdate(false);
            distSession.setGetAccess(false);
        }
    }

    /**
     * Asks each current server in the set's iteration order and returns the first hit, or null
     * when the set is null or no server has it. Because isFullSearch is true, the entry for this
     * server is answered through this server's backup server instead of being skipped.
     */
    private JeusDistributableWebSession fullSearchSession(String internalId) {
        JeusDistributableWebSession session = null;
        Set<String> servers = dynamicRemoteEngine.getAllCurrentServers();
        if (servers == null) {
            return null;
        }

        for (String targetServer : servers) {
            session = getSessionFromServer(targetServer, false, internalId, true);
            if (session != null) {
                break;
            }
        }

        return session;
    }

    /**
     * Does nothing for null. Map and passivated entries are removed under one lock so that
     * getLocalSession cannot restore the session halfway through; the passivation manager is
     * touched only while started because doStop nulls it.
     */
    protected void removeSession(AbstractWebSession session) {
        if (session == null) {
            return;
        }

        String internalId = session.getInternalId();
        synchronized (sessions) {
            removeFromMap(internalId);
            if (isStarted()) {
                passivationManager.removeSession(internalId);
            }
        }

        // remove the local backup copy
        destroyBackupSession(internalId);

        // remove the copy on the backup server
        String backupServer = dynamicRemoteEngine.getBackupServerName();
        // destroyFromServer returns without sending when there is no backup server name or the
        // manager is not started.
        destroyFromServer(backupServer, internalId);

        if (logger.isLoggable(JeusMessage_Session_Distributed._37090_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37090_LEVEL, JeusMessage_Session_Distributed._37090,
                    new String[]{getInfo(), session.getId()});
        }
    }

    /**
     * Returns the active local session, or restores it from the passivated local sessions.
     */
    public JeusDistributableWebSession getLocalSession(String internalId, boolean remove) {
        synchronized (sessions) {
            Object obj = sessions.get(internalId);
            if (obj instanceof JeusDistributableWebSession) {
                return (JeusDistributableWebSession) obj;
            }

            ByteArraySessionImpl byteSession = passivationManager.getLocalStorageSession(internalId, remove);
            if (byteSession != null) {
                JeusDistributableWebSession session = createJeusDistributableWebSessionType();
                if (session == null) {
                    return null;
                }
                session.setByteSession(byteSession);
                addToMap(internalId, session);
                return session;
            }
        }
        return null;
    }

    /**
     * Returns null when the configured factory makes sessions of a non-distributable type; callers
     * in this file that check treat that as not found.
     */
    protected JeusDistributableWebSession createJeusDistributableWebSessionType() {
        JeusAbstractWebSession session = (JeusAbstractWebSession) sessionFactory.createSession(sessionConfig);
        if (session instanceof JeusDistributableWebSession == false) {
            return null;
        }
        return (JeusDistributableWebSession) session;
    }

    /**
     * Fetches a session from the given server, either its primary copy or its backup copy.
     */
    protected JeusDistributableWebSession getSessionFromServer(String targetServer, boolean isBackup, String internalId, boolean isFullSearch) {
        String myServerName = managerConfig.getServerName();
        if (targetServer != null) {
            //if session is owned by local server, get it locally
            if (targetServer.equals(myServerName)) {
                if (isBackup) {
                    return getBackupSession(internalId, true);
                } else {
                    if (isFullSearch == false) {
                        return null;
                    }

                    String backupServer = dynamicRemoteEngine.getBackupServer(targetServer);
                    if (backupServer == null || myServerName.equals(backupServer)) {
                        return null;
                    }

                    return getSessionFromServer(backupServer, true, internalId, true);
                }
            }

            // A shared manager addresses the packet by target server name; otherwise it carries
            // this manager's name.
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(MIGRATE_SESSION,
                    isSharedSessionManager() ? targetServer : localId.getSmName());
            // getBytes uses the platform default charset; migrate on the receiving side gets the
            // id as a string, so both ends must agree on it.
            sendPacket.setContents(internalId.getBytes());

            // Flag choice: backup and full search gives FULL_SEARCH_FROM_BACKUP, backup alone
            // FROM_BACKUP, full search alone FULL_SEARCH, and neither sends no flag.
            if (isBackup) {
                if (isFullSearch) {
                    sendPacket.setFlag(FULL_SEARCH_FROM_BACKUP);
                } else {
                    sendPacket.setFlag(FROM_BACKUP);
                }
            } else {
                if (isFullSearch) {
                    sendPacket.setFlag(FULL_SEARCH);
                }
            }

            SessionPacket receivePacket = dynamicRemoteEngine.getRemoteSession(getName(), targetServer, sendPacket, internalId);
            if (receivePacket != null) {
                // migrate sets this error opcode when the receiving manager is not started; it is
                // logged and the method returns null.
                if (receivePacket.getOpcode() == (EREPLY | MIGRATE_SESSION)) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._39200_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._39200_LEVEL, JeusMessage_Session_Distributed._39200,
                                new String[]{localId.toString(), targetServer});
                    }
                } else {
                    // A plain reply with null contents means the peer found nothing or failed to
                    // write the session, and yields null here as well.
                    byte[] result = receivePacket.getContents();
                    if (result != null) {
                        // create and set session
                        JeusDistributableWebSession session = createJeusDistributableWebSessionType();
                        if (session != null) {
                            session.setSessionId(internalId);
                            try {
                                // A session whose bytes cannot be read is logged and dropped, so
                                // the caller moves on to its next search step.
                                session.readSession(result);
                                return session;
                            } catch (Exception e) {
                                if (logger.isLoggable(JeusMessage_Session_Distributed._39201_LEVEL)) {
                                    logger.log(JeusMessage_Session_Distributed._39201_LEVEL, JeusMessage_Session_Distributed._39201,
                                            new String[]{localId.toString(), internalId, targetServer}, e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the previous backup servers of the requesting server for the backup session.
     * @return session if found else null
     */
    protected JeusDistributableWebSession findBackupSession(String requestFrom, String internalId) {
        JeusDistributableWebSession session = null;
        Iterator serverIterator = dynamicRemoteEngine.getPreviousBackupIterator(requestFrom);
        if (serverIterator == null) {
            return session;
        }

        String targetServer = null;
        while (serverIterator.hasNext()) {
            targetServer = (String) serverIterator.next();
            session = getSessionFromServer(targetServer, true, internalId, false);
            if (session != null) {
                break;
            }
        }

        return session;
    }

    /**
     * Returns null while stopped, when the store has no entry, or when the factory type is not
     * distributable. The wrapper is not added to the map; migrate is passed to the backup store as
     * is.
     */
    public JeusDistributableWebSession getBackupSession(String internalId, boolean migrate) {
        if (!isStarted()) {
            return null;
        }

        ByteArraySessionImpl byteSession = backupStore.getSession(internalId, migrate);
        if (byteSession == null) {
            return null;
        }

        JeusDistributableWebSession session = createJeusDistributableWebSessionType();
        if (session == null) {
            return null;
        }
        session.setByteSession(byteSession);

        return session;
    }

    /**
     * Migrates a session to another server. A local session is validated before migration; an invalid one is not
     * returned. The result is written into the given receivePacket, which is returned.
     */
    public SessionPacket migrate(String internalId, SessionPacket receivePacket, boolean fromBackup, boolean fullSearch) {
        if (!isStarted()) {
            receivePacket.setOpcode(EREPLY | MIGRATE_SESSION);
            receivePacket.setErrorCode(0);
            return receivePacket;
        }

        JeusDistributableWebSession session;
        if (fromBackup) {
            session = getBackupSession(internalId, true);
        } else {
            session = getLocalSession(internalId, true);
            if (validate(session) == false) {
                session = null;
            }
            if (session == null) {
                if (fullSearch) {
                    session = getBackupSession(internalId, true);
                }
            }
        }

        if (session == null) {
            receivePacket.setOpcode(REPLY | MIGRATE_SESSION);
            receivePacket.setContents(null);
            return receivePacket;
        }

        // Handing over a primary copy first asks this server's backup server to drop its copy of
        // the session.
        if (fromBackup == false) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39303_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39303_LEVEL, JeusMessage_Session_Distributed._39303,
                        new String[]{getInfo(), localId.toString(), internalId});
            }

            destroyFromServer(dynamicRemoteEngine.getBackupServerName(), internalId);
        }

        // passivate a local session and drop it from local storage
        synchronized (sessions) {
            // Only a primary copy is passivated; a failure is printed and the hand-over continues.
            // The passivated record is removed in both cases, so no local or passivated copy of
            // the id is left behind.
            if (fromBackup == false) {
                try {
                    passivate(session);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            passivationManager.removeSession(internalId);
        }

        // send session by migration
        SessionByteArrayOutputStream sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.SESSION_OUTPUT_STREAM
                .get();
        // The shared stream is reset before writing and cleared in the finally block, so no bytes
        // from an earlier session leak into this reply or the next one.
        sbaos.reset();

        try {
            try {
                session.writeSession(sbaos);
                receivePacket.setContents(sbaos.getByteArray());
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39311_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39311_LEVEL, JeusMessage_Session_Distributed._39311,
                            session.getId(), e);
                }
                // A write failure still answers with the plain reply opcode and null contents,
                // which getSessionFromServer on the asking side treats as not found.
                receivePacket.setContents(null);
            }
            receivePacket.setOpcode(REPLY | MIGRATE_SESSION);
        } finally {
            sbaos.clear();
        }

        return receivePacket;
    }

    /**
     * Asks the target server to remove its copy of the session.
     */
    protected void destroyFromServer(String targetServer, String internalId) {
        // Nothing is sent while stopped or for a null or empty target.
        if (isStarted() == false) return;

        if (targetServer == null || targetServer.isEmpty()) {
            return;
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed._39304_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._39304_LEVEL, JeusMessage_Session_Distributed._39304,
                    new String[]{getInfo(), localId.toString(), internalId, targetServer});
        }

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(REMOVE_SESSION,
                isSharedSessionManager() ? targetServer : localId.getSmName());
        sendPacket.setContents(internalId.getBytes());
        // The backup flag is set only when the target is this server's own backup server; any
        // other target gets a request with no flag.
        if (targetServer.equals(dynamicRemoteEngine.getBackupServerName())) {
            sendPacket.setFlag(FROM_BACKUP);
        }

        dynamicRemoteEngine.removeSession(targetServer, sendPacket, internalId);
    }

    public void addBackupSession(int sessionCount, byte[] robj, String targetServer) {
        // sessionCount tells the backup store how many sessions are packed in robj; the bytes are
        // handed over unparsed.
        backupStore.backup(sessionCount, robj, targetServer);
    }

    /**
     * Differs from removeBackupSession only in passing true to the store's destroy; both are
     * no-ops while stopped.
     */
    public void destroyBackupSession(String internalId) {
        if (!isStarted()) {
            return;
        }

        backupStore.destroy(internalId, true);
    }

    public void removeBackupSession(String internalId) {
        if (!isStarted()) {
            return;
        }

        backupStore.destroy(internalId, false);
    }

    public void dumpToBackup() {
        if (!isStarted()) {
            return;
        }

        // Passes the whole active map; passivated sessions are not included.
        dynamicBackupManager.dumpToBackup(sessions);
    }

    public void destroyByGMSNotify(String sessionId) {
        // remove is true, so a passivated copy is restored into the map before being destroyed;
        // the local backup copy is dropped afterwards.
        JeusAbstractWebSession session = getLocalSession(sessionId, true);
        destroyInternal(session);

        destroyBackupSession(sessionId);
    }

    /**
     * Clears the map and passivated entries under the lock before the superclass destroys the
     * session; null input is ignored.
     */
    private void destroyInternal(JeusAbstractWebSession session) {
        if (session == null) {
            return;
        }

        synchronized (sessions) {
            removeFromMap(session.getInternalId());
            if (isStarted()) {
                passivationManager.removeSession(session.getInternalId());
            }
        }
        super.destroyInternal(session);

        // A fresh session carrying only the id, zero times and an inactive interval of 1 is sent
        // through the backup path; failures are ignored because the backup server may not hold
        // this session.
        JeusDistributableWebSession removalSession = createJeusDistributableWebSessionType();
        removalSession.initializeTimes(0L, 0L, 0L, 1);
        removalSession.setSessionId(session.getInternalId());

        try {
            dynamicBackupManager.backupToRemote(removalSession, false);
        } catch (Exception e) {
            // for the case, session does not exist in backup server
        }
    }

    public void invalidatePassivatedSession(String key) {
        if (key == null) {
            return;
        }
        // remove is false, so the passivated record is kept while the restored session goes into
        // the map; activate must precede destroy so the session holds its data when destroyed.
        // Exceptions are printed only.
        JeusDistributableWebSession session = getLocalSession(key, false);
        if (session != null) {
            try {
                activate(session);
                destroy(session);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the session data from its byte array form.
     */
    @Override
    protected boolean doActivate(WebSession session) throws Exception {
        JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;
        // The result of activateSession is returned unchanged as the activation outcome.
        return distSession.activateSession();
    }

    /**
     * Removes the passivated session from the active session map.
     */
    @Override
    protected void doPassivate(WebSession session) {
        // Only removes the map entry; storing the passivated data is left to the caller, as
        // passivateLocal does through storeSessions.
        String internalId = ((AbstractWebSession) session).getInternalId();
        removeFromMap(internalId);
    }

    @Override
    protected void doRequestRecovery(String applicationName, String primaryServer) {
        // Asks primaryServer to send this server a dump of its sessions; a null or empty name
        // sends nothing.
        if (primaryServer == null || primaryServer.isEmpty()) {
            return;
        }

        // A shared manager addresses the request by server name, otherwise by application name;
        // success is only logged.
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQUEST_DUMP_BACKUP,
                isSharedSessionManager() ? primaryServer : applicationName);

        if (dynamicRemoteEngine.requestDumpBackup(primaryServer, sendPacket)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39308_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39308_LEVEL, JeusMessage_Session_Distributed._39308,
                        new String[]{getInfo(), primaryServer});
            }
        }
    }

    @Override
    protected void doRequestFailBack(String applicationName, String requestedFailBackServer) {
        // Asks the named server to take its sessions back; a null or empty name sends nothing and
        // success is only logged.
        if (requestedFailBackServer == null || requestedFailBackServer.isEmpty()) {
            return;
        }

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(REQUEST_FAIL_BACK,
                isSharedSessionManager() ? requestedFailBackServer : applicationName);
        if (dynamicRemoteEngine.requestFailBack(requestedFailBackServer, sendPacket)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37067_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37067_LEVEL, JeusMessage_Session_Distributed._37067,
                        new String[] { getInfo(), requestedFailBackServer });
            }
        }
    }

    @Override
    public String toString() {
        return "JeusDistributedSessionManager[" + getName() + "]";
    }

    /**
     * Steps run in a fixed order: expire local, expire backups, passivate idle local, passivate
     * idle backups, check the backup thread, then takeOver. Any Throwable is swallowed, so a
     * failing step skips the remaining ones until the next run.
     */
    @Override
    public void scavenge() {
        try {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37731_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37731_LEVEL, JeusMessage_Session_Distributed._37731, getInfo());
            }

            scavengeLocal();
            scavengeBackup();
            passivateLocal(false);
            passivateBackup(false);
            dynamicBackupManager.checkBackupThread();
            dynamicRemoteEngine.takeOver(true);
        } catch (Throwable t) {
        }
    }

    /**
     * Expired active sessions go first via the superclass, then expired passivated ones through
     * the passivation manager, which receives this manager.
     */
    private void scavengeLocal() {
        //remove expired session
        super.scavenge();
        //remove expired passivation
        passivationManager.scavenge(this);
    }

    /**
     * Sums both removals; e.g. 3 active and 2 passivated sessions past timeMin give 5.
     */
    @Override
    public int removeTimeExceededSession(int timeMin) {
        // remove from active sessions (super)
        int removeActive = super.removeTimeExceededSession(timeMin);

        // remove from passivation sessions
        int removePassivated = passivationManager.removeTimeExceededSession(this, timeMin);

        return removeActive + removePassivated;
    }

    @Override
    public List<HttpSession> getMonitorableSessions(int count) {
        // get passivated session
        List<HttpSession> monitorableSessions = passivationManager.getMonitorableSessions(count);
        // When the passivated list alone reaches count exactly, it is returned unsorted and active
        // sessions are not read.
        if (monitorableSessions.size() == count) {
            return monitorableSessions;
        }

        // Otherwise every active session is added and the whole list sorted by last access before
        // truncation. Example: count 10, 4 passivated and 20 active give 24 entries, and the first
        // 10 are copied into a new list.
        for (WebSession activeSession : sessions.values()) {
            monitorableSessions.add(activeSession.getMonitorableSession());
        }
        Collections.sort(monitorableSessions, SessionLastAccessTimeComparator.getInstance());
        if (monitorableSessions.size() > count) {
            return new ArrayList<HttpSession>(monitorableSessions.subList(0, count));
        } else {
            return monitorableSessions;
        }
    }

    /**
     * No-op while stopped.
     */
    private void scavengeBackup() {
        if (!isStarted()) {
            return;
        }

        backupStore.scavenge();
    }

    /**
     * Runs while started or stopping, and only when sessionCount is above 0. With all false, a
     * timeout of zero or less turns it off; with all true every distributable session is taken
     * whatever the timeout.
     */
    private void passivateLocal(boolean all) {
        if (!isStarted() && !isStopping()) {
            return;
        }

        if (sessionCount.get() <= 0) {
            return;
        }

        long passivationTo = managerConfig.getPassivationTimeout();
        if (!all && passivationTo <= 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        HashMap<String, JeusDistributableWebSession> passivationSessions = new HashMap<String, JeusDistributableWebSession>();
        // Sessions are chosen and passivated under the map lock, but handed to the passivation
        // manager after the lock is released. A passivate failure is ignored and the session is
        // still queued for storage.
        synchronized (sessions) {
            for (Iterator iterator = sessions.values().iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();
                if (object instanceof JeusDistributableWebSession == false) {
                    continue;
                }

                JeusDistributableWebSession session = (JeusDistributableWebSession) object;
                if (all) {
                    try {
                        passivate(session);
                    } catch (Exception e) {
                        // ignore
                    }
                    passivationSessions.put(session.getInternalId(), session);
                } else {
                    if (session.checkPassivation(currentTime, passivationTo)) {
                        try {
                            passivate(session);
                        } catch (Exception e) {
                            // ignore
                        }
                        passivationSessions.put(session.getInternalId(), session);
                    }
                }
            }
        }


        //store to passivation manager
        //sessions in "failToPassivationMap" could not be stored and are put back into the active map
        Map<String, JeusDistributableWebSession> failToPassivationMap = passivationManager.storeSessions(passivationSessions);

        // Sessions the manager could not store go back into the active map, so they are not lost.
        if (failToPassivationMap != null && !failToPassivationMap.isEmpty()) {
            for (JeusDistributableWebSession session : failToPassivationMap.values()) {
                addToMap(session.getInternalId(), session);
            }
        }

        passivationSessions.clear();
    }

    private void passivateBackup(boolean all) {
        if (!isStarted() && !isStopping()) {
            return;
        }

        // Uses the config timeout read on each call, so setPassivationTimeout takes effect on the
        // next scavenge.
        backupStore.passivate(all, managerConfig.getPassivationTimeout());
    }

    /*---------------------------------------------------------------------------------------------------------*
     | remote session processing method
     *---------------------------------------------------------------------------------------------------------*/
    @Override
    public boolean requestLogin(String userId, String internalSessionId) {
        // Returns false while stopped.
        if (!isStarted()) {
            return false;
        }

        // Example: a manager named "s1" on server "s1" uses SHARED_SCOPE, while a manager named
        // after an application uses its own name as the scope.
        String scope = getName().equals(localId.getServerName())? SHARED_SCOPE : getName();

        LoginInformation loginInformation = new LoginInformation(scope, userId, internalSessionId);

        boolean result;
        // A failed request triggers takeOver(false) and exactly one retry; only the retry's
        // failure is logged.
        if (!(result = dynamicRemoteEngine.requestLogin(loginInformation))) {
            dynamicRemoteEngine.takeOver(false);
            result = dynamicRemoteEngine.requestLogin(loginInformation);
            if (result == false) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._28042_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._28042_LEVEL, JeusMessage_Session_Distributed._28042, userId);
                }
            }
        }

        return result;
    }

    @Override
    public String requestLoginSessionId(String userId) {
        // Returns null while stopped or when both attempts return null; the scope and single retry
        // follow requestLogin.
        if (!isStarted()) {
            return null;
        }

        String scope = getName().equals(localId.getServerName())? SHARED_SCOPE : getName();
        
        String result;
        if ((result = dynamicRemoteEngine.requestLoginSessionId(scope, userId)) == null) {
            dynamicRemoteEngine.takeOver(false);
            result = dynamicRemoteEngine.requestLoginSessionId(scope, userId);
            if (result == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._28052_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._28052_LEVEL, JeusMessage_Session_Distributed._28052, userId);
                }
            }
        }

        return result;
    }

    @Override
    public boolean requestLogout(String userId, String internalSessionId) {
        // Returns false while stopped. Same scope and retry as requestLogin; the extra true
        // argument marks the information as a logout.
        if (!isStarted()) {
            return false;
        }

        String scope = getName().equals(localId.getServerName())? SHARED_SCOPE : getName();

        LoginInformation loginInformation = new LoginInformation(scope, userId, internalSessionId, true);

        boolean result;
        if (!(result = dynamicRemoteEngine.requestLogout(loginInformation))) {
            dynamicRemoteEngine.takeOver(false);
            result = dynamicRemoteEngine.requestLogout(loginInformation);
            if (result == false) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._28062_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._28062_LEVEL, JeusMessage_Session_Distributed._28062, userId);
                }
            }
        }

        return result;
    }

    /**
     * Count all active + passivated local sessions.
     * @return the number of active +passivated sessions
     */
    @Override
    public int getAllSessionCount() {
        // Passivated sessions count as 0 while stopped.
        int active = getActiveSessionCount();
        int passivated = getPassivatedSessionCount();
        return active + passivated;
    }

    // number of local passivated sessions
    @Override
    public int getPassivatedSessionCount() {
        if (isStarted()) {
            return passivationManager.getPassivatedSessionsCount();
        } else {
            return 0;
        }
    }

    @Override
    public String getBackupServerName() {
        return dynamicRemoteEngine.getBackupServerName();
    }

    @Override
    public void setPassivationTimeout(long timeout) {
        // Writes the shared config, which passivateLocal and passivateBackup read again on each
        // scavenge.
        managerConfig.setPassivationTimeout(timeout);
    }

    @Override
    public long getPassivationTimeout() {
        // Reports -1 when file storage is off, even if a timeout is set in the config.
        if (managerConfig.useFile()) {
            return managerConfig.getPassivationTimeout();
        } else {
            return -1;
        }
    }

    @Override
    public void setReadTimeout(long value) {
        managerConfig.setReadTimeout(value);
    }

    @Override
    public void setConnectTimeout(long value) {
        managerConfig.setConnectTimeout(value);
    }

    @Override
    public long getReadTimeout() {
        return managerConfig.getReadTimeout();
    }

    @Override
    public long getConnectTimeout() {
        return managerConfig.getConnectTimeout();
    }

    @Override
    public boolean useFile() {
        return managerConfig.useFile();
    }

    @Override
    public long getBackupSessionCount() {
        // This getter and the size and count getters below return 0 while stopped, since doStop
        // nulls the store, engine and passivation manager they read.
        if (isStarted()) {
            return backupStore.getInMemorySessionsCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getBackupFileDbSize() {
        if (isStarted()) {
            return backupStore.getPassivatedSessionsFileSize();
        } else {
            return 0;
        }
    }

    @Override
    public long getConnectionCount() {
        if (isStarted()) {
            return dynamicRemoteEngine.getConnectionCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getLocalFileDbSize() {
        if (isStarted()) {
            return passivationManager.getPassivatedSessionsFileSize();
        } else {
            return 0;
        }
    }

    // number of passivated backup sessions
    @Override
    public long getPassivatedBackupSessionCount() {
        if (isStarted()) {
            return backupStore.getPassivatedSessionsCount();
        } else {
            return 0;
        }
    }

    /**
     * Sends back the backup copies this server holds for targetServer; while stopped, or when
     * there are none (logged), nothing is sent.
     */
    public void failBack(String targetServer) {
        if (!isStarted()) {
            return;
        }

        // backup sessions held for the target server are sent back to it
        Collection<ByteArraySessionImpl> needFailBackSessions = backupStore.getBackupSessionFromServer(targetServer);
        if (needFailBackSessions == null || needFailBackSessions.isEmpty()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37076_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37076_LEVEL, JeusMessage_Session_Distributed._37076,
                        new Object[]{managerName, targetServer});
            }
            return;
        }

        dynamicBackupManager.failBack(targetServer, needFailBackSessions, managerName);
    }

    /**
     * inputBytes holds backupCount serialized sessions back to back, and each readSession returns
     * the bytes it used so offset moves to the next. Example: 120- and 80-byte sessions in 200
     * bytes read at offset 0 with 200 left, then at 120 with 80 left.
     */
    public void addFailBackSessions(int backupCount, byte[] inputBytes, String serverFrom) {
        int offset = 0;
        int inputBytesTotalLen = inputBytes.length;

        String myBackupServer = getBackupServerName();
        /*-----------------------------------------------------------------------------------+
         | If the sender is my backup server, it already holds the backup of these sessions,
         | so they need not be backed up again.
        +-----------------------------------------------------------------------------------*/
        boolean needToBackup = serverFrom.equals(myBackupServer) ? false : true;

        int count = 0;
        for (int i = 0; i < backupCount; i++) {
            ByteArraySessionImpl failBackedSession = new ByteArraySessionImpl();
            int length;
            try {
                // A parse error ends the whole method: sessions already read stay in the map and
                // the summary log is skipped.
                length = failBackedSession.readSession(inputBytes, offset, inputBytesTotalLen - offset);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39101_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39101_LEVEL, JeusMessage_Session_Distributed._39101,
                            new String[]{localId.toString(), serverFrom}, e);
                }
                return;
            }
            boolean valid = failBackedSession.validate();
            // offset advances before the validity check, so an invalid session is skipped without
            // losing track of the next one.
            offset += length;
            if (valid) {
                JeusDistributableWebSession session = createJeusDistributableWebSessionType();
                session.setByteSession(failBackedSession);

                // count includes only sessions for which addToMap returns null.
                if (addToMap(session.getInternalId(), session) == null) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._37075_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._37075_LEVEL, JeusMessage_Session_Distributed._37075, session.getInternalId());
                    }
                    count++;
                }

                try {
                    // A backup failure is logged at fine level and does not stop the remaining
                    // sessions.
                    if (needToBackup) {
                        dynamicBackupManager.backupToRemote(session, false);
                    }
                } catch (Exception e) {
                    logger.fine("Fail to sending session to backup server( " + myBackupServer + " ). but receive fail back continue.", e);
                }
            }
        }
        if (logger.isLoggable(JeusMessage_Session_Distributed._37074_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37074_LEVEL, JeusMessage_Session_Distributed._37074,
                    new String[] { serverFrom, String.valueOf(count) });
        }
    }

    public void clearBackup() {
        if (!isStarted()) {
            return;
        }

        // For each primary whose backups are kept here, those backups are dropped only when the
        // engine names a different server as its current backup; an unknown (null) backup server
        // keeps them.
        String[] primaryList = backupStore.getPrimaryList();
        String myServeName = localId.getServerName();
        for (String primaryServerName : primaryList) {
            String backupCurrent = dynamicRemoteEngine.getBackupServer(primaryServerName);

            // keep backups of primaries whose backup server is still me
            if (backupCurrent == null || myServeName.equals(backupCurrent)) {
                continue;
            }

            backupStore.clearServerBackup(primaryServerName);
        }
    }

    public void removePrimarySession(final String internalId) {
        // Unlike removeSession this runs without the map lock and without an isStarted check on
        // the passivation manager; only destroyBackupSession checks the state.
        removeFromMap(internalId);
        passivationManager.removeSession(internalId);
        destroyBackupSession(internalId);

        // remove the copy on the backup server asynchronously
        new Thread() {
            @Override
            public void run() {
                String backupServer = dynamicRemoteEngine.getBackupServerName();
                destroyFromServer(backupServer, internalId);
            }
        }.start();

        if (logger.isLoggable(JeusMessage_Session_Distributed._37090_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37090_LEVEL, JeusMessage_Session_Distributed._37090,
                    new String[] { getInfo(), internalId });
        }
    }
}
