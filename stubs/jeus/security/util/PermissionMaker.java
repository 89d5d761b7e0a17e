/* Stand-in for the JEUS permission factory. */
package jeus.security.util;

import jeus.security.resource.ResourcePermission;

public class PermissionMaker {
    public static ResourcePermission makeResourcePermission(String name, String actions) {
        return new ResourcePermission(name, actions);
    }
}
