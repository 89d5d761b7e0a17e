/*
 * Keeps copies of sessions sent by other servers, in memory grouped by sending server and keyed by
 * internal id, with an optional file store for passivated copies. backup decodes a batch of
 * serialized sessions from one message, files valid ones under their sender and purges any file
 * copy of the same id. getSession looks in memory first and falls back to the file store, and a
 * migrating lookup removes the entry. passivate moves idle sessions from memory to the file store
 * in buffered batches and puts back those left unstored, while scavenge and validate destroy
 * expired copies. Most mutating paths lock on the group map, so a move between memory and file is
 * not interleaved with a lookup.
 */
package jeus.servlet.sessionmanager.impl.distributed;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.network.SCAddress;
import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.util.ConcurrentGroupHashMap;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;

/**
 *
 * This class is used for storing backed-up ByteArraySessionImpl instances from other distributed servers.
 *
 *
 */
public final class BackupStore implements SessionNetworkConstants {
	/** logger */
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	/** default maximum point 1MB */
	public static final int MAX_PASSIVATION_BODY_SIZE = 1024 * 1024;

	/** Address of the local session server */
	private final SCAddress localId;

	/** Backed-up sessions grouped by the server they came from */
	private final ConcurrentGroupHashMap<String, ByteArraySessionImpl> sessionsPerServer = new ConcurrentGroupHashMap<>();

	/**
	 * File store for passivated sessions; null when it could not be opened, and every use checks
	 * for null, so the store then works from memory only.
	 */
	private FileDB storage;

