package jeus.servlet.sessionmanager.session.factory;

import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

/**
 * Makes the sessions of one kind of session manager.
 */
public interface SessionFactory {
    WebSession createSession(SessionConfig config);
}
