/*
 * Resolves a repeat login by rejecting the newcomer. loginInfo is never touched, so the user stays
 * mapped to the earlier session, and afterLoginSession is returned as the one to invalidate. Only
 * the handle path logs, passing just the later id.
 */
package jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.strategy;

import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.AbstractDuplicateLoginHandleStrategy;
import jeus.util.message.JeusMessage_LoginManager;

public class InvalidateLaterLoginStrategy extends AbstractDuplicateLoginHandleStrategy {

	@Override
	public String doHandleDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession) {
		if (logger.isLoggable(JeusMessage_LoginManager._45102_LEVEL)) {
			logger.log(JeusMessage_LoginManager._45102_LEVEL, JeusMessage_LoginManager._45102, afterLoginSession);
		}

		return afterLoginSession;
	}

	@Override
	public String doUpdateDuplicateLogin(String scope, ConcurrentHashMap loginInfo, String userId, String beforeLoginSession, String afterLoginSession) {
		return afterLoginSession;
	}
	
}
