package jeus.servlet.sessionmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

import jeus.servlet.sessionmanager.config.SessionManagerConfig;
import jeus.servlet.sessionmanager.session.AbstractWebSession;
import jeus.servlet.sessionmanager.session.SessionLastAccessTimeComparator;
import jeus.servlet.sessionmanager.session.factory.SessionFactory;
import jeus.sessionmanager.util.SecureSessionIdGenerator;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.util.message.JeusMessage_Session_Common;

/**
 * This class is the abstract class for the JEUS Session Manager.
 */
public abstract class AbstractJeusWebSessionManager extends AbstractWebSessionManager {
    // ----------------------------------------------------- protected variables
    /**
     * a collection containing sessions of this class
     */
    protected final ConcurrentHashMap<String, WebSession> sessions =
            new ConcurrentHashMap<String, WebSession>();

    /**
     * current session count
     */
    protected final AtomicInteger sessionCount = new AtomicInteger();

    protected final SessionFactory sessionFactory;

    /**
     * construct
     *
     * @param managerName name of manager.
     */
    public AbstractJeusWebSessionManager(String managerName, SessionFactory sessionFactory, SessionConfig sessionConfig, SessionManagerConfig managerConfig) {
        super(managerName, sessionConfig, managerConfig);
        this.sessionFactory = sessionFactory;
    }

    @Override
    protected void doStop(Object[] param) throws Throwable {
        // The count is kept apart from the map, so both are reset together before the base class
        // clears the scavenge timestamp.
        sessions.clear();
        sessionCount.set(0);
        super.doStop(param);
    }

    public String doGenerateSessionId() {
        return SecureSessionIdGenerator.generateId();
    }

    // ----------------------------------------------------- methods for session repository

