/* Stand-in for the JEUS server's service base class: the fields and hooks the services use; no MBean server or security here. */
package jeus.server.service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.util.logging.JeusLogger;

public abstract class JEUSService {
    protected JeusLogger logger = JeusLogger.getLogger("jeus.service");
    protected MBeanServer mbs;
    protected ObjectName parentObjectName;
    protected String myNameString;
    protected String permissionName;
    protected ResourcePermission getstatsPermission;

    protected void makePermissions() {
        getstatsPermission = PermissionMaker.makeResourcePermission(permissionName, "getstats");
    }

    /** records the service's name; the JEUS MBean registration is not part of this project */
    public void createMBean(String serverName, String j2eeType, ObjectName parent, String[] parentKeyMap, String jeusType) {
        this.parentObjectName = parent;
        this.myNameString = jeusType;
    }
}
