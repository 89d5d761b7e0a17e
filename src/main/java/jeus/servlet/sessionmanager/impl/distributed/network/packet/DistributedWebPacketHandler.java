/*
 * Serves the web-session side of the distributed session cluster: each handler takes a packet
 * received from a peer, acts on it through the named session manager or login manager, and returns
 * the same packet object rewritten as the reply. Every handler first resolves the sender's server
 * name from the transport's remote address. It answers with error code 4 if the transport is no
 * longer connected, and with error code 3 if no manager is registered under the packet's name (the
 * ping handler replies EREPLY instead). Otherwise it reads the flag and contents, delegates, and
 * ORs REPLY or EREPLY into the opcode, usually clearing the contents so the reply carries only the
 * header and name.
 */
package jeus.servlet.sessionmanager.impl.distributed.network.packet;

import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.sessionmanager.impl.distributed.JeusDistributedWebSessionManager;
import jeus.servlet.sessionmanager.service.loginmanager.JeusLoginManager;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.transport.Transport;
import jeus.util.message.JeusMessage_Session_Distributed;
import jeus.util.properties.JeusSessionManagerProperties;

public class DistributedWebPacketHandler extends DistributedPacketHandler {
	/**
	 * The raw map is passed unchanged to the base handler, and the manager lookups in this class
	 * go through the base handler's methods.
	 */
	public DistributedWebPacketHandler(ConcurrentHashMap managerMap){
		super(managerMap);
	}
	
	
	/**
	 * failback時にnodefailを受けた起動中であるserverがfailbackを要求するserverにdump を要求する <br>
	 * 
	 * 
	 */
	@Override
	protected SessionPacket handleRequestDumpToBackup(SessionPacket receivePacket, Transport transport) {
		// The name is looked up before the connection check so that both failure logs can name the
		// peer; the map's get gives null when the address has no entry.
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());
		
