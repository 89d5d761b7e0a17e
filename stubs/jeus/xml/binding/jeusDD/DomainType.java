/* Stand-in for the JEUS domain descriptor binding: the root of the domain file (<domain>). */
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "domain")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainType", propOrder = {"name", "adminServerName", "servers", "clusters"})
public class DomainType {
    @XmlElement(name = "name", required = true)
    private String name;
    @XmlElement(name = "admin-server-name")
    private String adminServerName;
    @XmlElement(name = "servers")
    private ServersType servers;
    @XmlElement(name = "clusters")
    private ClustersType clusters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the admin server's name, or null: none configured */
    public String getAdminServerName() {
        return adminServerName;
    }

    public void setAdminServerName(String adminServerName) {
        this.adminServerName = adminServerName;
    }

    /** the servers; never null */
    public ServersType getServers() {
        if (servers == null) {
            servers = new ServersType();
        }
        return servers;
    }

    /** the clusters, or null: see isSetClusters() */
    public ClustersType getClusters() {
        return clusters;
    }

    public void setClusters(ClustersType clusters) {
        this.clusters = clusters;
    }

    public boolean isSetClusters() {
        return clusters != null;
    }
}
