package jeus.servlet.sessionmanager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jeus.servlet.sessionmanager.config.SessionManagerConfig;
import jeus.servlet.sessionmanager.util.lifecycle.LifeCycleSupport;
import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Common;

/**
 * This class is the abstract class for all the session managers.
 */
public abstract class AbstractWebSessionManager extends LifeCycleSupport implements WebSessionManager {

    protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;
    /**
     * skip scavenge if it is being executed
     */
    protected final AtomicBoolean scavengeFlag;

    /**
     * current config
     */
    protected final SessionManagerConfig managerConfig;

    /**
     * peridodic task의 타임스탬프 동기화를 위해 이용.
     */
    protected long scavengeTimeStamp;

    protected SessionConfig sessionConfig;

    /**
     * name of manager
     */
    protected String managerName;

    protected boolean shared;

    public AbstractWebSessionManager(String managerName, SessionConfig sessionConfig, SessionManagerConfig managerConfig) {
        this.managerName = managerName;
        this.managerConfig = managerConfig;
        this.sessionConfig = sessionConfig;
        // The config is bound back to this manager; a null config is allowed here but later breaks
        // createSession.
        if (this.sessionConfig != null) {
            this.sessionConfig.setWebSessionManager(this);
        }
        scavengeFlag = new AtomicBoolean();
        shared = false;
    }

    // ----------------------------------------------------- methods for session repository

    protected void doStart(Object[] param) throws Throwable {
        scavengeTimeStamp = -1;
    }

