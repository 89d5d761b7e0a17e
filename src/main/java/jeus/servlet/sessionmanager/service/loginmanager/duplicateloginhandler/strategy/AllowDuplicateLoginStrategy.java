/*
 * Handles a repeat login by the same user without invalidating either session. The user's entry in
 * the shared loginInfo map is overwritten with the newer session id, and null is returned so no
 * session is named for invalidation. Both paths make the same map change, but only the handle path
 * logs.
 */
package jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.strategy;

import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.AbstractDuplicateLoginHandleStrategy;
import jeus.util.message.JeusMessage_LoginManager;

public class AllowDuplicateLoginStrategy extends AbstractDuplicateLoginHandleStrategy {
	
	@Override
	public String doHandleDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession) {
		if (logger.isLoggable(JeusMessage_LoginManager._45103_LEVEL)) {
			logger.log(JeusMessage_LoginManager._45103_LEVEL, JeusMessage_LoginManager._45103, new String[] { scope, beforeLoginSession });
		}
		// The put replaces any earlier id, so afterwards the map tracks only afterLoginSession for
		// this user.
		loginInfo.put(userId, afterLoginSession);
		
		return null;
	}

	@Override
	public String doUpdateDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession) {
		loginInfo.put(userId, afterLoginSession);
		// nothing happens, so return null
		return null;
	}

}
