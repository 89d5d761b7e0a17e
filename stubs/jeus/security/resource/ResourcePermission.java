/* Stand-in for the JEUS resource permission: a named permission with actions. */
package jeus.security.resource;

import java.security.BasicPermission;

public class ResourcePermission extends BasicPermission {
    public ResourcePermission(String name, String actions) {
        super(name == null ? "*" : name, actions);
    }
}
