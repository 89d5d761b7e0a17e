/*
 * Each call to allocateSession builds a new JeusStandardWebSession from the given config, so
 * sessions from this factory use that class's byte layout.
 */
package jeus.servlet.sessionmanager.impl.standard.session;

import jeus.servlet.sessionmanager.session.factory.AbstractJeusWebSessionFactory;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

public class StandardWebSessionFactory extends AbstractJeusWebSessionFactory {
	public WebSession allocateSession(SessionConfig config) {
		return new JeusStandardWebSession(config);
	}
}
