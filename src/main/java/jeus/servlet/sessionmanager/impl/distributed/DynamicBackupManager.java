/*
 * Sends local sessions to backup servers over a DynamicRemoteEngine. Asynchronous backups are
 * gathered into a DistributedBackupList; when that list refuses a session, a new list is started
 * with it and put on a bounded queue that one background thread running DistributedBackupWork
 * drains, and later sessions keep joining the queued list. Synchronous backups skip the queue and
 * send at once. Bulk dumps and fail-back each start their own new thread.
 */
package jeus.servlet.sessionmanager.impl.distributed;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.SCAddress;
import jeus.servlet.sessionmanager.impl.distributed.replication.DistributedBackupList;
import jeus.servlet.sessionmanager.impl.distributed.replication.DistributedBackupWork;
import jeus.servlet.sessionmanager.impl.distributed.replication.DumpToBackupWork;
import jeus.servlet.sessionmanager.impl.distributed.replication.DynamicRemoteEngine;
import jeus.servlet.sessionmanager.impl.distributed.replication.FailBackWork;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;
import jeus.util.properties.JeusSessionManagerProperties;

public class DynamicBackupManager {
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	/** The queue to store work(session : backup-server) temporarily */
	private final BlockingQueue<DistributedBackupList> backupSessionQueue;

	private DistributedBackupWork distributedBackupWork;
	private DynamicRemoteEngine remoteEngine;
	private SCAddress localId;
	private FailBackWork failBackWork;
	private DistributedBackupList backupList;
	private Thread backupThread;
	private Thread dumpToBackupThread;

	public DynamicBackupManager(SCAddress localId, DynamicRemoteEngine dynamicRemoteEngine) {
		// The queue is bounded by BACKUP_MAX_QUEUE, which addBackupList also checks before
		// enqueuing.
		backupSessionQueue = new LinkedBlockingQueue<>(JeusSessionManagerProperties.BACKUP_MAX_QUEUE);
		distributedBackupWork = new DistributedBackupWork(backupSessionQueue, dynamicRemoteEngine, localId);
		this.localId = localId;
		remoteEngine = dynamicRemoteEngine;
		failBackWork = new FailBackWork(dynamicRemoteEngine, localId);
		backupList = new DistributedBackupList();
		backupList.get();
		// The backup thread is started as part of construction.
		startUpBackupThread();
	}

	public void startUpBackupThread() {
		backupThread = new Thread(distributedBackupWork);
		backupThread.setName("distributed-session-backup-thread");
		backupThread.start();
	}

	/**
	 * Interrupts the backup thread without waiting for it to end; queued lists not yet sent are
	 * discarded.
	 */
	public void destroy() {
		backupSessionQueue.clear();
		backupThread.interrupt();
		backupList = null;
		distributedBackupWork = null;
	}

	public void backupToRemote(JeusDistributableWebSession session, boolean synchronousSending) throws Exception {
		if (distributedBackupWork.needToBackup()) {
			if (synchronousSending) {
				distributedBackupWork.sendNow(session);
			} else {
				addBackupList(session);
			}
		} else {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37045_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._37045_LEVEL, JeusMessage_Session_Distributed._37045, session.getId());
			}
		}
	}

	/**
	 * Synchronized so that replacing the current list and enqueuing it are not interleaved between
	 * callers.
	 */
	public synchronized void addBackupList(JeusDistributableWebSession session) throws Exception {
		if (!backupList.add(session)) {
			backupList = new DistributedBackupList();
			backupList.add(session);

			// When the queue is full and IGNORE_FLOW_CONTROL is set, the new list is not queued
			// but stays current, so later sessions join a list that is never sent; otherwise put
			// blocks the caller until space frees.
			if (backupSessionQueue.size() < JeusSessionManagerProperties.BACKUP_MAX_QUEUE) {
				backupSessionQueue.put(backupList);
			} else {
				if (JeusSessionManagerProperties.IGNORE_FLOW_CONTROL) {
					if (logger.isLoggable(JeusMessage_Session_Distributed._37116_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed._37116_LEVEL, JeusMessage_Session_Distributed._37116, session.getId());
						/* If the queue is full, just ignore the request to backup this 
						 * list of sessions. NOTE: If no backup is done and you fail, your
						 * session changes will be lost and your server will fail back to 
						 * the state it was the last time a backup was successful.
						 */
					}
				} else {
					backupSessionQueue.put(backupList);
				}
			}
		}
	}

	public void checkBackupThread() {
		if (!backupThread.isAlive()) {
			// Restarts with the same work object; the replacement thread is not given the name set
			// in startUpBackupThread.
			backupThread = new Thread(distributedBackupWork);
			backupThread.start();
		}
	}

	public void dumpToBackup(Map sessions) {
		int session_size = sessions.size();
		if (session_size == 0) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._37104_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._37104_LEVEL, JeusMessage_Session_Distributed._37104);
			}
			return;
		}

		DumpToBackupWork dumpToBackupWork = new DumpToBackupWork(remoteEngine, localId);
		DistributedBackupList dumpList = new DistributedBackupList();

		dumpList.add(sessions);
		dumpToBackupWork.setBackupList(dumpList);

		// Each call starts a new thread with its own work object; the field keeps only the latest
		// one.
		dumpToBackupThread = new Thread(dumpToBackupWork);
		dumpToBackupThread.setName("dump-backup-thread");
		dumpToBackupThread.start();
	}

	public void failBack(String targetServer, Collection<ByteArraySessionImpl> needFailBackSessions, String managerName) {
		// One FailBackWork instance is shared, so its target server and sessions are set just
		// before each new thread starts.
		failBackWork.setBackupList(targetServer, needFailBackSessions);
		Thread failBackThread = new Thread(failBackWork);
		failBackThread.setName("fail-back-thread[" + managerName + "]");
		failBackThread.start();
	}
}
