/* Stand-in for the JEUS domain descriptor binding: a named session cluster of a server (<session-cluster>). */
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "session-clusterType", propOrder = {"name", "clusterConfig"})
public class SessionClusterType {
    @XmlElement(name = "name", required = true)
    private String name;
    @XmlElement(name = "cluster-config", required = true)
    private SessionRouterConfigType clusterConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SessionRouterConfigType getClusterConfig() {
        return clusterConfig;
    }

    public void setClusterConfig(SessionRouterConfigType clusterConfig) {
        this.clusterConfig = clusterConfig;
    }

    public boolean isSetClusterConfig() {
        return clusterConfig != null;
    }
}