	public BackupStore(SCAddress localId, DistributedSessionManagerConfig managerConfig) {
		this.localId = localId;
		String engineName = localId.getSmName();
		// File name comes from the local session manager name, e.g. "web1" gives "web1_backup".
		String fname = engineName + "_backup";

		try {
			storage = new FileDB(fname, managerConfig);
		} catch (IOException e) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37000_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._37000_LEVEL, JeusMessage_Session_Distributed._37000, e);
			}
			// Construction still succeeds; getFileDbPath then returns null and the passivated
			// counts are 0.
			storage = null;
		}
	}

	public String getFileDbPath() {
		if (storage == null) {
			return null;
		}
		return storage.getFileDbPath();
	}

	/**
	 * Drops all in-memory groups without calling destroy on each session, then tears down the file
	 * store.
	 */
	public void destroy() {
		sessionsPerServer.clearAllGroups();
		if (storage != null) {
			storage.destroy();
		}
	}

	/**
	 * Clears only the file store; sessions held in memory are kept.
	 */
	public void recover() {
		if (storage != null) {
			storage.clear();
		}
	}

	/**
	 * Store sessions backed up from remote.
	 * 
	 * @param count
	 *            the number of sessions to be backed up
	 * @param inputBytes
	 *            message from remote
	 * @param targetServer
	 *            sender of this message
	 */
	public void backup(int count, byte[] inputBytes, String targetServer) {
		// The offset advances by each session's encoded length, so sessions are read back to back
		// from one buffer; e.g. sessions of 120 and 80 bytes are read at offsets 0 and 120.
		int offset = 0;
		int inputBytesTotalLen = inputBytes.length;
		synchronized (sessionsPerServer) {
			for (int i = 0; i < count; ++i) {
				ByteArraySessionImpl backupSession = new ByteArraySessionImpl();
				int length;
				try {
					length = backupSession.readSession(inputBytes, offset, inputBytesTotalLen - offset);
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_Session_Distributed._39101_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed._39101_LEVEL, JeusMessage_Session_Distributed._39101,
								new String[] { localId.toString(), targetServer }, e);
					}
					// The next session's offset is unknown after a read failure, so the rest of
					// the batch is abandoned; sessions already stored stay.
					return;
				}
				boolean valid = backupSession.validate();
				offset += length;

				String internalId = backupSession.getInternalId();
				if (valid) {
					if (logger.isLoggable(JeusMessage_Session_Distributed._37086_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed._37086_LEVEL, JeusMessage_Session_Distributed._37086,
								new Object[] { backupSession.getInternalId(), String.valueOf(true) });
					}
					sessionsPerServer.put(targetServer, internalId, backupSession);
				} else {
					if (logger.isLoggable(JeusMessage_Session_Distributed._37085_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed._37085_LEVEL, JeusMessage_Session_Distributed._37085,
								backupSession.getInternalId());
					}
					// An invalid incoming copy also removes any older copy of the same id from
					// this sender's group.
					sessionsPerServer.remove(targetServer, internalId);
				}

				if (storage != null) {
					try {
						// The file copy is purged whether the copy was valid or not, so a later
						// memory miss in getSession cannot load a stale passivated version.
						storage.purge(internalId);
					} catch (IOException e) {
						if (logger.isLoggable(JeusMessage_Session_Distributed._39102_LEVEL)) {
							logger.log(JeusMessage_Session_Distributed._39102_LEVEL, JeusMessage_Session_Distributed._39102,
									new String[] { localId.toString(), internalId }, e);
						}
					}
				}
			}

			if (logger.isLoggable(JeusMessage_Session_Distributed._37100_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._37100_LEVEL, JeusMessage_Session_Distributed._37100,
						new String[] { targetServer, String.valueOf(count) });
			}
		}
	}

	/**
	 *
	 * Returns a session based on its internal id.
	 * 
	 * @param internalId
	 *            the id of the session.
	 * @param migrate
	 *            indicates whether this operation should migrate or not.
	 * @return the session with the given <code>sessionId</code>.
	 */
	public ByteArraySessionImpl getSession(String internalId, boolean migrate) {
		synchronized (sessionsPerServer) {
			ByteArraySessionImpl backupSession;

			if (migrate) {
				// Migration takes the session out of this store; the lookup uses only the id, with
				// no server name.
				backupSession = sessionsPerServer.remove(internalId);
			} else {
				backupSession = sessionsPerServer.get(internalId);
			}

			if (backupSession != null) {
				// validate destroys an invalid session, so even a non-migrating lookup of an
				// expired copy removes it.
				if (validate(backupSession)) {
					return backupSession;
				}

				return null;
			}

			if (storage == null) {
				return null;
			}

			try {
				backupSession = storage.load(internalId, migrate);

				// validate also treats a null result from the file store as invalid.
				if (!validate(backupSession)) {
					return null;
				}

				return backupSession;
			} catch (IOException ioe) {
				if (logger.isLoggable(JeusMessage_Session_Distributed._37101_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed._37101_LEVEL, JeusMessage_Session_Distributed._37101,
							localId.toString(), ioe);
				}
			}

			return null;
		}
	}

	/**
	 * Scavengers backed-up session. Invalid session is removed.
	 */
	public void scavenge() {
		// total is taken before validation; validate destroys each invalid copy as it goes. E.g.
		// 10 sessions with 3 invalid logs 10, 7 and 3.
		int total = sessionsPerServer.size();
		int invalid = 0;

		for (final ConcurrentHashMap<String, ByteArraySessionImpl> groupMap : sessionsPerServer.getGroups()) {
			for (final ByteArraySessionImpl session : groupMap.values()) {

				if (!validate(session)) {
					++invalid;
				}
			}
		}

		if (invalid > 0) {
			int valid = total - invalid;

			if (logger.isLoggable(JeusMessage_Session_Distributed._39104_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._39104_LEVEL, JeusMessage_Session_Distributed._39104,
						new String[] { localId.toString(), String.valueOf(total), String.valueOf(valid),
								String.valueOf(invalid) });
			}
		}

		scavengePassivated();
	}

	private void scavengePassivated() {
		if (storage == null) {
			return;
		}

		// Each expired id reported by the file store goes through destroy(id, true), which purges
		// it from the file and removes any memory copy.
		final List<String> list = storage.getExpiredSessions();

		for (String invalidSessionId : list) {
			destroy(invalidSessionId, true);
		}
	}

	/**
	 *
	 * Checks whether the session is valid. An invalid session is destroyed.
	 * 
	 * @return true if the session is valid, false otherwise
	 */
	private boolean validate(ByteArraySessionImpl session) {
		// Null counts as invalid, which lets callers pass a failed lookup straight in.
		if (session == null) {
			return false;
		}

		if (!session.validate()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37085_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._37085_LEVEL, JeusMessage_Session_Distributed._37085,
						session.getInternalId());
			}
			destroy(session);
			return false;
		}

		return true;
	}

	/**
	 *
	 * Destroys the given session. The caller must check whether it's safe to call this.
	 * 
	 * @param session
	 *            an instance of ByteArraySessionImpl
	 */
	private void destroy(ByteArraySessionImpl session) {
		if (session == null) {
			return;
		}
		// The flag true makes destroy(String, boolean) also call destroy on the session object
		// when it is still in memory.
		destroy(session.getInternalId(), true);
	}

	/**
	 *
	 * Removes all sessions backed up from the given server.
	 */
	public void clearServerBackup(String targetServerName) {
		// Runs without the map lock and leaves any passivated copies of that server's sessions in
		// the file store.
		sessionsPerServer.clearGroup(targetServerName);
	}

	/**
	 *
	 * For a given server returns a collection containing the backed-up sessions.
	 * 
	 * @param serverName
	 * @return the session objects
	 */
	public Collection<ByteArraySessionImpl> getBackupSessionFromServer(String serverName) {
		return sessionsPerServer.groupValues(serverName);
	}

	/**
	 *
	 * Destroys the given <code>sessionId</code>.
	 * 
	 * @param internalId The id of the session we want to destroy.
	 */
	public void destroy(String internalId, boolean destroy) {
		// Memory removal and file purge happen together under the lock; the session's own destroy
		// and the log run after the lock is released.
		if (internalId == null) {
			return;
		}

		ByteArraySessionImpl session = null;
		synchronized (sessionsPerServer) {
			session = sessionsPerServer.remove(internalId);

			if (storage != null) {
				try {
					storage.purge(internalId);
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_Session_Distributed._39102_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed._39102_LEVEL, JeusMessage_Session_Distributed._39102,
								new String[] { localId.toString(), internalId }, e);
					}
				}
			}
		}

		// The session object is destroyed only when it was found in memory and the flag is true; a
		// copy that existed only in the file store is just purged.
		if (session != null && destroy) {
			session.destroy();
			if (logger.isLoggable(JeusMessage_Session_Distributed._39103_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._39103_LEVEL, JeusMessage_Session_Distributed._39103,
						new String[] { localId.toString(), internalId });
			}
		}
	}

	/**
	 *
	 * get the current number of in-memory sessions.
	 */
	public int getInMemorySessionsCount() {
		// Counts in-memory copies only; passivated ones are counted by getPassivatedSessionsCount.
		return sessionsPerServer.size();
	}

	/**
	 *
	 * get the current number of passivated sessions.
	 */
	public int getPassivatedSessionsCount() {
		if (storage == null) {
			return 0;
		}

		return storage.size();
	}

	/**
	 *
	 * get the current passivated sessions file size.
	 */
	public long getPassivatedSessionsFileSize() {
		if (storage == null) {
			return 0;
		}

		return storage.fileSize();
	}

	/**
	 * With all true every in-memory session is moved without checking expiry or idle time;
	 * otherwise passivationTo must be positive and each session is tested against it.
	 */
	public void passivate(boolean all, long passivationTo) {
		if (sessionsPerServer.size() <= 0) {
			return;
		}

		if (!all && passivationTo <= 0) {
			return;
		}

		final long currentTime = System.currentTimeMillis();
		HashMap<String, ByteArraySessionImpl> passivationSessions = new HashMap<>();
		HashMap<String, String> temporaryPositionMap = new HashMap<>();
		synchronized (sessionsPerServer) {

			for (Map.Entry<String, ConcurrentHashMap<String, ByteArraySessionImpl>> groupEntry : sessionsPerServer
					.getGroupsEntry()) {
				for (ByteArraySessionImpl session : groupEntry.getValue().values()) {
					if (all) {
						sessionsPerServer.remove(session.getInternalId());
						passivationSessions.put(session.getInternalId(), session);
						continue;
					}

					// Expired sessions are dropped from memory here without being passivated or
					// destroyed.
					if (session.isExpired()) {
						sessionsPerServer.remove(session.getInternalId());
						continue;
					}

					if (session.checkPassivation(currentTime, passivationTo)) {
						sessionsPerServer.remove(session.getInternalId());
						passivationSessions.put(session.getInternalId(), session);
						// Records the sending server so a session that is not stored can be put
						// back in the right group; this is done only when all is false.
						temporaryPositionMap.put(session.getInternalId(), groupEntry.getKey());
						if (logger.isLoggable(JeusMessage_Session_Distributed._39309_LEVEL)) {
							logger.log(JeusMessage_Session_Distributed._39309_LEVEL, JeusMessage_Session_Distributed._39309,
									session.getInternalId());
						}
					}
				}
			}
		}

		if (passivationSessions.size() == 0) {
			return;
		}

		// Writing to the file runs outside the lock so lookups are not held up; during that time
		// the chosen sessions are in neither memory nor the file.
		Map<String, ByteArraySessionImpl> failToPassivationMap = storeSessions(passivationSessions);

		if (failToPassivationMap != null && !failToPassivationMap.isEmpty()) {
			for (ByteArraySessionImpl session : failToPassivationMap.values()) {
				String groupName = temporaryPositionMap.get(session.getInternalId());
				// With all true no group was recorded, so a returned session has no group to
				// return to and is not put back.
				if (groupName != null) {
					sessionsPerServer.put(groupName, session.getInternalId(), session);
				}
			}
		}

		passivationSessions.clear();
		temporaryPositionMap.clear();
	}

	/**
	 * Stores the given sessions to the file storage and returns those left unstored.
	 */
	private Map<String, ByteArraySessionImpl> storeSessions(HashMap<String, ByteArraySessionImpl> passivations)

	{
		// storePassivatedSessions removes each entry it handles from the map, and what remains is
		// returned; with no file store it returns null, so passivate restores nothing.
		if (passivations != null && storage != null) {
			storePassivatedSessions(passivations, null, storage);
			if (passivations.isEmpty()) {
				return null;
			} else {
				return passivations;
			}
		}

		return null;
	}

	private void storePassivatedSessions(HashMap<String, ByteArraySessionImpl> sessions, SessionByteArrayOutputStream sbaos,
			FileDB storage) {
		int sessionCount = 0;
		List<FileDBEntry> fdbEntries = null;

		if (storage != null) {
			fdbEntries = new CopyOnWriteArrayList<FileDBEntry>();
		}

		if (sbaos == null) {
			// Uses the shared backup output stream, reset here so it starts empty.
			sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
			sbaos.reset();
		}

		for (Iterator it = sessions.values().iterator(); it.hasNext();) {
			Object obj = it.next();
			if (!(obj instanceof ByteArraySessionImpl)) {
				continue;
			}

			ByteArraySessionImpl session = (ByteArraySessionImpl) obj;

			if (session.isExpired()) {
				if (logger.isLoggable(JeusMessage_Session_Distributed._37125_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed._37125_LEVEL, JeusMessage_Session_Distributed._37125,
							session.getInternalId());
				}
				it.remove();
				continue;
			}

			// mark records the buffer length before this session so a failed write can be rolled
			// back with reset(mark).
			int mark = sbaos.getCount();
			try {
				int start = sbaos.getCount();
				session.writeSession(sbaos);
				int end = sbaos.getCount();

				boolean valid = !session.isExpired();

				// The entry points at this session's bytes in the buffer, e.g. start 2000 and
				// length 500; a session that expired while being written gets length -1.
				FileDBEntry entry = new FileDBEntry(session.getInternalId(), start, valid ? end - start : -1);
				entry.setTimeout(session.getMaxInactiveInterval());
				entry.setLastAccessedTime(session.getThisAccessedTime());
				entry.setCreationTime(session.getCreationTime());

				if (fdbEntries != null) {
					fdbEntries.add(entry);
				}
			} catch (IllegalStateException ise) {
				if (logger.isLoggable(JeusMessage_Session_Distributed._37125_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed._37125_LEVEL, JeusMessage_Session_Distributed._37125,
							session.getInternalId(), ise);
				}
				// A session in an illegal state is dropped from the batch without being destroyed
				// or rolled back.
				it.remove();
				continue;
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_Session_Distributed._37126_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed._37126_LEVEL, JeusMessage_Session_Distributed._37126,
							session.getInternalId(), e);
				}

				session.destroy();
				it.remove();
				sbaos.reset(mark);

				continue;
			}

			it.remove();
			sessionCount++;
			// The limit is checked after each write, so a batch can pass 1048576 bytes by up to
			// one session before the entries and buffer are flushed in one storeEntries call.
			if (sbaos.getCount() > MAX_PASSIVATION_BODY_SIZE) {
				if (logger.isLoggable(JeusMessage_Session_Distributed._37124_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed._37124_LEVEL, JeusMessage_Session_Distributed._37124,
							new Object[] { String.valueOf(MAX_PASSIVATION_BODY_SIZE), 
								String.valueOf(sbaos.getCount()),
								String.valueOf(sessionCount) });
				}

				if (storage != null) {
					try {
						// A store failure is only logged; these sessions were already removed from
						// the map, so they are not returned as unstored.
						storage.storeEntries(fdbEntries, sbaos.getByteArray(), sbaos.getCount());
					} catch (IOException ioe) {
						if (logger.isLoggable(JeusMessage_Session_Distributed._37006_LEVEL)) {
							logger.log(JeusMessage_Session_Distributed._37006_LEVEL, JeusMessage_Session_Distributed._37006, ioe);
						}
					}
				}

				if (fdbEntries != null) {
					fdbEntries.clear();
				}

				sbaos.reset();
				sessionCount = 0;
			}
		}

		if (storage != null) {
			try {
				// Final flush of whatever the last partial batch holds, made even when it holds no
				// entries.
				storage.storeEntries(fdbEntries, sbaos.getByteArray(), sbaos.getCount());
			} catch (IOException ioe) {
				if (logger.isLoggable(JeusMessage_Session_Distributed._37006_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed._37006_LEVEL, JeusMessage_Session_Distributed._37006, ioe);
				}
			}
		}

		if (fdbEntries != null) {
			fdbEntries.clear();
		}

		sbaos.reset();
	}

	/**
	 * Prints each sending server's group size and session ids to standard error.
	 */
	public void printGroupInfo() {
		for (Map.Entry<String, ConcurrentHashMap<String, ByteArraySessionImpl>> groupEntry : sessionsPerServer.getGroupsEntry()) {
			String groupName = groupEntry.getKey();
			ConcurrentHashMap<String, ByteArraySessionImpl> valueMap = groupEntry.getValue();
			System.err.println("\tServer Name : " + groupName + " Size =" + valueMap.size());
			for (ByteArraySessionImpl value : valueMap.values()) {
				System.err.println("\t   ID = " + value.getInternalId());
			}
		}
	}
	
	
	/**
	 * Group names are the servers the backed-up sessions came from.
	 */
	public String[] getPrimaryList() {
		return sessionsPerServer.getGroupNames();
	}
}
