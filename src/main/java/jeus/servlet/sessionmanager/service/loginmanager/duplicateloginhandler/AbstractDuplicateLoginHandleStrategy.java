/*
 * Base for duplicate-login strategies. handleDuplicateLogin logs the scope, user id and both
 * session ids, then delegates to doHandleDuplicateLogin. updateDuplicateLogin passes straight to
 * doUpdateDuplicateLogin without logging. Subclasses supply both hooks, and their string results
 * are returned unchanged.
 */
package jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler;

import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_LoginManager;

public abstract class AbstractDuplicateLoginHandleStrategy implements DuplicateLoginHandleStrategy {
    /**
     * Non-final and protected, so a subclass can replace it; it starts as the distributed session
     * logger.
     */
    protected JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    @Override
    public String handleDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession) {
        // The level check avoids building the argument array when the message would not be logged.
        if (logger.isLoggable(JeusMessage_LoginManager._45101_LEVEL)) {
            logger.log(JeusMessage_LoginManager._45101_LEVEL, JeusMessage_LoginManager._45101,
                    new String[]{scope, userId, beforeLoginSession, afterLoginSession});
        }
        return doHandleDuplicateLogin(scope, loginInfo, userId, beforeLoginSession, afterLoginSession);
    }

    @Override
    public String updateDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession) {
        return doUpdateDuplicateLogin(scope, loginInfo, userId, beforeLoginSession, afterLoginSession);
    }

    public abstract String doHandleDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession);

    public abstract String doUpdateDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession);
}
