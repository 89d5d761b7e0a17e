/*
 * Holds the session timeout in seconds in a public field that starts at Integer.MAX_VALUE; the
 * getter and setter read and write it without checks.
 */
package jeus.servlet.sessionmanager.impl.standard.config;

import jeus.servlet.sessionmanager.config.SessionManagerConfig;

public class StandardSessionManagerConfigImpl implements SessionManagerConfig {

	public int maxInactiveInterval = Integer.MAX_VALUE;
	
	@Override
	public int getSessionTimeout() {
		return maxInactiveInterval;
	}
	
	@Override
	public void setSessionTimeout(int secondsInterval) {
		this.maxInactiveInterval = secondsInterval;
	}
}
