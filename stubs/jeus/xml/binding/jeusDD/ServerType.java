/* Stand-in for the JEUS domain descriptor binding: a server of the domain, its address and session settings (<server>). */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serverType", propOrder = {"name", "host", "basePort", "sessionCluster", "domainWideSessionShareConfig"})
public class ServerType {
    @XmlElement(name = "name", required = true)
    private String name;
    @XmlElement(name = "host", required = true)
    private String host;
    @XmlElement(name = "base-port", required = true)
    private Integer basePort;
    @XmlElement(name = "session-cluster")
    private List<SessionClusterType> sessionCluster;
    @XmlElement(name = "domain-wide-session-share-config")
    private SessionRouterConfigType domainWideSessionShareConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getBasePort() {
        return basePort == null ? 0 : basePort;
    }

    public void setBasePort(int basePort) {
        this.basePort = basePort;
    }

    public boolean isSetBasePort() {
        return basePort != null;
    }

    /** the live list of the server's session clusters, in file order; never null */
    public List<SessionClusterType> getSessionCluster() {
        if (sessionCluster == null) {
            sessionCluster = new ArrayList<SessionClusterType>();
        }
        return sessionCluster;
    }

    /** the domain-wide session share settings, or null: none configured */
    public SessionRouterConfigType getDomainWideSessionShareConfig() {
        return domainWideSessionShareConfig;
    }

    public void setDomainWideSessionShareConfig(SessionRouterConfigType domainWideSessionShareConfig) {
        this.domainWideSessionShareConfig = domainWideSessionShareConfig;
    }
}
