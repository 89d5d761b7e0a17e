/*
 * Identifies a distributed session endpoint by its primary server name and its session manager
 * name, and the constructor rejects either one being null. Equality, hashing and toString use only
 * the server name, so two addresses for different session managers on the same server compare
 * equal.
 */
package jeus.servlet.sessionmanager.impl.distributed.network;

import java.io.Serializable;

import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.util.ErrorMsgManager;

import static jeus.util.message.JeusMessage_Session_Distributed.*;

@SuppressWarnings("serial")
public class SCAddress implements Serializable {

	/** Primary Node Name */
	private String serverName;

	/** Current Session Manager Name */
	private String smName;

	public SCAddress(DistributedSessionManagerConfig distributedSessionManagerConfig) {
		this.serverName = distributedSessionManagerConfig.getServerName();
		// Checked before smName is read, so a config that is missing both names reports the
		// missing server name.
		if (serverName == null) {
			throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(_37035, "no primary node name"));
		}

		this.smName = distributedSessionManagerConfig.getSessionManagerName();
		if (smName == null) {
			throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(_37035, "session manager name is null"));
		}
	}

	/**
	 * @return server name
	 */
	public String getServerName() {
		return serverName;
	}

	public String getSmName() {
		return smName;
	}

	@Override
	public int hashCode() {
		return serverName.hashCode();
	}

	@Override
	public String toString() {
		return serverName;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SCAddress) {
			// toString returns serverName, so this compares server names only and smName plays no
			// part.
			return this == obj || toString().equals(obj.toString());
		}

		return false;
	}
}
