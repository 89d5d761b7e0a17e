/* Stand-in for the JEUS domain descriptor: the domain's servers and clusters as read from the domain file. */
package jeus.descriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;

public class JEUSDomainDescriptor {
    private final DomainType domainType;
    private final Map<String, ServerType> servers = new LinkedHashMap<String, ServerType>();
    private final Map<String, ClusterType> clusters = new LinkedHashMap<String, ClusterType>();
    private final Map<String, String> clusterOfServer = new HashMap<String, String>();

    /** indexes the domain's servers and clusters */
    public JEUSDomainDescriptor(DomainType domainType) {
        this.domainType = domainType;
        for (ServerType server : domainType.getServers().getServer()) {
            servers.put(server.getName(), server);
        }
        if (domainType.isSetClusters()) {
            for (ClusterType cluster : domainType.getClusters().getCluster()) {
                clusters.put(cluster.getName(), cluster);
                for (String member : cluster.getServers().getServerName()) {
                    clusterOfServer.put(member, cluster.getName());
                }
            }
        }
    }

    public DomainType getDomainType() {
        return domainType;
    }

    public String getDomainName() {
        return domainType.getName();
    }

    /** the name of the cluster the server belongs to, or null */
    public String getClusterNameOf(String serverName) {
        return clusterOfServer.get(serverName);
    }

    /** the cluster names in file order */
    public Set<String> getAllClusterNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(clusters.keySet()));
    }

    /** the cluster, or null */
    public ClusterType getClusterType(String clusterName) {
        return clusters.get(clusterName);
    }

    /** the server, or null */
    public ServerType getServerType(String serverName) {
        return servers.get(serverName);
    }

    /** all server names in file order */
    public List<String> getServerNames() {
        return Collections.unmodifiableList(new ArrayList<String>(servers.keySet()));
    }

    /** the admin server's name, or null */
    public String getAdminServerName() {
        return domainType.getAdminServerName();
    }
}
