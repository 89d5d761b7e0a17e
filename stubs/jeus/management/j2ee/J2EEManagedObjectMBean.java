/* Stand-in for the JEUS J2EE managed object MBean interface. */
package jeus.management.j2ee;

public interface J2EEManagedObjectMBean {
    String getPermissionName();
}
