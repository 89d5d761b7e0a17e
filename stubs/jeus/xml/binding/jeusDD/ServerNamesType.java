/* Stand-in for the JEUS domain descriptor binding: the member servers of a cluster (<cluster><servers>). */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server-namesType")
public class ServerNamesType {
    @XmlElement(name = "server-name")
    private List<String> serverName;

    /** the live list, in file order */
    public List<String> getServerName() {
        if (serverName == null) {
            serverName = new ArrayList<String>();
        }
        return serverName;
    }
}
