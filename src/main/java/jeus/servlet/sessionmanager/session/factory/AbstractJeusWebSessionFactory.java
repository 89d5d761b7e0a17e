package jeus.servlet.sessionmanager.session.factory;

import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

public abstract class AbstractJeusWebSessionFactory implements SessionFactory {
    public WebSession createSession(SessionConfig config) {
        return allocateSession(config);
    }

    public abstract WebSession allocateSession(SessionConfig config);
}
