/*
 * Session factory whose allocateSession returns a new JeusDistributableWebSession on every call,
 * built from the given SessionConfig with no byte session attached.
 */
package jeus.servlet.sessionmanager.impl.distributed.session;

import jeus.servlet.sessionmanager.session.factory.AbstractJeusWebSessionFactory;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

/**
 * JeusDistributableWebSession을 생성해주는 factory. 
 * 
 */
public class JeusDistributableWebSessionFactory extends AbstractJeusWebSessionFactory {

	public WebSession allocateSession(SessionConfig sessionConfig) {
		return new JeusDistributableWebSession(sessionConfig);
	}
}
