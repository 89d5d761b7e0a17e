/*
 * Looks up, updates and removes web sessions across a cluster of servers. A request is served from
 * the local store only when this server is the sticky one; otherwise the session is fetched from
 * the named server and then from that server's earlier backup holders. A per-thread value records
 * which server the session came from, so that later updates and removals on the same thread go
 * back to that server rather than to this server's backup. The peer side of these requests is
 * findSession, which answers lookups and promotes backup copies to primary, and addSession(byte[],
 * String), which stores sessions pushed by other servers.
 */
package jeus.servlet.sessionmanager.impl.distributed;

import static jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants.*;

import java.util.Iterator;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.servlet.sessionmanager.session.AbstractWebSession;
import jeus.servlet.sessionmanager.session.factory.SessionFactory;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.spi.servlet.sessionmanager.session.config.router.Router;
import jeus.util.message.JeusMessage_Session_Distributed;
import jeus.util.properties.JeusNetProperties;

public class JeusPersistWebSessionManager extends JeusDistributedWebSessionManager {
    /**
     * Half of the network layer's maximum message size.
     */
    public final static long MAX_BACKUP_BODY_SIZE = JeusNetProperties.MESSAGE_MAX_SIZE / 2;
    public final static long WRITE_LOCK_TIMEOUT = 500;
    /**
     * Upper bound on the serialization attempts made by serializeSession before it gives up.
     */
    public final static int WRITE_LOCK_CRITICAL_COUNT = 10;

