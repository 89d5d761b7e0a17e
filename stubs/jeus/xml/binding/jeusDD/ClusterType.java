/* Stand-in for the JEUS domain descriptor binding: a cluster of servers and its session settings (<cluster>). */
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clusterType", propOrder = {"name", "servers", "sessionRouterConfig"})
public class ClusterType {
    @XmlElement(name = "name", required = true)
    private String name;
    @XmlElement(name = "servers")
    private ServerNamesType servers;
    @XmlElement(name = "session-router-config")
    private SessionRouterConfigType sessionRouterConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the member servers; never null */
    public ServerNamesType getServers() {
        if (servers == null) {
            servers = new ServerNamesType();
        }
        return servers;
    }

    /** the cluster's session settings, or null: none configured */
    public SessionRouterConfigType getSessionRouterConfig() {
        return sessionRouterConfig;
    }

    public void setSessionRouterConfig(SessionRouterConfigType sessionRouterConfig) {
        this.sessionRouterConfig = sessionRouterConfig;
    }

    public boolean isSetSessionRouterConfig() {
        return sessionRouterConfig != null;
    }
}
