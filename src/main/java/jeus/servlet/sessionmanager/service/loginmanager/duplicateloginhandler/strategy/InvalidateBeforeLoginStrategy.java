/*
 * Resolves a repeat login by keeping the newer session. The user's entry in loginInfo is replaced
 * with afterLoginSession, and beforeLoginSession is returned as the session to invalidate. The
 * handle path first logs the scope and the earlier id when message _45103's level is enabled. The
 * update path makes the same change silently.
 */
package jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.strategy;

import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.AbstractDuplicateLoginHandleStrategy;
import jeus.util.message.JeusMessage_LoginManager;

public class InvalidateBeforeLoginStrategy extends AbstractDuplicateLoginHandleStrategy {

	@Override
	public String doHandleDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession) {
		if (logger.isLoggable(JeusMessage_LoginManager._45103_LEVEL)) {
			logger.log(JeusMessage_LoginManager._45103_LEVEL, JeusMessage_LoginManager._45103, new String[] { scope, beforeLoginSession });
		}
		loginInfo.put(userId, afterLoginSession);
		
		return beforeLoginSession;
	}

	@Override
	public String doUpdateDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession) {
		loginInfo.put(userId, afterLoginSession);
		// the earlier session has to be invalidated, so return before session id
		return beforeLoginSession;
	}
	
}
