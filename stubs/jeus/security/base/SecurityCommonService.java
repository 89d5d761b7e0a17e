/* Stand-in for the JEUS security service: the sign-in and policy service is not part of this project, so every caller here is allowed. */
package jeus.security.base;

import java.security.Permission;

public class SecurityCommonService {
    public static void checkPermissionWithRuntimeException(Permission permission) {
    }
}
