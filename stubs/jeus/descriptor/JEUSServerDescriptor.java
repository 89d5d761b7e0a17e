/* Stand-in for the JEUS server descriptor: one server's entry of the domain file and its session settings. */
package jeus.descriptor;

import java.util.Collection;
import java.util.Collections;

import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SessionClusterType;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

public class JEUSServerDescriptor {
    private final JEUSDomainDescriptor domainDescriptor;
    private final ServerType serverType;

    /** IllegalStateException if the domain has no such server */
    public JEUSServerDescriptor(JEUSDomainDescriptor domainDescriptor, String serverName) {
        this.domainDescriptor = domainDescriptor;
        this.serverType = domainDescriptor.getServerType(serverName);
        if (serverType == null) {
            throw new IllegalStateException("server " + serverName + " is not in domain " + domainDescriptor.getDomainName());
        }
    }

    public String getServerName() {
        return serverType.getName();
    }

    public ServerType getServerType() {
        return serverType;
    }

    /** true if the server is a member of a cluster */
    public boolean isClustered() {
        return domainDescriptor.getClusterNameOf(getServerName()) != null;
    }

    /** the domain-wide session share settings, or null: none configured */
    public SessionRouterConfigType getDomainWideSessionShareConfigType() {
        return serverType.getDomainWideSessionShareConfig();
    }

    /** true if the server has session clusters of its own */
    public boolean usingSessionCluster() {
        return !serverType.getSessionCluster().isEmpty();
    }

    /** the server's session cluster of that name, or null */
    public SessionClusterType getSessionClusterType(String name) {
        for (SessionClusterType sessionCluster : serverType.getSessionCluster()) {
            if (sessionCluster.getName().equals(name)) {
                return sessionCluster;
            }
        }
        return null;
    }

    /** the server's session clusters in file order; never null */
    public Collection<SessionClusterType> getSessionClusterTypes() {
        return Collections.unmodifiableList(serverType.getSessionCluster());
    }
}
