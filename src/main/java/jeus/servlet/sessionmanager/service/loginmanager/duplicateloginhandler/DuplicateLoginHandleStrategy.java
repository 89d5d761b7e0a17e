/*
 * Two operations, each taking a scope, a login-info map, a user id and the earlier and later
 * session ids, and each returning a string chosen by the implementing strategy.
 */
package jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler;

import java.util.concurrent.ConcurrentHashMap;

public interface DuplicateLoginHandleStrategy {
    String handleDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession);

    String updateDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession);
}
