/* Stand-in for the JEUS distributed session server service MBean interface. */
package jeus.server.service.internal;

import jeus.server.service.JEUSServiceMBean;

public interface DistributedSessionServerServiceMBean extends JEUSServiceMBean {
    /** component keys */
    String[] parentKeyMap = new String[]{"J2EEServer"};
}
