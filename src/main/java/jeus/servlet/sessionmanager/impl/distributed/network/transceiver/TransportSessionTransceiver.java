/*
 * Wraps the jeus transport layer for distributed session traffic between peers. The server side
 * listens for peer connections and the client side opens connections to peers and exchanges
 * SessionPacket requests with them. The constructor reads thread and timeout settings and looks up
 * the transport factory. doStart then builds, binds and starts the listening server, and doStop
 * stops it and drops it. connectToTarget opens one started client transport per peer, and
 * sendPacket makes a blocking request/reply over it, reporting every failure as a null reply.
 */
package jeus.servlet.sessionmanager.impl.distributed.network.transceiver;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.logging.Level;

import jeus.server.Server;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.network.SessionManagedThreadPoolFactory;
import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.util.JeusSessionManagerUtil;
import jeus.servlet.sessionmanager.util.lifecycle.LifeCycleSupport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.TransportWaitTimeoutException;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.JEUSTransportServer;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;

public class TransportSessionTransceiver extends LifeCycleSupport implements SessionNetworkConstants {

    private static final transient JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Equal to 10,485,760; setTransportConfig shows which non-blocking write setting receives it.
     */
    private static final int NETWORK_WRITE_LIMIT = 0x00A00000; 
    /**
     * Equal to 3,145,728.
     */
    private static final int NETWORK_WRITE_RESTART_LIMIT = 0x00300000; 

    private int connectionTimeout;
    private int replyWaitTimeout;

    private JEUSTransportServer transportServer;
    private JEUSTransportConfig transportConfig;
    private TransportFactory transportFactory;

    private int reservedThreadNum;

    private DistributedSessionManagerConfig managerConfig;

    /**
     * Timeouts are narrowed to int once here and reused by every later config. If the factory
     * lookup fails, the error is only printed and transportFactory stays null, which doStart
     * dereferences; connectToTarget looks the factory up again for itself.
     */
    public TransportSessionTransceiver(DistributedSessionManagerConfig config) {
        managerConfig = config;
        reservedThreadNum = config.getReservedThreadNum();
        connectionTimeout = JeusSessionManagerUtil.safeCasting(config.getConnectTimeout());
        replyWaitTimeout = JeusSessionManagerUtil.safeCasting(config.getReadTimeout());

        try {
            transportFactory = TransportFactory.getTransportFactory("jeus");
        } catch (TransportException e) {
            e.printStackTrace();
        }
    }
    
