/*
 * Receives traffic from peer servers in the distributed session cluster and passes it to one
 * DistributedPacketHandler. A String message announces the sender's server name, which is recorded
 * against the transport's remote address. A Request goes to the handler, and whatever the handler
 * returns becomes the reply. Transport exceptions are only logged. The register, unregister and
 * lookup methods delegate to the same handler, so the session and login managers registered here
 * are the ones that incoming requests reach.
 */
package jeus.servlet.sessionmanager.impl.distributed.network;

import jeus.net.connection.CrossConnectionException;
import jeus.servlet.sessionmanager.AbstractWebSessionManager;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.DistributedPacketHandler;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.DistributedWebPacketHandler;
import jeus.servlet.sessionmanager.service.loginmanager.JeusLoginManager;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.util.logging.JeusLogger;

import static jeus.util.message.JeusMessage_Session_Distributed.*;

public class DistributedConnectionListener implements MessageTransportListener {

	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
	private DistributedPacketHandler handler;
	/**
	 * Volatile, so that the double-checked locking in getInstance gives a fully built listener to
	 * threads that read the field without taking the lock.
	 */
	public static volatile DistributedConnectionListener SINGLTON;

	/**
	 * @return Singleton Instance
	 */
	public static DistributedConnectionListener getInstance() {
		
		if(SINGLTON == null) {
			synchronized (DistributedConnectionListener.class) {
				// Checked again under the class lock, so two threads that both pass the first
				// check still create only one instance.
				if(SINGLTON == null) {
					SINGLTON = new DistributedConnectionListener(new DistributedWebPacketHandler(null));
				}
			}
		}
		
		return SINGLTON;
	}

	/**
	 * 
	 * @param packetHandler To handle a message
	 */
	public DistributedConnectionListener(DistributedPacketHandler packetHandler) {
		handler = packetHandler;
	}
	
	@Override
	public void onMessage(Transport transport, Object message) throws Exception {
		// A null message is logged with a new Exception that carries the current stack trace, and
		// is then dropped.
		if (message == null) {
			if (logger.isLoggable(_37107_LEVEL)) {
				logger.log(_37107_LEVEL, _37107, new Exception(
						"failed to handle a message"));
			}
			return;
		}

		// Only String messages are acted on. A message of any other type, or an empty name, is
		// ignored without logging.
		if (message instanceof String) {
			String serverName = (String) message;
			if (!serverName.isEmpty()) {
				if (logger.isLoggable(_37120_LEVEL)) {
					logger.log(_37120_LEVEL, _37120, serverName);
				}
				handler.setServerName(transport.getRemoteAddress(), serverName);
			}
		}
	}


	@Override
	public Object onRequest(Transport conn, Request request) throws Exception {

		if (request.getMessage() == null) {
			if (logger.isLoggable(_37107_LEVEL)) {
				logger.log(_37107_LEVEL, _37107, new Exception(
						"failed to handle a message"));
			}
			// No reply is produced and the handler is not called.
			return null;
		}

		return handler.handleSessionRequest(conn, request);
	}

	@Override
	public void onException(Transport transport, Exception e) {

		// A cross-connection gets its own log message and returns early, so it never reaches the
		// general failure message below.
		if (e != null && e instanceof CrossConnectionException) {
			if (logger.isLoggable(_37121_LEVEL)) {
				logger.log(_37121_LEVEL, _37121, transport.getRemoteAddress());
			}

			return;
		}

		if (logger.isLoggable(_37118_LEVEL)) {
			if (e == null) {
				logger.log(_37118_LEVEL, _37118, transport.getRemoteAddress());
			} else {
				logger.log(_37118_LEVEL, _37118, transport.getRemoteAddress(), e);
			}
		}
	}

	public void registerSessionManager(String name,
			AbstractWebSessionManager sessionManager) {
		handler.registerSessionManager(name, sessionManager);
	}

	public void registerLoginManager(String name,
			JeusLoginManager loginManager) {
		handler.registerLoginManager(name, loginManager);
	}

	
	public void unRegisterSessionManager(String name) {		
		handler.unRegisterSessionManager(name);
	}

	   
	public JeusLoginManager getLoginManager(String name) {
		return handler.getLoginManager(name);
	}
}