    public void passivate() {
        // Iterating the ConcurrentHashMap does not block sessions being added or removed during
        // the loop.
        for (WebSession session : sessions.values()) {
            try {
                passivate(session);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void backupLocalSessions(boolean removeSession) {
        // With true, local sessions are dropped from the map without destroy or listener events;
        // with false, each one is asked to back itself up and stays.
        if (removeSession) {
            sessions.clear();
            sessionCount.set(0);
        } else {
            for (WebSession session : sessions.values()) {
                session.backupSessions();
            }
        }
    }

    protected void scavenge() {
        // The total is read before the loop, so the logged valid count can be off if sessions
        // change meanwhile.
        int total = sessions.size();
        int invalid = 0;
        for (WebSession session : sessions.values()) {
            // validate destroys each expired session as a side effect; the counter only feeds the
            // log line.
            if (!validate(session)) {
                ++invalid;
            }
        }
        if (invalid > 0) {
            int valid = total - invalid;

            if (logger.isLoggable(JeusMessage_Session_Common._49001_LEVEL)) {
                logger.log(JeusMessage_Session_Common._49001_LEVEL, JeusMessage_Session_Common._49001, new String[]{getInfo(),
                        String.valueOf(total), String.valueOf(valid), String.valueOf(invalid)});
            }
        }
    }

    protected void doRequestRecovery(String applicationName, String targetServer) {
    }

    protected WebSession selectLastSession(WebSession session1, WebSession session2) {
        if (session2 == null) {
            return session1;
        }
        if (session1 == null) {
            return session2;
        }
        // On equal access times the first argument wins.
        return session1.getLastAccessedTime() >= session2.getLastAccessedTime() ? session1 : session2;
    }

    public AbstractWebSession getLocalSession(String internalId) {
        return (AbstractWebSession) sessions.get(internalId);
    }

    protected void doPassivate(WebSession session) {
    }

    protected boolean doActivate(WebSession session) throws Exception {
        return false;
    }

    protected WebSession removeFromMap(String sessionId) {
        // The count drops only when a mapping was actually removed, so removing an absent ID is
        // harmless.
        WebSession beforeSession = sessions.remove(sessionId);
        if (beforeSession != null) {
            sessionCount.decrementAndGet();
        }
        return beforeSession;
    }

    protected WebSession addToMap(String internalId, WebSession session) {
        // Replacing an existing key keeps the count, so the count matches the map size.
        WebSession beforeSession = sessions.put(internalId, session);
        if (beforeSession == null) {
            sessionCount.incrementAndGet();
        }
        return beforeSession;
    }

    public final boolean isSessionExist(String externalSessionId) {
        if (externalSessionId == null) {
            return false;
        }

        // A null ID is answered without a lookup; only existence is checked here, not expiry.
        final WebSession session = doGetSession(externalSessionId);
        return (session != null);
    }

    public final boolean invalidateSession(String externalSessionId) {
        if (externalSessionId == null) {
            return false;
        }
        WebSession session = doGetSession(externalSessionId);
        if (session == null) {
            return false;
        }
        // destroy removes the session and fires destroyed events.
        destroy(session);
        return true;
    }

    public int getAllSessionCount() {
        return getActiveSessionCount();
    }

    public int getActiveSessionCount() {
        return sessionCount.get();
    }

    public int getPassivatedSessionCount() {
        return 0;
    }

    public List<String> getLocalSessionKeys() {
        // Copies the keys into a new list; later map changes do not show in it.
        return java.util.Collections.list(this.sessions.keys());
    }

    public String getBackupServerName() {
        // no backup server by default
        return null;
    }

    public void setPassivationTimeout(long timeout) {
    }

    public long getPassivationTimeout() {
        return -1;
    }

    public void setReadTimeout(long value) {
    }

    public void setConnectTimeout(long value) {
    }

    public long getReadTimeout() {
        return 0;
    }

    public long getConnectTimeout() {
        return 0;
    }

    /* Session Monitoring 구현을 위한 Method */
    public boolean useFile() {
        return false;
    }

    public long getBackupSessionCount() {
        return 0;
    }

    public long getBackupFileDbSize() {
        return 0;
    }

    public long getConnectionCount() {
        return 0;
    }

    public long getLocalFileDbSize() {
        return 0;
    }

    public long getPassivatedBackupSessionCount() {
        return 0;
    }

    /**
     * Delete sessions idle for longer than the given time in minutes.
     */
    public int removeTimeExceededSession(int timeMin) {
        int total = sessions.size();
        int invalid = 0;
        // Minutes to seconds, e.g. 30 gives 1800.
        int intervalSec = timeMin * 60;
        for (WebSession session : sessions.values()) {
            // Sessions idle longer than the interval are destroyed inside validate.
            if (!validate(session, intervalSec)) {
                ++invalid;
            }
        }
        if (invalid > 0) {
            int valid = total - invalid;

            if (logger.isLoggable(JeusMessage_Session_Common._49017_LEVEL)) {
                logger.log(JeusMessage_Session_Common._49017_LEVEL, JeusMessage_Session_Common._49017, new String[]{getInfo(),
                        String.valueOf(timeMin), String.valueOf(total), String.valueOf(valid), String.valueOf(invalid)});
            }
        }

        return invalid;
    }

    /**
     * Get soon removed session list to monitoring
     *
     * @param count count to get
     * @return Session List
     */
    public List<HttpSession> getMonitorableSessions(int count) {
        ArrayList<HttpSession> monitorableSessions = new ArrayList<HttpSession>();
        for (WebSession activeSession : sessions.values()) {
            monitorableSessions.add(activeSession.getMonitorableSession());
        }
        // Sorted by last access time, so the first entries are those nearest to removal.
        Collections.sort(monitorableSessions, SessionLastAccessTimeComparator.getInstance());
        // A count at or above the size returns every session; a negative count makes subList
        // throw.
        if (monitorableSessions.size() > count) {
            // The prefix is copied so the result does not keep the full sorted list alive.
            return new ArrayList<HttpSession>(monitorableSessions.subList(0, count));
        }
        return monitorableSessions;
    }
}
