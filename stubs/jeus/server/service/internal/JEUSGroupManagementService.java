/* Stand-in for the JEUS group management service: one JGroups-backed group for the domain and one per cluster, made on first use. */
package jeus.server.service.internal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.gms.JeusGMS;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ClusterType;

/**
 * Ports: the domain group listens on each server's base port + 1, a cluster group on
 * base port + 2 (host and base port from the domain file). The member token is the server
 * name. The groups are left in a JVM shutdown hook (or by {@link #shutdown()}), after
 * telling the others, who then see a planned shutdown rather than a failure.
 */
public final class JEUSGroupManagementService {
    public static final int DOMAIN_PORT_OFFSET = 1;
    public static final int CLUSTER_PORT_OFFSET = 2;
    /** the cluster name the session manager uses for the domain-wide shared session manager */
    public static final String DOMAIN_WIDE_SHARED = "domain-wide-shared";

    private static final JeusLogger logger = JeusLogger.getLogger("jeus.gms");

    private static JeusGMS domainGMS;
    private static final Map<String, JeusGMS> clusterGMS = new HashMap<String, JeusGMS>();
    private static Thread shutdownHook;

    private JEUSGroupManagementService() {
    }

    /** the group of all servers of the domain, joined on the first call */
    public static synchronized JeusGMS getJeusDomainGMS() {
        if (domainGMS == null) {
            ServerContext context = JeusEnvironment.currentServerContext();
            domainGMS = create("jeus-domain:" + context.getDomainName(), context.getServerNames(), DOMAIN_PORT_OFFSET);
        }
        return domainGMS;
    }

    /**
     * The group of the cluster's servers, joined on the first call. "domain-wide-shared"
     * is the domain group; null, or a cluster the domain file does not have, gives null.
     */
    public static synchronized JeusGMS getJeusClusterGMS(String clusterName) {
        if (clusterName == null) {
            return null;
        }
        if (DOMAIN_WIDE_SHARED.equals(clusterName)) {
            return getJeusDomainGMS();
        }
        JeusGMS gms = clusterGMS.get(clusterName);
        if (gms == null) {
            ClusterType cluster = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getClusterType(clusterName);
            if (cluster == null) {
                logger.warning("JEUSGroupManagementService: no cluster " + clusterName + " in the domain file");
                return null;
            }
            String domainName = JeusEnvironment.currentServerContext().getDomainName();
            gms = create("jeus-cluster:" + domainName + ":" + clusterName, cluster.getServers().getServerName(), CLUSTER_PORT_OFFSET);
            clusterGMS.put(clusterName, gms);
        }
        return gms;
    }

    /** leaves every group (the others see a planned shutdown); a later get joins anew */
    public static synchronized void shutdown() {
        if (domainGMS != null) {
            domainGMS.stop();
            domainGMS = null;
        }
        for (JeusGMS gms : clusterGMS.values()) {
            gms.stop();
        }
        clusterGMS.clear();
    }

    private static JeusGMS create(String groupName, List<String> serverNames, int portOffset) {
        String self = JeusEnvironment.getCurrentServerName();
        ServerContext context = JeusEnvironment.currentServerContext();
        Map<String, HostInfo> servers = new LinkedHashMap<String, HostInfo>();
        for (String server : serverNames) {
            servers.put(server, context.getServerHostInfo(server));
        }
        if (!servers.containsKey(self)) {
            servers.put(self, context.getServerHostInfo(self));
        }
        JeusGMS gms = new JeusGMS(groupName, self, servers, portOffset);
        try {
            gms.start();
        } catch (Exception e) {
            gms.stop();
            throw new IllegalStateException("cannot join group " + groupName + " as " + self + " on "
                    + servers.get(self).getHostname() + ":" + (servers.get(self).getPort() + portOffset), e);
        }
        if (shutdownHook == null) {
            shutdownHook = new Thread(JEUSGroupManagementService::shutdown, "JEUSGroupManagementService-shutdown");
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
        return gms;
    }
}