    /**
     * Per thread, the server where doGetSession or findBackupSession last found the session, or
     * null when it was served locally or not found. doUpdateSession and removeSession read it to
     * decide where changes go, so they must run on the same thread after the lookup. It is reset
     * only at the start of doGetSession.
     */
    public final static ThreadLocal<String> PersistSessionManagerUpdateServer = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return null;
        }
    };

    /**
     * Set to true on the calling thread once a session has been found through a backup server.
     */
    public final static ThreadLocal<Boolean> NeedRerouteCookie = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() { return false; }
    };

    public JeusPersistWebSessionManager(String managerName, SessionFactory sessionFactory, SessionConfig sessionConfig, DistributedSessionManagerConfig managerConfig) {
        super(managerName, sessionFactory, sessionConfig, managerConfig);
    }

    @Override
    protected WebSession doGetSession(String externalSessionId) {
        Router router = this.sessionConfig.getRouter();
        String internalId = router.strip(externalSessionId);

        // Clears any server left over from an earlier request on this pooled thread, so a local
        // hit is not routed elsewhere.
        PersistSessionManagerUpdateServer.set(null);

        // With no sticky server in the external id, the session is treated as belonging to this
        // server.
        String requestedServerName = router.getStickyServerName(externalSessionId);
        if (requestedServerName == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39302_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39302_LEVEL,
                        JeusMessage_Session_Distributed._39302,
                        new String[]{this.getInfo(), this.localId.toString(), externalSessionId});
            }
            requestedServerName = this.managerConfig.getServerName();
        }

        JeusDistributableWebSession localSession = getLocalSession(internalId, true);

        // Found in local store and it is the requested server's session
        if (localSession != null && this.localId.getServerName().equals(requestedServerName)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37062_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37062_LEVEL, JeusMessage_Session_Distributed._37062,
                        this.getInfo(), externalSessionId);
            }

            return localSession;
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed._37061_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37061_LEVEL, JeusMessage_Session_Distributed._37061,
                    new String[]{this.getInfo(), externalSessionId});
        }

        // Asks only the requested server's primary store, without backup or full search; if that
        // fails, the servers that backed it up are tried in turn.
        JeusDistributableWebSession remoteSession = getSessionFromServer(requestedServerName, false ,internalId, false);
        if (remoteSession != null) {
            PersistSessionManagerUpdateServer.set(requestedServerName);
        } else {
            remoteSession = findBackupSession(requestedServerName, internalId);
        }

        if (remoteSession != null) {
            // A session obtained from elsewhere is marked for update, so the next doUpdateSession
            // pushes it out even when the backup level would not.
            remoteSession.setNeedUpdate(true);
            if(logger.isLoggable(JeusMessage_Session_Distributed._37065_LEVEL)) {
                String findServerName = PersistSessionManagerUpdateServer.get();
                if(findServerName != null && localId.getServerName().equals(findServerName)){
                    logger.log(JeusMessage_Session_Distributed._37065_LEVEL,
                            "< " + this.getInfo() + " >: Finding the session(" + internalId + ")... it was found in backup store.....");
                } else {
                    logger.log(JeusMessage_Session_Distributed._37065_LEVEL,
                            "< " + this.getInfo() + " >: Finding the session(" + internalId + ")... it was found server( "+ PersistSessionManagerUpdateServer.get() +" )...");
                }
            }
        }

        JeusDistributableWebSession session = (JeusDistributableWebSession) this.selectLastSession(localSession, remoteSession);
        if (session == null) {
            return null;
        }

        return session;
    }

    @Override
    protected JeusDistributableWebSession findBackupSession(String requestFrom, String internalId) {
        JeusDistributableWebSession session = null;
        // Walks the servers returned by getPreviousBackupIterator for the requesting server. The
        // first one that returns the session wins and becomes this thread's update target.
        Iterator serverIterator = dynamicRemoteEngine.getPreviousBackupIterator(requestFrom);

        if(serverIterator != null)
        {
            while(serverIterator.hasNext())
            {
                String targetServer = (String)serverIterator.next();
                session = getSessionFromServer(targetServer, true, internalId, false);

                if(session != null)
                {
                    PersistSessionManagerUpdateServer.set(targetServer);
                    //Maybe, reroute cookie needed.
                    NeedRerouteCookie.set(true);
                    break;
                }
            }
        }

        return session;
    }

    @Override
    protected void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception {
        if (!this.isStarted()) {
            return;
        }
        if (!(session instanceof JeusDistributableWebSession)) {
            return;
        }
        if(session.isExpired()){
            return;
        }

        JeusDistributableWebSession distSession = (JeusDistributableWebSession)session;
        // Backup level GET needs an update only when the session was accessed by a read, and level
        // ALL needs one every time. Any other level leaves the flag as doGetSession or earlier
        // calls set it.
        switch (this.managerConfig.getBackupLevelInt()) {
            case DistributedSessionManagerConfig.BACKUP_LEVEL_GET:
                if (distSession.getAccess()) {
                    distSession.setNeedUpdate(true);
                }
                break;
            case DistributedSessionManagerConfig.BACKUP_LEVEL_ALL:
                distSession.setNeedUpdate(true);
                break;
            default:
                break;
        }

        String primaryServer = PersistSessionManagerUpdateServer.get();
        // The session was found on another server, so the whole session is serialized and sent
        // there, and that server stays its owner. Otherwise this server is the owner and only
        // backs up to its own backup server.
        if (primaryServer != null && !primaryServer.equals(this.localId.getServerName())) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37122_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37122_LEVEL,
                        "Beginning to update session to the server( " + primaryServer + " ).");
            }

            SessionByteArrayOutputStream sbaos = new SessionByteArrayOutputStream(1024, 1024*1024);
            sbaos.reset();

            try {
                if (!serializeSession(distSession, sbaos)) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._37044_LEVEL))
                    {
                        logger.log(JeusMessage_Session_Distributed._37044_LEVEL, "Update the session to primary server{" + primaryServer + "} failed.");
                    }
                    return;
                }

                SessionPacket sendPacket = SessionPacket.makeSessionPacket(localId.getSmName(), 1, sbaos);
                if (!dynamicRemoteEngine.updateSession(primaryServer, sendPacket))
                {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._37044_LEVEL))
                    {
                        logger.log(JeusMessage_Session_Distributed._37044_LEVEL, "Update the session to server{" + primaryServer + "} failed.");
                    }
                    return;
                }
            } finally {
                // Runs on every path, including both early returns, so the buffer is always
                // cleared.
                sbaos.clear();
            }

            if (logger.isLoggable(JeusMessage_Session_Distributed._37071_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37071_LEVEL, "Successfully update session to server( " + primaryServer + " ). id = (" + distSession.getInternalId() + ")");
            }

        } else {
            // The flags are reset only after backupToRemote returns; if it throws, the session
            // stays marked and the exception reaches the caller.
            if (distSession.isNeedUpdate()) {
                dynamicBackupManager.backupToRemote(distSession, false);
                distSession.setNeedUpdate(false);
                distSession.setGetAccess(false);
            }
        }
    }

    private boolean serializeSession(JeusDistributableWebSession session, SessionByteArrayOutputStream sbaos) {
        if (session.isExpired()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39004_LEVEL))
            {
                logger.log(JeusMessage_Session_Distributed._39004_LEVEL, JeusMessage_Session_Distributed._39004,
                        session.getId());
            }
            return false;
        }

        // Each attempt resets the buffer first, so a partial write from a failed attempt never
        // stays in the output. A false result from serialize retries, up to 10 times. An
        // IllegalStateException or any other exception ends the loop at once with false.
        int criticalCnt = 0;
        boolean result = false;
        for (; criticalCnt < WRITE_LOCK_CRITICAL_COUNT; ++criticalCnt) {
            sbaos.reset();
            try {
                // 실패하면 재시도, 에러면 중지
                if (!serialize(session, sbaos)) {
                    continue;
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39004_LEVEL))
                {
                    logger.log(JeusMessage_Session_Distributed._39004_LEVEL, JeusMessage_Session_Distributed._39004,
                            session.getId(), ise);
                }
                return false;
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39002_LEVEL))
                {
                    logger.log(JeusMessage_Session_Distributed._39002_LEVEL, JeusMessage_Session_Distributed._39002,
                            session.getId(), e);
                }
                return false;
            }

            result = true;
            break;
        }

        // All attempts returned false; the log records the session's concurrent access count with
        // the failure.
        if (!result) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39307_LEVEL))
            {
                logger.log(JeusMessage_Session_Distributed._39307_LEVEL,
                        JeusMessage_Session_Distributed._39307,
                        new Object[]{this.localId.getServerName(), session.getId(),
                        session.getConcurrentAccessCount()});
            }
            return false;
        }

        return true;
    }

    private static boolean serialize(JeusDistributableWebSession session, SessionByteArrayOutputStream sbaos) throws Exception {
        // A session that already holds a byte form is written as is. Otherwise one is built from
        // its id, times and content before writing.
        ByteArraySessionImpl byteSession = session.getByteSession();
        if (byteSession == null) {
            byteSession = new ByteArraySessionImpl();
            byteSession.setSessionId(session.getInternalId());
            byteSession.initializeTimes(session.getCreationTime(),
                    session.getLastAccessedTime(),
                    session.getThisAccessedTime(),
                    session.getMaxInactiveInterval());

            SessionByteArrayOutputStream sbaosTmp = (SessionByteArrayOutputStream) JeusSessionManagerConstants.SESSION_OUTPUT_STREAM.get();
            try {
                sbaosTmp.reset();
                // The content bytes are taken as the span between the stream counts before and
                // after writeContent and copied into their own array, since the shared stream is
                // cleared in the finally block below.
                int start = sbaosTmp.getCount();
                session.writeContent(sbaosTmp);
                int end = sbaosTmp.getCount();
                byte[] byteData = new byte[end - start];
                System.arraycopy(sbaosTmp.getByteArray(), start, byteData, 0, end - start);
                byteSession.setBytesData(byteData);
            } catch(Exception e) {
                // On failure the half-built byte form gets no data, and the exception goes back to
                // serializeSession, which stops retrying.
                byteSession.setBytesData(null);
                throw e;
            } finally {
                sbaosTmp.clear();
            }
        }

        // Start and end counts are taken only for the log line below; serialize either returns
        // true or throws.
        int start = sbaos.getCount();
        byteSession.writeSession(sbaos);
        int end = sbaos.getCount();

        boolean valid = !session.isExpired();
        if (logger.isLoggable(JeusMessage_Session_Distributed._39003_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._39003_LEVEL, JeusMessage_Session_Distributed._39003,
                    new Object[]{session.getInternalId(), String.valueOf(valid), String.valueOf(start), String.valueOf(end), String.valueOf(end - start)});
        }

        return true;
    }

    @Override
    protected JeusDistributableWebSession getSessionFromServer(String targetServer, boolean isBackup, String internalId, boolean isFullSearch) {
        String myServerName = this.managerConfig.getServerName();

        if (targetServer != null) {
            // A request aimed at this server reads local stores directly instead of going over the
            // network.
            if (targetServer.equals(myServerName)) {
                if (isBackup) {
                    JeusDistributableWebSession session = getBackupSession(internalId, true);
                    if (session != null) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed._37069_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed._37069_LEVEL,
                                    "Backup session upgrade for fail-over. id=" +
                                    session.getInternalId());
                        }
                        // A backup copy found here is promoted to a primary session. addSession
                        // also pushes it to this server's own backup, which keeps fail-over
                        // working.
                        this.addSession(session);
                    }

                    return session;
                } else {
                    // A primary lookup on this server itself gives null unless it is a full
                    // search. A full search then asks this server's backup server as a backup
                    // lookup. The guard against the backup being this server keeps the recursive
                    // call from aiming at this server again, so it goes to the remote path and
                    // recurses no further.
                    if (!isFullSearch) {
                        return null;
                    }

                    String backupServer = dynamicRemoteEngine.getBackupServer(targetServer);
                    if (backupServer == null || myServerName.equals(backupServer)) {
                        return null;
                    }

                    return getSessionFromServer(backupServer, true ,internalId, true);
                }
            }

            //해당 서버가 원격지 서버일 경우.
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(FIND_SESSION,
                    (this.isSharedSessionManager()) ? targetServer : this.localId.getSmName());
            sendPacket.setContents(internalId.getBytes());

            // The flags choose which stores the peer searches: FROM_BACKUP or
            // FULL_SEARCH_FROM_BACKUP for a backup lookup, FULL_SEARCH for a primary one with
            // fallback. A plain primary lookup sets no flag.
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
            SessionPacket receivePacket = dynamicRemoteEngine.getRemoteSession(this.getName(), targetServer, sendPacket, internalId);

            if (receivePacket != null) {
                // This error opcode is what findSession replies with when the peer's manager is
                // not started.
                if (receivePacket.getOpcode() == (EREPLY | FIND_SESSION)) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._39200_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._39200_LEVEL, JeusMessage_Session_Distributed._39200,
                                new String[]{this.localId.toString(), targetServer});
                    }
                } else {
                    byte[] result = receivePacket.getContents();
                    // Null contents is the peer's not-found reply. A decode failure is logged and
                    // also yields null.
                    if (result != null) {
                        JeusDistributableWebSession session = this.createJeusDistributableWebSessionType();
                        if (session != null) {
                            session.setSessionId(internalId);
                            try {
                                session.readSession(result);
                                return session;
                            } catch (Exception e) {
                                if (logger.isLoggable(JeusMessage_Session_Distributed._39201_LEVEL))
                                {
                                    logger.log(JeusMessage_Session_Distributed._39201_LEVEL, JeusMessage_Session_Distributed._39201,
                                            new String[]{this.localId.toString(), internalId, targetServer}, e);
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void removeSession(AbstractWebSession session) {
        if (session == null) {
            return;
        }

        String internalId = session.getInternalId();
        this.removeFromMap(internalId);

        if (this.isStarted()) {
            this.passivationManager.removeSession(internalId);
        }

        // Read before the remote calls: the server this thread's session came from, if any.
        String primaryServer = PersistSessionManagerUpdateServer.get();
        // remove from primary and backup server

        destroyBackupSession(internalId);

        // A session owned by another server is removed there. Otherwise the copy on this server's
        // own backup server is destroyed. In both cases the local backup store entry has already
        // been destroyed above.
        if ( primaryServer != null && !primaryServer.equals( this.localId.getServerName() )) {
            destroyFromPrimary(primaryServer, internalId);
        }  else {
            String backupServer = dynamicRemoteEngine.getBackupServerName();
            destroyFromServer(backupServer, internalId);
        }


        if (logger.isLoggable(JeusMessage_Session_Distributed._37090_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37090_LEVEL,
                    JeusMessage_Session_Distributed._37090,
                    new String[]{this.getInfo(), session.getId()});
        }
    }

    private void destroyFromPrimary(String primaryServer, String internalId) {
        // No-op when the manager is stopped or the server name is null or empty.
        if (this.isStarted() && primaryServer != null && !primaryServer.isEmpty()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39304_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39304_LEVEL,
                        JeusMessage_Session_Distributed._39304, new String[]{this.getInfo(),
                        this.localId.toString(), internalId, primaryServer});
            }

            SessionPacket sendPacket = SessionPacket.makeSessionPacket(REMOVE_SESSION,
                    (this.isSharedSessionManager()) ? primaryServer: this.localId.getSmName());
            sendPacket.setContents(internalId.getBytes());
            dynamicRemoteEngine.removeSession(primaryServer, sendPacket, internalId);
        }
    }

    /**
     * Answers a FIND_SESSION request by filling the received packet in place and returning it. A
     * stopped manager replies with the error opcode. Not finding the session gives a normal reply
     * with null contents, which getSessionFromServer treats as not found.
     */
    public SessionPacket findSession(String internalId, SessionPacket receivePacket, boolean fromBackup, boolean fullSearch) {
        if (!this.isStarted()) {
            receivePacket.setOpcode(EREPLY | FIND_SESSION);
            receivePacket.setErrorCode(0);
            return receivePacket;
        }

        boolean upgradeFalg = false;
        JeusDistributableWebSession session;
        // A backup lookup checks the backup store first and then the primary map. It always sets
        // the promotion flag, so a hit is re-added as primary here and dropped from the backup
        // store.
        if (fromBackup) {
            session = getBackupSession(internalId, false);
            if(session == null){
                session = getLocalSession(internalId, false);
            }
            upgradeFalg = true;
        }
        else {
            session = getLocalSession(internalId, false);
            // A primary copy that fails validation is treated as missing. With a full search the
            // backup store is then tried, and a hit there is promoted.
            if (!validate(session)) {
                session = null;
            }

            if (session == null && fullSearch) {
                session = getBackupSession(internalId, false);
                upgradeFalg = true;
            }
        }

        if (session == null) {
            receivePacket.setOpcode(REPLY | FIND_SESSION);
            receivePacket.setContents(null);
            return receivePacket;
        }

        SessionByteArrayOutputStream sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.SESSION_OUTPUT_STREAM.get();
        sbaos.reset();

        try {
            try {
                session.writeSession(sbaos);
                receivePacket.setContents(sbaos.getByteArray());
                if (upgradeFalg) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._37069_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._37069_LEVEL,
                                "Backup session upgrade for fail-over. id=" + session.getInternalId());
                    }
                    // Promotion happens only after the session has been written into the reply. If
                    // writing throws, nothing is promoted and the reply carries null contents.
                    this.addSession(session);
                    this.removeBackupSession(session.getInternalId());
                }
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39311_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39311_LEVEL, JeusMessage_Session_Distributed._39311,
                            session.getId(), e);
                }
                receivePacket.setContents(null);
            }
            // Any handled lookup, even one that failed to serialize, is answered with the normal
            // reply opcode, so the caller sees not found rather than an error.
            receivePacket.setOpcode(REPLY | FIND_SESSION);
        } finally {
            sbaos.clear();
        }

        return receivePacket;
    }


    public static void printLog(String message) {
        System.out.println("##### " + message);
    }

    /**
     * Stores the session as primary and backs it up remotely. Backup failures are swallowed, so
     * callers such as the promotion paths never fail because of them. Does nothing while stopped.
     */
    public void addSession(JeusDistributableWebSession session) {
        if (!this.isStarted()) {
            return;
        }

        this.addToMap(session.getInternalId(), session);

        try {
            dynamicBackupManager.backupToRemote(session, false);
        } catch (Exception e) {
            // IGNORE...
        }
    }

    /**
     * Decodes a full serialized session pushed by serverName, starting at offset zero of the
     * array. A decode failure is logged and the bytes are dropped.
     */
    public void addSession(byte[] inputBytes, String serverName) {
        if (!this.isStarted()) {
            return;
        }

        int offset = 0;
        int inputBytesTotalLen = inputBytes.length;
        String myBackupServer = this.getBackupServerName();

        ByteArraySessionImpl updatedSession = new ByteArraySessionImpl();

        try {
            updatedSession.readSession(inputBytes, offset,
                    inputBytesTotalLen - offset);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37044_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37044_LEVEL,
                        "Failed to receive session from " + serverName + ". id = " + updatedSession.getInternalId());
            }
            return;
        }

        boolean valid = updatedSession.validate();
        JeusDistributableWebSession session = createJeusDistributableWebSessionType();
        session.setByteSession(updatedSession);

        // A valid session replaces any entry with that id and is forwarded to this server's
        // backup. An invalid one removes the id instead, so an expired update deletes the session
        // here.
        if (valid) {
            this.addToMap(session.getInternalId(), session);
            if (logger.isLoggable(JeusMessage_Session_Distributed._37086_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37086_LEVEL,
                        "Successfully receive the update session from " + serverName + ". id = " + updatedSession.getInternalId());
            }

            try {
                dynamicBackupManager.backupToRemote(session, false);
            } catch(Exception e) {
                logger.fine("Fail to sending session to backup server( "+myBackupServer+" ).", e);
            }
        } else {
            this.removeFromMap(session.getInternalId());

            if (logger.isLoggable(JeusMessage_Session_Distributed._37086_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37086_LEVEL,
                        "Receive the update session successful by " + serverName + ", but it is not valid. id = " + updatedSession.getInternalId());
            }
        }

        // In both cases any passivated copy of the id is discarded, so the map entry just written
        // or removed is the only state left.
        if (this.isStarted()) {
            this.passivationManager.removeSession(session.getInternalId());
        }
    }

    @Override
    public String toString() {
        return "JeusDistributedPersistSessionManager[" + getName() + "]";
    }

}
