/* Stand-in for the JEUS domain descriptor binding: the clusters of the domain (<clusters>). */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clustersType")
public class ClustersType {
    @XmlElement(name = "cluster")
    private List<ClusterType> cluster;

    /** the live list, in file order */
    public List<ClusterType> getCluster() {
        if (cluster == null) {
            cluster = new ArrayList<ClusterType>();
        }
        return cluster;
    }
}
