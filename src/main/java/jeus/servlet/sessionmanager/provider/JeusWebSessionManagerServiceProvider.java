/*
 * Builds the parts a container needs for session management: a session config from a router,
 * servlet context and listeners; a router chosen by a flag; and a manager factory. The factory is
 * one static instance, so every provider object hands out the same factory and the managers it
 * creates.
 */
package jeus.servlet.sessionmanager.provider;

import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContext;

import jeus.servlet.sessionmanager.impl.JeusSessionManagerFactory;
import jeus.servlet.sessionmanager.session.config.SessionConfigImpl;
import jeus.servlet.sessionmanager.session.config.router.DummyRouter;
import jeus.servlet.sessionmanager.session.config.router.JKRouter;
import jeus.spi.servlet.sessionmanager.WebSessionManagerServiceProvider;
import jeus.spi.servlet.sessionmanager.factory.WebSessionManagerFactory;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.spi.servlet.sessionmanager.session.config.router.Router;

public class JeusWebSessionManagerServiceProvider implements WebSessionManagerServiceProvider {

    private static JeusSessionManagerFactory managerFactorySingleTon = new JeusSessionManagerFactory();

	public SessionConfig createSessionConfig(Router router, ServletContext context, List<EventListener> listeners) {
		return new SessionConfigImpl(router, context, listeners);
	}
	
	/**
	 * When using is false, routingName is ignored and a DummyRouter is returned.
	 */
	public Router createStickySessionRouter(boolean using, String routingName) {
		if (using) {
			return new JKRouter(routingName);
		}
		return new DummyRouter();
	}

	@Override
	public WebSessionManagerFactory createSessionManagerFactory() {
		return managerFactorySingleTon;
	}
}