		if (!transport.isConnected()) {
			// The isLoggable guard skips building the argument array when the level is off; the
			// opcode is logged in hex.
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(REQUEST_DUMP_BACKUP),
						receivePacket.getName() });

			/* disconnectedな場合はnot connectedのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, REQUEST_DUMP_BACKUP, 4);
		}

		// The cast requires the manager registered under the packet name to be a
		// JeusDistributedWebSessionManager; any other type throws ClassCastException here.
		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(REQUEST_DUMP_BACKUP),
						receivePacket.getName() });

			/* managerが存在しない場合はunknown managerのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, REQUEST_DUMP_BACKUP, 3);
		}
		// The dump runs on this thread before the reply is built, so the requester receives REPLY
		// only after dumpToBackup returns.
		manager.dumpToBackup();
		// setContents(null) also resets contentsLength to 0, so the serialized reply has an empty
		// body.
		receivePacket.setContents(null);
		receivePacket.setOpcode(REPLY | REQUEST_DUMP_BACKUP);

		return receivePacket;
	}

	/**
	 * dumptobackup時にnodefailを受けていたserver に対しfailback提供 <br>
	 * 
	 * 
	 */
	@Override
	protected SessionPacket handleRequestFailBack(SessionPacket receivePacket, Transport transport) {
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());
		
		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(REQUEST_FAIL_BACK),
						receivePacket.getName() });

			/* disconnectedな場合はnot connectedのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, REQUEST_FAIL_BACK, 4);
		}

		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(REQUEST_FAIL_BACK),
						receivePacket.getName() });

			/* managerが存在しない場合はunknown managerのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, REQUEST_FAIL_BACK, 3);
		}
		// The requesting peer's resolved name is what the manager receives, so an unmapped address
		// passes null.
		manager.failBack(serverName);
		receivePacket.setContents(null);
		receivePacket.setOpcode(REPLY | REQUEST_FAIL_BACK);

		return receivePacket;
	}



	/**
	 * 要請されたsessionidのsessionがprimaryにあるか確認 <br>
	 */
	@Override
	public SessionPacket handlePingSession(SessionPacket receivePacket, Transport transport) {
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());
		
		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(PING_REQ),
						receivePacket.getName() });

			/* disconnectedな場合はnot connectedのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, PING_REQ, 4);
		}

		// A missing manager is not treated as an error here: the ping reply becomes EREPLY and the
		// request is remembered instead of logged.
		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			receivePacket.setOpcode(EREPLY | PING_REQ);
			// The flag selects the key under which the requester is recorded. For example, manager
			// "app1" with flag 0 stores "app1" → sender, and with flag 2 stores
			// "app1"+FAIL_BACK_PREFIX → sender. Any other flag records nothing.
			int flag = receivePacket.getFlag();
			if (flag == 0) {
				dumpToBackupRequests.put(receivePacket.getName(), serverName);
			} else if (flag == 2) {
				dumpToBackupRequests.put(receivePacket.getName() + FAIL_BACK_PREFIX, serverName);
			}
			return receivePacket;
		}
		// When the manager exists, the packet is echoed back with its contents untouched and only
		// the opcode changed.
		receivePacket.setOpcode(REPLY | PING_REQ);
		return receivePacket;
	}

	/**
	 * sessionをリソースから外し、後ほど各要求を掲示 <br>
	 * 
	 * 
	 */
	@Override
	public SessionPacket handleMigrateSession(SessionPacket receivePacket, Transport transport) {
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());

		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(MIGRATE_SESSION),
						receivePacket.getName() });

			/* disconnectedな場合はnot connectedのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, MIGRATE_SESSION, 4);
		}

		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(MIGRATE_SESSION),
						receivePacket.getName() });

			/* managerが存在しない場合はunknown managerのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, MIGRATE_SESSION, 3);
		}
		// FROM_BACKUP and FULL_SEARCH are independent bits of the same flag, so both can be set at
		// once.
		boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;

		boolean isFullSearch = (receivePacket.getFlag() & FULL_SEARCH) != 0;

		byte[] bytes = receivePacket.getContents();

		/* session idがない場合は、migrate要求sessionのsession idを伴っていないもの */
		/*受信したsessionidをString型でキャスティング */
		if (bytes == null || bytes.length == 0) {

			// A request without a session id is acknowledged with a plain REPLY and never reaches
			// the manager.
			receivePacket.setOpcode(REPLY | MIGRATE_SESSION);
			receivePacket.setContents(null);
			return receivePacket;
		} else {
			// The bytes are decoded with the platform default charset, and the whole array is
			// used.
			String sessionId = new String(bytes);
			// The manager builds and returns the reply itself from the received packet, so no
			// opcode is set here.
			return manager.migrate(sessionId, receivePacket, fromBackup, isFullSearch);
		}

	}

	/**
	 * 要請されたsession をbackupにする <br>
	 * 
	 * 
	 */
	@Override
	public SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport) {
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());

		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(BACKUP_SESSION),
						receivePacket.getName() });

			/* disconnectedな場合はnot connectedのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, BACKUP_SESSION, 4);
		}

		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(BACKUP_SESSION),
						receivePacket.getName() });

			/* managerが存在しない場合はunknown managerのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, BACKUP_SESSION, 3);
		}
		// For this opcode the flag holds the number of sessions serialized in the contents, not
		// option bits; a count of zero or less is acknowledged without calling the manager.
		int sessionCount = receivePacket.getFlag();
		if (sessionCount <= 0) {
			receivePacket.setOpcode(REPLY | BACKUP_SESSION);
			receivePacket.setContents(null);
			return receivePacket;
		}
		byte[] robj = receivePacket.getContents();

		// The raw contents, the count and the sender's name go to the manager together, so the
		// bytes can be split into that many sessions and attributed to that peer.
		manager.addBackupSession(sessionCount, robj, serverName);

		// Contents are cleared only after addBackupSession returns, so the received bytes are not
		// echoed back.
		receivePacket.setOpcode(REPLY | BACKUP_SESSION);
		receivePacket.setContents(null);

		return receivePacket;
	}

	/**
	 * failbackする <br>
	 * 
	 * 
	 */
	@Override
	protected SessionPacket handleFailBackSession(SessionPacket receivePacket, Transport transport) {
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());

		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(FAIL_BACK_SESSION),
						receivePacket.getName() });

			/* disconnectedな場合はnot connectedのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, FAIL_BACK_SESSION, 4);
		}

		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName,
						Integer.toHexString(FAIL_BACK_SESSION), receivePacket.getName() });

			/* managerが存在しない場合はunknown managerのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, FAIL_BACK_SESSION, 3);
		}
		// A count of -1 is a query rather than data. The reply flag answers it: 0 when
		// ALLOW_FAIL_BACK_SESSION is set, -1 otherwise. The manager is not called.
		int sessionCount = receivePacket.getFlag();
		if (sessionCount == -1) {
			receivePacket.setOpcode(REPLY | FAIL_BACK_SESSION);
			receivePacket.setContents(null);

			if (JeusSessionManagerProperties.ALLOW_FAIL_BACK_SESSION) {
				receivePacket.setFlag(0);
			} else
				receivePacket.setFlag(-1);
			return receivePacket;
		}
		// Unlike the backup handler, any count other than -1, including 0, is passed on to
		// addFailBackSessions.
		byte[] robj = receivePacket.getContents();

		manager.addFailBackSessions(sessionCount, robj, serverName);

		receivePacket.setOpcode(REPLY | FAIL_BACK_SESSION);
		receivePacket.setContents(null);

		return receivePacket;
	}

	/**
	 * 프라이머리 세션을 삭제합니다. <br>
	 * 
	 * 
	 */

	@Override
	public SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport) {
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());

		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(REMOVE_SESSION),
						receivePacket.getName() });

			/* disconnectedな場合はnot connectedのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, REMOVE_SESSION, 4);
		}

		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(REMOVE_SESSION),
						receivePacket.getName() });

			/* managerが存在しない場合はunknown managerのエラースタックを返す */
			return setErrorSessionPacket(receivePacket, REMOVE_SESSION, 3);
		}
		
		/* バックアップのセッションを破棄するかどうか */
		boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;
		// Null or empty contents skip the removal entirely, yet the request is still acknowledged
		// with REPLY below.
		byte[] bytes = receivePacket.getContents();
		/* session idがない場合 */
		/*そのコンテントに受信されたsession idがないのでremove すべきsessionがない。 */
		if (bytes != null && bytes.length > 0) {
			String internalId = new String(bytes);
			// The FROM_BACKUP bit chooses between destroying a backup copy and removing a primary
			// session; only the backup path is logged.
			if (fromBackup) {
				if (logger.isLoggable(JeusMessage_Session_Distributed._37089_LEVEL))
					logger.log(JeusMessage_Session_Distributed._37089_LEVEL, JeusMessage_Session_Distributed._37089, new String[] { serverName, internalId });
				manager.destroyBackupSession(internalId);
			} else {
				manager.removePrimarySession(internalId);
			}
		}
		// The same acknowledgement is sent whether or not anything was removed.
		receivePacket.setOpcode(REPLY | REMOVE_SESSION);
		receivePacket.setContents(null);

		return receivePacket;

	}

	/*****************************************************
	 * LoginManager만을 위한 Login Informtaion관련 Handling 처리
	 *****************************************************/

	/**
	 * login 요청을 처리합니다 <br>
	 * 
	 * 
	 * @param receivePacket
	 * @param transport
	 * @return
	 */
	@Override
	protected SessionPacket handleRequestLogin(SessionPacket receivePacket, Transport transport) {
		
		// Login-related handlers look up a JeusLoginManager instead of a session manager, but keep
		// the same connection and lookup checks and error codes.
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());

		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(REQ_LOGIN),
						receivePacket.getName() });

			/* not connected인 경우 not connected에러 stack반환 */
			return setErrorSessionPacket(receivePacket, REQ_LOGIN, 4);
		}

		JeusLoginManager loginManager = findLoginManagerFromPacket(receivePacket);
		if (loginManager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(REQ_LOGIN),
						receivePacket.getName() });

			/* Manager가 존재하지 않은경우 unknown manager 에러 stack반환 */
			return setErrorSessionPacket(receivePacket, REQ_LOGIN, 3);
		}

		// The contents are parsed first so that a malformed payload can be rejected before the
		// login manager sees it.
		LoginInformation information = new LoginInformation();
		try {
			information.readLoginInformation(receivePacket.getContents());
		} catch (Exception e) {
			// On a parse failure the reply is EREPLY and the contents are left in place, so the
			// request bytes go back to the sender.
			receivePacket.setOpcode(EREPLY | REQ_LOGIN);
			return receivePacket;
		}

		// The raw bytes are kept on the information as well as the parsed fields, so its
		// serialized form stays available.
		information.setSerializedInformation(receivePacket.getContents());

		// The reply is built only after login returns.
		loginManager.login(information);
		receivePacket.setOpcode(REPLY | REQ_LOGIN);
		receivePacket.setContents(null);
		return receivePacket;
	}

	/**
	 * logout 요청을 처리합니다 <br>
	 * 
	 * 
	 * @param receivePacket
	 * @param transport
	 * @return
	 */
	@Override
	protected SessionPacket handleRequestLogout(SessionPacket receivePacket, Transport transport) {
		// The steps match the login handler, except that a parse failure also clears the contents.
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());
		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(REQ_LOGOUT),
						receivePacket.getName() });

			/* not connected인 경우 not connected에러 stack반환 */
			return setErrorSessionPacket(receivePacket, REQ_LOGOUT, 4);
		}

		JeusLoginManager loginManager = findLoginManagerFromPacket(receivePacket);
		if (loginManager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(REQ_LOGOUT),
						receivePacket.getName() });

			/* Manager가 존재하지 않은경우 unknown manager 에러 stack반환 */
			return setErrorSessionPacket(receivePacket, REQ_LOGOUT, 3);
		}
		// A fresh LoginInformation is filled from the packet; the logout manager receives both the
		// parsed fields and the raw bytes.
		LoginInformation information = new LoginInformation();
		try {
			information.readLoginInformation(receivePacket.getContents());
		} catch (Exception e) {
			// Clearing the contents here means the error reply carries no body, unlike the login
			// handler's error reply.
			receivePacket.setOpcode(EREPLY | REQ_LOGOUT);
			receivePacket.setContents(null);
			return receivePacket;
		}
		information.setSerializedInformation(receivePacket.getContents());

		loginManager.logout(information);

		receivePacket.setOpcode(REPLY | REQ_LOGOUT);
		receivePacket.setContents(null);
		return receivePacket;
	}

	/**
	 * sessionId를 찾아내어 return합니다.
	 * 
	 * 
	 * @param receivePacket
	 * @param transport
	 * @return
	 */

	@Override
	protected SessionPacket handleRequestSessionId(SessionPacket receivePacket, Transport transport) {
		 
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());
		
		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(REQ_SESSION_ID),
						receivePacket.getName() });

			/* not connected인 경우 not connected에러 stack반환 */
			return setErrorSessionPacket(receivePacket, REQ_SESSION_ID, 4);
		}

		JeusLoginManager loginManager = findLoginManagerFromPacket(receivePacket);
		
		if (loginManager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(REQ_SESSION_ID),
						receivePacket.getName() });

			/* Manager가 존재하지 않은경우 unknown manager 에러 stack반환 */
			return setErrorSessionPacket(receivePacket, REQ_SESSION_ID, 3);
		}

		// The contents are expected as "first,second" text in the platform default charset.
		String message = new String(receivePacket.getContents());
		
		 /* contents안에 , 이 있다면 */
		if (message.contains(",")) {
			/* getContents로 받은 id와 업데이트 된 sessionId가지고 login manager에서 정보가져오기 */
			String[] splits = message.split(",");
			// Exactly two parts are required. For example, "abc,def" yields
			// getSessionId("abc","def"). "a,b,c" gives three parts, and "abc," gives one part
			// because split drops trailing empty strings, so both fall through to EREPLY.
			if (splits.length == 2) {
				
				// The two parts are passed to getSessionId in the order they appear.
				String sessionId = loginManager.getSessionId(splits[0], splits[1]);
				
				// The reply body is replaced with the found session id, encoded by getBytes in the
				// default charset.
				receivePacket.setOpcode(REPLY | REQ_SESSION_ID);
				receivePacket.setContents(sessionId.getBytes());
				/* 패킷에 session id담기 */
				
				return receivePacket;
			}
		}
		// Text without a comma or with the wrong number of parts gets EREPLY, and the original
		// contents are echoed back.
		receivePacket.setOpcode(EREPLY | REQ_SESSION_ID);
		
		return receivePacket;

	}

	/**
	 * Stores login information that a peer has pushed for backup, keyed to the sending server. The
	 * packet's flag gives the number of entries in the contents, and the contents hold the
	 * serialized entries.
	 */
	@Override
	protected SessionPacket handleLoginInfoBackup(SessionPacket receivePacket, Transport transport) {
		String serverName = remoteAddressMap.get(transport.getRemoteAddress());
		
		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37018_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37018_LEVEL, JeusMessage_Session_Distributed._37018, new String[] { serverName, Integer.toHexString(LOGIN_INFO_BACKUP),
						receivePacket.getName() });

			/* not connected인 경우 not connected에러 stack반환 */
			return setErrorSessionPacket(receivePacket, LOGIN_INFO_BACKUP, 4);
		}

		JeusLoginManager loginManager = findLoginManagerFromPacket(receivePacket);
		if (loginManager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37019_LEVEL))
				logger.log(JeusMessage_Session_Distributed._37019_LEVEL, JeusMessage_Session_Distributed._37019, new String[] { serverName, Integer.toHexString(LOGIN_INFO_BACKUP),
						receivePacket.getName() });

			/* Manager가 존재하지 않은경우 unknown manager 에러 stack반환 */
			return setErrorSessionPacket(receivePacket, LOGIN_INFO_BACKUP, 3);
		}

		// flag가 0보다 작거나 같다면 return ok
		int infoCount = receivePacket.getFlag();
		// A count of zero or less is acknowledged without touching the login manager, the same way
		// the backup-session handler treats an empty batch.
		if (infoCount <= 0) {
			receivePacket.setOpcode(REPLY | LOGIN_INFO_BACKUP);
			receivePacket.setContents(null);
			return receivePacket;
		}

		byte[] robj = receivePacket.getContents();
		// The count, raw bytes and sender's name go to updateLoginInfo together; the contents are
		// cleared only after it returns.
		loginManager.updateLoginInfo(infoCount, robj, serverName);
		receivePacket.setOpcode(REPLY | LOGIN_INFO_BACKUP);
		receivePacket.setContents(null);
		return receivePacket;
	}
}
