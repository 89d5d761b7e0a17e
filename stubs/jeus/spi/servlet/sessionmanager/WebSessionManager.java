/* Stand-in for the JEUS web container SPI (the host is not part of this project). */
package jeus.spi.servlet.sessionmanager;

import java.util.List;

import javax.servlet.http.HttpSession;

import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.spi.servlet.util.lifecycle.LifeCycle;

public interface WebSessionManager extends LifeCycle {
    WebSession getSession(String externalSessionId);

    WebSession createSession();

    WebSession createSession(String sessionId);

    void updateSession(WebSession session, boolean synchronousSending) throws Exception;

    void destroy(WebSession session);

    void scavenge(long timeStamp);

    SessionConfig getSessionConfig();

    void setMaxInactiveInterval(int secondsInterval);

    int getMaxInactiveInterval();

    void setSharedSessionManager(boolean shared);

    int getActiveSessionCount();

    int getPassivatedSessionCount();

    long getBackupSessionCount();

    long getPassivatedBackupSessionCount();

    long getLocalFileDbSize();

    long getBackupFileDbSize();

    long getConnectionCount();

    int removeTimeExceededSession(int timeMin);

    List<HttpSession> getMonitorableSessions(int count);
}
