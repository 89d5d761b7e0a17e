/*
 * Keeps web sessions in a local map inherited from the abstract manager. Creating a session stamps
 * its id and times, then adds it to the map. A lookup first strips routing data from the external
 * id and then reads the map by internal id. Destroying a session removes it from the map by its
 * internal id. Stopping the manager destroys every session in the map and then runs the parent's
 * stop logic.
 */
package jeus.servlet.sessionmanager.impl.standard;

import jeus.servlet.sessionmanager.AbstractJeusWebSessionManager;
import jeus.servlet.sessionmanager.config.SessionManagerConfig;
import jeus.servlet.sessionmanager.session.AbstractWebSession;
import jeus.servlet.sessionmanager.session.factory.SessionFactory;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;

public class JeusStandardWebSessionManager extends AbstractJeusWebSessionManager {
	public JeusStandardWebSessionManager(String managerName, SessionFactory sessionFactory, SessionConfig sessionConfig,
										 SessionManagerConfig managerConfig) {
		super(managerName, sessionFactory, sessionConfig, managerConfig);
	}
	
	@Override
	protected void doStop(Object[] param) throws Throwable {
		// Each session still in the map is passed to destroy before super.doStop, so the parent's
		// shutdown runs only after all sessions have been handled.
		for (WebSession session : sessions.values()) {
			destroy(session);
		}
		super.doStop(param);
	}
	
	@Override
	protected WebSession doCreateSession(SessionConfig sessionConfig, String sessionId) {
		AbstractWebSession session = (AbstractWebSession)sessionFactory.createSession(sessionConfig);
		// One timestamp fills all three time fields, so a new session has equal creation and
		// access times; the inactive limit comes from the manager's getMaxInactiveInterval.
		long creationTime = System.currentTimeMillis();
		session.setSessionId(sessionId);
		session.initializeTimes(creationTime, creationTime, creationTime, getMaxInactiveInterval());
		session.setNewStatus(true);
		// The session is added to the map last, after its id, times and new flag are set.
		addToMap(sessionId, session);
		return session;
	}
	
	@Override
	protected void doDestroySession(WebSession session) {
		removeSession((AbstractWebSession)session);
	}
	
	@Override
	protected WebSession doGetSession(String externalSessionId) {
		// The map is keyed by internal id, so the router's strip must turn a client-facing id back
		// into the key that was used at creation.
		String internalSessionId = sessionConfig.getRouter().strip(externalSessionId);
		return getLocalSession(internalSessionId);
	}
	
	@Override
	protected void doUpdateSession(WebSession session, boolean synchronousSending) {

	}
	
	protected void removeSession(AbstractWebSession session) {
		// Removal keys on getInternalId, which must equal the sessionId that doCreateSession
		// passed to addToMap.
		removeFromMap(session.getInternalId());
	}
	
	public String toString() {
		return "JeusStandardSessionManager[" + getName() + "]";
	}
}