	@Override
    protected void doStart(Object[] params) throws Throwable {
        try {
        	transportConfig = (JEUSTransportConfig) transportFactory.createTransportConfig();
            setTransportConfig(transportConfig);
            
            transportServer = (JEUSTransportServer) transportFactory.bind(transportConfig);
            transportServer.setAcceptListener((TransportAcceptListener) params[0]);
            transportServer.start();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The server listens on the local address and listen port from the manager config. It uses the
     * same virtual ID that connectToTarget sets on outgoing connections, so both ends match.
     */
    private void setTransportConfig(JEUSTransportConfig transportConfig) {
        transportConfig.setName("DistributedSessionTransceiver");
        transportConfig.setNonBlockingWriteRestart(NETWORK_WRITE_LIMIT);
        transportConfig.setNonBlockingWriteRepeat(NETWORK_WRITE_RESTART_LIMIT);
        transportConfig.setManagedThreadPoolFactory(new SessionManagedThreadPoolFactory(reservedThreadNum));
        transportConfig.setHost(managerConfig.getLocalAddress());
        transportConfig.setPort(managerConfig.getListenPort());
        transportConfig.setVirtualID(SESSION_TRANSCEIVER_VIRTUAL_ID);
        transportConfig.setConnectTimeout(connectionTimeout);
    }

	@Override
	protected void doStop(Object[] param) throws Throwable {
        try {
            if (transportServer != null) {
                try {
                	transportServer.stop();
                } catch (Throwable t) {}
            }
            transportServer = null;
        } catch (Exception e) {
            throw e;
        }
	}

	/**
	 * Returns a started client transport, or null when the factory lookup or connect throws
	 * TransportException, or when start fails. The SSL config is copied from the server's base
	 * unified transport server, so peer links follow the server's SSL settings. For myName "node1"
	 * the selector group is "web_session[node1]".
	 */
	public JEUSClientTransport connectToTarget(String myName, InetSocketAddress targetAddress) {
        try {
        	transportFactory = TransportFactory.getTransportFactory("jeus");
    		JEUSTransportConfig transportConfig = (JEUSTransportConfig) transportFactory.createTransportConfig();
    		// The target is addressed by its numeric IP string taken from the resolved address.
    		transportConfig.setHost(targetAddress.getAddress().getHostAddress());
    		transportConfig.setPort(targetAddress.getPort());
    		transportConfig.setVirtualID(SESSION_TRANSCEIVER_VIRTUAL_ID);
    		transportConfig.setConnectTimeout(connectionTimeout);
    		transportConfig.setConnectTryCount(0);
    		transportConfig.setSSLConfig(Server.getInstance().getBaseUnifiedTransportServer().getConfig().getSSLConfig());
    		transportConfig.setSelectorGroupName("web_session"+"["+myName+"]");
    		
    		JEUSClientTransport targetConnection = (JEUSClientTransport) transportFactory.connect(transportConfig);
            try {
                // the local name is passed to the target as piggyback data
                targetConnection.start(new Object[] { myName });
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37115_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37115_LEVEL, JeusMessage_Session_Distributed._37115, t.getMessage());
                } else if (logger.isLoggable(Level.FINE) || logger.isLoggable(Level.FINEST)) {
                    t.printStackTrace();
                }
                // A failed start is cleaned up and reported as null, the same result callers get
                // when the connect itself fails.
                try {
                    if ( targetConnection != null ) targetConnection.stop();
                } catch (Throwable t2) {
                }
                targetConnection = null;
            }
            return targetConnection;
        } catch (TransportException te) {
        	return null;
        }
    }

    /**
     * Reads the listening server, so it is only usable between doStart and doStop; otherwise
     * transportServer is null.
     */
    public int getConnectionCount() {
        return transportServer.getConnectionCount();
    }

    /**
     * Always returns the shared empty table, whatever connections exist.
     */
    public Hashtable getConnectionStatus() {
        return JeusSessionManagerConstants.EMPTY_HASH_TABLE;
    }

    /**
     * Returns the decoded reply, or null for a missing or disconnected transport, a wait timeout,
     * any other TransportException, or a reply that cannot be decoded. The request waits at most
     * replyWaitTimeout.
     */
    public SessionPacket sendPacket(JEUSClientTransport targetTransport, SessionPacket sendingPacket) {
        SessionPacket receivePacket = null;
        try {
            if (targetTransport == null || !targetTransport.isConnected()) {
                return null;
            }
            Object receiveMessage = targetTransport.request(sendingPacket.getByteArrayMessage(), replyWaitTimeout);
            try {
                receivePacket = SessionPacket.recv(receiveMessage);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37106_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37106_LEVEL, JeusMessage_Session_Distributed._37106, e);
                }
                receivePacket = null;
            }
            if (receivePacket != null) {
                // A reply with zero-length contents gets its contents set to null, so callers test
                // for null instead of an empty body.
                if (receivePacket.getContentsLength() == 0) {
                    receivePacket.setContents(null);
                }
            } else {
                return null;
            }
        } catch (TransportException e) {
            if (e instanceof TransportWaitTimeoutException) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37021_LEVEL)) {
                    // The timeout log names the remote address and the opcode of the request that
                    // went unanswered.
                    logger.log(JeusMessage_Session_Distributed._37021_LEVEL, JeusMessage_Session_Distributed._37021, new Object[] { "(" + targetTransport.getRemoteSocketAddress() + ")", Integer.valueOf(sendingPacket.getOpcode()) }, e);
                }
                return null;
            } else {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37109_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37109_LEVEL, JeusMessage_Session_Distributed._37109, e);
                }
                return null;
            }
        }

        return receivePacket;
    }
}
