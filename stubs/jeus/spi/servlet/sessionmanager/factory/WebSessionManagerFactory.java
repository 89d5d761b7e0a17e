/* Stand-in for the JEUS web container SPI (the host is not part of this project). */
package jeus.spi.servlet.sessionmanager.factory;

import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

public interface WebSessionManagerFactory {
    enum SessionManagerType { STAND_ALONE, DISTRIBUTED }

    WebSessionManager createWebSessionManager(String name, SessionConfig config, SessionManagerType type);

    boolean destroySessionManager(String name);
}
