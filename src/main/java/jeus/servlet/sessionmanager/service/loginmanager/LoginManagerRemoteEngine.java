/*
 * Replicates login information from this server to one partner server and broadcasts
 * session-removal notices across a group service. The constructor picks the partner as whichever
 * of the configured primary and secondary servers this one is not. doStart then starts the
 * transceiver and binds the cluster-scope and domain group services. backupLoginInformation checks
 * the partner's liveness in the domain group, opens or reuses a client transport through
 * connectToBackup, sends a packet and inspects the reply. Inbound transports are started in
 * onAccept and handed to the shared connection listener, and sendMessage does nothing until
 * doStart has run.
 */
package jeus.servlet.sessionmanager.service.loginmanager;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import jeus.gms.JeusGMS;
import jeus.net.impl.NodeInfo;
import jeus.server.JeusEnvironment;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.network.DistributedConnectionListener;
import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.gms.SessionGMSService;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.servlet.sessionmanager.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.servlet.sessionmanager.util.lifecycle.LifeCycleSupport;
import jeus.transport.Transport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportServer;
import jeus.transport.jeus.JEUSClientTransport;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_LoginManager;

public class LoginManagerRemoteEngine extends LifeCycleSupport implements TransportAcceptListener {

    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    protected DistributedConnectionListener connectionListener;
    private String serverName;
    /**
     * Partner server name fixed in the constructor; when the config names none it is null or
     * empty, and then isAlive and connectToBackup both return false.
     */
    protected String backupServerName;
    protected DistributedSessionManagerConfig config;
    protected TransportSessionTransceiver transceiver;
    /**
     * Client connection to the partner; connectToBackup replaces it and doStop stops it, and it is
     * reused while its remote address still matches the partner's resolved address.
     */
    private JEUSClientTransport backupTransport;
    private JeusGMS clusterScopeGMS;
    private JeusGMS domainGMS;
    private String componentName;

    private JeusLoginManager jeusLoginmanager;

    public LoginManagerRemoteEngine(String serverName, DistributedSessionManagerConfig config) {
        this.config = config;
        if (transceiver == null) {
            transceiver = TransportSessionTransceiverFactory.createSessionTransceiver(config.getNetworkScope(), config);
        }
        this.serverName = serverName;
        // Example: with primary A and secondary B, server A backs up to B, and any other name, B
        // included, backs up to A.
        if (serverName.equals(config.getPrimaryServerName())) {
            backupServerName = config.getSecondaryServerName();
        } else {
            backupServerName = config.getPrimaryServerName();
        }
        // Process-wide listener instance: inbound transports in onAccept and login managers in
        // registerLoginManager both go to it.
        connectionListener = DistributedConnectionListener.getInstance();
    }

    @Override
    protected void doStart(Object[] param) throws Throwable {
        // The transceiver receives this engine, a TransportAcceptListener, as its start argument,
        // and it starts before the group services are bound.
        transceiver.start(new Object[]{this});
        startJeusGMS();
    }

    /**
     * A null cluster name or the domain-wide name selects the domain group for messages; any other
     * name selects that cluster's group. domainGMS is the domain group in both cases and is what
     * isAlive checks.
     */
    private void startJeusGMS() {
        if (config.getClusterName() == null || config.getClusterName().equals(JeusSessionManagerConstants.DOMAIN_WIDE_SESSION_CLUSTER_NAME)) {
            clusterScopeGMS = JEUSGroupManagementService.getJeusDomainGMS();
        } else {
            clusterScopeGMS = JEUSGroupManagementService.getJeusClusterGMS(config.getClusterName());
        }
        domainGMS = JEUSGroupManagementService.getJeusDomainGMS();

        componentName = SessionGMSService.SESSION_CLUSTER_KEY;
        // From here on serverName is the member token, so isAlive's self-check and the name passed
        // to connectToTarget use the token instead of the constructor argument.
        serverName = clusterScopeGMS.getMemberToken();
    }


    public void sendMessage(String message) {
        sendMessage(null, message);
    }

    public String getBackupServerName() {
        return backupServerName;
    }

    /**
     * A null member broadcasts under the session component to the cluster-scope group; otherwise
     * only that member is addressed. The text is sent as default-charset bytes, and a send that
     * throws is ignored, so callers get no result either way.
     */
    public void sendMessage(String member, String message) {
        if (clusterScopeGMS == null) {
            return;
        }
        try {
            if (member == null) {
                clusterScopeGMS.sendMessage(componentName, message.getBytes());
            } else {
                clusterScopeGMS.sendMessage(componentName, member, message.getBytes());
            }
        } catch (Throwable t) {
        }
    }

    private void printLog(String member, String message, Boolean isSend) {
        logger.log("###############################################");
        if (isSend) {
            logger.log("### " + serverName + " ===> " + member + " : " + message + "[" + clusterScopeGMS + "]");
        } else {
            logger.log("### " + member + " ===> " + serverName + " : " + message + "[" + clusterScopeGMS + "]");
        }
        logger.log("###############################################");
    }

    @Override
    protected void doStop(Object[] param) throws Throwable {
        if (backupTransport != null) {
            backupTransport.stop();
        }
    }

