/* Stand-in for the JEUS domain descriptor binding: the servers of the domain (<domain><servers>). */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serversType")
public class ServersType {
    @XmlElement(name = "server")
    private List<ServerType> server;

    /** the live list, in file order */
    public List<ServerType> getServer() {
        if (server == null) {
            server = new ArrayList<ServerType>();
        }
        return server;
    }
}
