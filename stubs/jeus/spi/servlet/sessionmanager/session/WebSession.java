/* Stand-in for the JEUS web container SPI (the host is not part of this project). */
package jeus.spi.servlet.sessionmanager.session;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

public interface WebSession {
    String getId();

    long getCreationTime();

    long getLastAccessedTime();

    int getMaxInactiveInterval();

    Enumeration<String> getAttributeNames();

    boolean isExpired();

    boolean validate();

    boolean validate(int intervalSec);

    void setNeedUpdate(boolean update);

    void destroy();

    SessionConfig getSessionConfig();

    HttpSession getHttpWrapper();

    HttpSession getMonitorableSession();

    void backupSessions();

    boolean requestLogin(String attributeName, String userId);

    boolean requestLogout(String userId, String sessionId);
}