    /**
     * The stored manager is used by connectToBackup for a bulk backup after each new connection; a
     * null argument clears it without touching the connection listener.
     */
    public void registerLoginManager(JeusLoginManager jeusLoginManager) {
        jeusLoginmanager = jeusLoginManager;
        if (jeusLoginManager == null) {
            return;
        }
        connectionListener.registerLoginManager(config.getClusterName(), jeusLoginManager);
    }

    @Override
    public void onAccept(TransportServer transportServer, Transport transport) {
        try {
            transport.start();
        } catch (Throwable e) {
            try {
                if (transport.isRunning()) {
                    transport.stop();
                }
            } catch (Throwable ee) {
            }
            return;
        }
        transport.setTransportListener(connectionListener);
    }

    public void announceRemoveSession(String scope, String removing) {
        String gmsMessage = makeGmsMessage(SessionGMSService.GMS_REMOVE_MESSAGE, scope, removing);
        sendMessage(gmsMessage);
    }

    /**
     * Joins the parts with commas, e.g. ("R", "app", "s1") gives "R,app,s1".
     */
    private String makeGmsMessage(String message, String scope, String target) {
        return message + "," + scope + "," + target;
    }

    /**
     * Returns true only when the partner is alive, a connected transport exists and a reply
     * arrives that is not the error reply. A null reply or the error reply returns false, and the
     * error reply is also logged with the partner's name.
     */
    public boolean backupLoginInformation(SessionPacket sendingPacket) {
        if (isAlive(backupServerName)) {
            if (!isAlreadyConnected(backupTransport, backupServerName)) {
                if (!connectToBackup()) return false;
            }
            if (backupTransport == null || !backupTransport.isConnected()) {
                return false;
            }
            SessionPacket receivePacket = transceiver.sendPacket(backupTransport, sendingPacket);
            if (receivePacket == null) {
                return false;
            }
            // The error reply is EREPLY OR-ed with the LOGIN_INFO_BACKUP opcode.
            if (receivePacket.getOpcode() == (SessionNetworkConstants.EREPLY | SessionNetworkConstants.LOGIN_INFO_BACKUP)) {
                if (logger.isLoggable(JeusMessage_LoginManager._45211_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45211_LEVEL, JeusMessage_LoginManager._45211, backupServerName);
                }
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Alive means this server itself or a current core member of the domain group; before doStart
     * domainGMS is null, so only the self-check can succeed.
     */
    public boolean isAlive(String target) {
        if (target == null || target.isEmpty()) {
            return false;
        }
        if (target.equals(serverName)) {
            return true;
        }
        return domainGMS != null && domainGMS.getCurrentCoreMembers().contains(target);
    }

    /**
     * Counts as connected only when the transport is open and its remote address equals the
     * target's resolved address; a target that cannot be resolved counts as not connected.
     */
    private boolean isAlreadyConnected(JEUSClientTransport targetTransport, String targetServer) {
        InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(targetServer);
        if (targetAddress != null) {

            return (targetTransport != null && targetTransport.isConnected()
                    && targetTransport.getRemoteSocketAddress().equals(targetAddress));
        }
        return false;
    }

    /**
     * Takes host and port from the current server context; when that throws IllegalStateException
     * it falls back to the host and base port recorded in NODE_INFO_MAP. Returns null when neither
     * source knows the target.
     */
    public SocketAddress getSocketAddress(String target) {
        try {
            HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(target);
            if (hostInfo == null) {
                return null;
            }
            return new InetSocketAddress(hostInfo.getHostname(), hostInfo.getPort());
        } catch (IllegalStateException e) {
            NodeInfo nodeInfo = SessionGMSService.NODE_INFO_MAP.get(target);
            if (nodeInfo != null) {
                return new InetSocketAddress(nodeInfo.getHost(), nodeInfo.getBasePort());
            }
            return null;
        }
    }

    /**
     * Synchronized so two callers cannot each stop and replace backupTransport at once. Returns
     * true only when it opens a new connection and the bulk backup through it succeeds. It returns
     * false for a matching existing connection, a null or empty partner, an unresolvable address,
     * a failed connect or a failed bulk backup, and a null partner also stops any old transport.
     */
    public synchronized boolean connectToBackup() {
        if (backupServerName == null) {
            try {
                if (backupTransport != null)
                    backupTransport.stop();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return false;
        }
        if (backupServerName.isEmpty()) {
            return false;
        }
        if (!isAlreadyConnected(backupTransport, backupServerName)) {
            InetSocketAddress targetAddress = (InetSocketAddress) getSocketAddress(backupServerName);
            if (targetAddress != null) {
                if (backupTransport != null) {
                    // The old transport no longer matches the partner's address, so it is stopped
                    // before being replaced.
                    backupTransport.stop();
                }
                backupTransport = transceiver.connectToTarget(serverName, targetAddress);
                if (backupTransport != null && backupTransport.isConnected()) {
                    try {
                        // Each new connection triggers a bulk backup of all login information; if
                        // that throws, false is returned while the new transport stays open.
                        jeusLoginmanager.backupAllLoginInformation();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks only that a transceiver exists and the partner is alive in the domain group, not that
     * a connection is open.
     */
    public boolean isBackupAlive() {
        return transceiver != null && isAlive(backupServerName);
    }
}