    protected void doStop(Object[] param) throws Throwable {
        scavengeTimeStamp = -1;
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public void setSessionConfig(SessionConfig sessionConfig) {
        // A null argument is ignored and the current config stays.
        if (sessionConfig != null) {
            this.sessionConfig = sessionConfig;
            this.sessionConfig.setWebSessionManager(this);
        }
    }

    public void setMaxInactiveInterval(int secondsInterval) {
        managerConfig.setSessionTimeout(secondsInterval);
    }

    public int getMaxInactiveInterval() {
        return managerConfig.getSessionTimeout();
    }

    public final WebSession getSession(String externalSessionId) {
        // Null or empty IDs return null without logging or a lookup.
        if (externalSessionId == null || externalSessionId.isEmpty()) {
            return null;
        }

        if (logger.isLoggable(JeusMessage_Session_Common._37060_LEVEL)) {
            logger.log(JeusMessage_Session_Common._37060_LEVEL, JeusMessage_Session_Common._37060, getInfo(), externalSessionId);
        }

        WebSession session = doGetSession(externalSessionId);
        // An invalid session has already been destroyed by validate here.
        if (validate(session)) {
            try {
                activate(session);
                return session;
            } catch (Exception e) {
                // If activation fails the session is destroyed and the caller gets null instead of
                // the exception.
                destroy(session);
                return null;
            }
        } else {
            if (logger.isLoggable(JeusMessage_Session_Common._37063_LEVEL)) {
                logger.log(JeusMessage_Session_Common._37063_LEVEL, JeusMessage_Session_Common._37063, getInfo(), externalSessionId);
            }
            return null;
        }
    }

    /**
     * Returning false for an expired session also destroys it, so callers never need to remove it
     * themselves.
     */
    protected final boolean validate(WebSession session) {
        if (session == null) {
            return false;
        }
        if (!session.validate()) {
            destroy(session);
            return false;
        }
        return true;
    }

    protected final boolean validate(WebSession session, int intervalSec) {
        if (session == null) {
            return false;
        }
        if (!session.validate(intervalSec)) {
            destroy(session);
            return false;
        }
        return true;
    }

    public final WebSession createSession() {
        return createSession(null);
    }

    /**
     * index is a character offset into the generated ID and must lie between 0 and its length. For
     * ID "ABCD", index 2 and key "x", the result is "ABxCD".
     */
    public final WebSession createIndexedSession(int index, String contextKey) {
        String sessionId = doGenerateSessionId();
        StringBuilder buffer = new StringBuilder(sessionId);
        buffer.insert(index, contextKey);
        sessionId = buffer.toString();
        return createSession(sessionId);
    }

    public final WebSession createSession(String sessionId) {
        if (sessionId == null) {
            sessionId = doGenerateSessionId();
        }
        // The router part is stripped, so storage uses the internal ID.
        String internalSessionId = getSessionConfig().getRouter().strip(sessionId);

        WebSession session = doCreateSession(sessionConfig, internalSessionId);
        // Created listeners run before the session is marked for update.
        notifySessionCreatedEvent(session);
        if (logger.isLoggable(JeusMessage_Session_Common._49002_LEVEL)) {
            logger.log(JeusMessage_Session_Common._49002_LEVEL, JeusMessage_Session_Common._49002,
                    new String[]{getInfo(), session.getId()});
        }
        session.setNeedUpdate(true);

        return session;
    }

    /**
     * Exceptions from removal or listeners are logged, not thrown; session.destroy runs in every
     * case.
     */
    public final void destroy(WebSession session) {
        try {
            doDestroySession(session);

            if (logger.isLoggable(JeusMessage_Session_Common._49003_LEVEL)) {
                logger.log(JeusMessage_Session_Common._49003_LEVEL, JeusMessage_Session_Common._49003,
                        new String[]{getInfo(), session.getId()});
            }
            // Listeners are told only after removal succeeded.
            notifySessionDestroyedEvent(session);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Common._49010_LEVEL)) {
                logger.log(JeusMessage_Session_Common._49010_LEVEL, JeusMessage_Session_Common._49010, getInfo(), e);
            }
        } finally {
            session.destroy();
        }
    }

    /**
     * Unlike destroy, doDestroySession is not called; only listeners run and the session is
     * destroyed.
     */
    public final void destroyInternal(WebSession session) {
        try {
            if (logger.isLoggable(JeusMessage_Session_Common._49014_LEVEL)) {
                logger.log(JeusMessage_Session_Common._49014_LEVEL, JeusMessage_Session_Common._49014,
                        new String[]{getInfo(), session.getId()});
            }
            notifySessionDestroyedEvent(session);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Common._49010_LEVEL)) {
                logger.log(JeusMessage_Session_Common._49010_LEVEL, JeusMessage_Session_Common._49010, getInfo(), e);
            }
        } finally {
            session.destroy();
        }
    }

    public final void passivate(WebSession session) throws Exception {
        if (logger.isLoggable(JeusMessage_Session_Common._49004_LEVEL)) {
            logger.log(JeusMessage_Session_Common._49004_LEVEL, JeusMessage_Session_Common._49004,
                    new String[]{getInfo(), session.getId()});
        }

        // Listeners are told before passivation starts, as the servlet activation contract
        // expects.
        notifySessionWillPassivatedEvent(session);
        doPassivate(session);
    }

    public final void activate(WebSession session) throws Exception {
        boolean success;
        try {
            // A failure is logged and rethrown to the caller; the did-activate event fires only
            // when doActivate returns true.
            success = doActivate(session);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Common._47654_LEVEL)) {
                logger.log(JeusMessage_Session_Common._47654_LEVEL, JeusMessage_Session_Common._47654, e);
            }
            throw e;
        }

        if (success) {
            if (logger.isLoggable(JeusMessage_Session_Common._49005_LEVEL)) {
                logger.log(JeusMessage_Session_Common._49005_LEVEL, JeusMessage_Session_Common._49005,
                        new String[]{getInfo(), session.getId()});
            }
            notifySessionDidActivateEvent(session);
        }
    }

    public void scavenge(long timeStamp) {
        // A concurrent call returns at once instead of waiting for the running scavenge.
        if (!scavengeFlag.compareAndSet(false, true)) {
            return;
        }
        try {
            // A repeated timestamp skips the work, so one period scavenges once.
            if (scavengeTimeStamp != timeStamp) {
                scavenge();
            }
        } catch (Throwable e) {
            // failures are ignored; the next period scavenges again
        } finally {
            // The timestamp is saved even after a failure, so that period is not retried.
            scavengeTimeStamp = timeStamp;
            scavengeFlag.compareAndSet(true, false);
        }
    }

    // --------------------------------------------- using listener
    private void notifySessionCreatedEvent(WebSession session) {
        List<HttpSessionListener> listeners = session.getSessionConfig().getHttpSessionListeners();
        if (listeners != null && listeners.size() > 0) {
            HttpSessionEvent event = new HttpSessionEvent(session.getHttpWrapper());
            for (HttpSessionListener listener : listeners) {
                listener.sessionCreated(event);
            }
        }
    }

    private void notifySessionDestroyedEvent(WebSession session) {
        List<HttpSessionListener> listeners = session.getSessionConfig().getHttpSessionListeners();
        if (listeners != null && listeners.size() > 0) {
            HttpSessionEvent event = new HttpSessionEvent(session.getHttpWrapper());
            // Destroyed events go to listeners in reverse order of the created events.
            for (int i = listeners.size() - 1; i >= 0; --i) {
                HttpSessionListener listener = listeners.get(i);
                listener.sessionDestroyed(event);
            }
        }
    }

    private void notifySessionDidActivateEvent(WebSession session) {
        List<HttpSessionActivationListener> listeners = session.getSessionConfig().getHttpSessionActivationListeners();
        if (listeners != null && listeners.size() > 0) {
            HttpSessionEvent event = new HttpSessionEvent(session.getHttpWrapper());
            for (HttpSessionActivationListener listener : listeners) {
                listener.sessionDidActivate(event);
            }
        }
    }

    private void notifySessionWillPassivatedEvent(WebSession session) {
        List<HttpSessionActivationListener> listeners = session.getSessionConfig().getHttpSessionActivationListeners();
        if (listeners != null && listeners.size() > 0) {
            HttpSessionEvent event = new HttpSessionEvent(session.getHttpWrapper());
            for (HttpSessionActivationListener listener : listeners) {
                listener.sessionWillPassivate(event);
            }
        }
    }

    protected String getInfo() {
        return toString();
    }

    public void updateSession(WebSession session, boolean synchronousSending) throws Exception {
        doUpdateSession(session, synchronousSending);
    }

    public void requestRecovery(String name, String requestedDumpBackupServer) {
        doRequestRecovery(name, requestedDumpBackupServer);
    }

    public void requestFailBack(String applicationName, String requestedFailBackServer) {
        doRequestFailBack(applicationName, requestedFailBackServer);
    }

    protected void doRequestFailBack(String applicationName, String requestedFailBackServer) {
    }

    public abstract String doGenerateSessionId();

    protected abstract void doDestroySession(WebSession session);

    protected abstract WebSession doCreateSession(SessionConfig sessionConfig, String internalSessionId);

    protected abstract WebSession doGetSession(String externalSessionId);

    protected abstract void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception;

    protected abstract void doPassivate(WebSession session) throws Exception;

    protected abstract boolean doActivate(WebSession session) throws Exception;

    protected abstract void scavenge();

    protected abstract void doRequestRecovery(String applicationName, String targetServer);

    public void setName(String name) {
        this.managerName = name;
    }

    public String getName() {
        return managerName;
    }

    @Override
    public void setSharedSessionManager(boolean shared) {
        this.shared = shared;
    }

    public boolean isSharedSessionManager() {
        return shared;
    }

    public boolean requestLogout(String userId, String sessionId) {
        // Always throws; managers that support this service must override it.
        throw new RuntimeException("This session manager doest not support Prevent Duplicate Login Service");
    }

    public String requestLoginSessionId(String userID) {
        throw new RuntimeException("This session manager doest not support Prevent Duplicate Login Service");
    }

    public boolean requestLogin(String attributeName, String userId) {
        throw new RuntimeException("This session manager doest not support Prevent Duplicate Login Service");
    }
}
