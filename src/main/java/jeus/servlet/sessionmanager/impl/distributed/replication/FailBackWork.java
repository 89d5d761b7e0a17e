/*
 * Sends the sessions in a local backup list to one named target server, in batches. A caller fills
 * the list with setBackupList and then runs this work. run asks the DynamicRemoteEngine whether
 * fail back may proceed for that server, sends an empty pre-send packet, and then serializes and
 * sends one batch at a time with serializeSessions until the list is empty. serializeSessions
 * removes each session it takes from the list, so the list itself holds what is left to send.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import static jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants.*;
import static jeus.util.message.JeusMessage_Session_Distributed.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.SCAddress;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;
import jeus.util.properties.JeusSessionManagerProperties;

/**
 * 
 * 로컬에 백업된 세션들을 특정 서버로 fail back하기 위한 작업
 *
 */
public class FailBackWork implements Runnable {
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
	private Collection<ByteArraySessionImpl> backupedSessions;
	private DynamicRemoteEngine dynamicRemoteEngine;
	private SCAddress localId;
	private String targetServerName;
	private String threadName;
	/**
	 * Byte budget for one batch body, half the network message maximum. serializeSessions checks
	 * it only after writing a session, so a batch can go past it by up to one session's size.
	 */
	public static final long MAX_BACKUP_BODY_SIZE = JeusNetProperties.MESSAGE_MAX_SIZE / 2;
	public static final long WRITE_LOCK_TIMEOUT = 500;
	public static final int WRITE_LOCK_CRITICAL_COUNT = 10;

	public FailBackWork(DynamicRemoteEngine dynamicRemoteEngine, SCAddress localId) {
    	backupedSessions = new ArrayList<ByteArraySessionImpl>();
    	
    	this.dynamicRemoteEngine = dynamicRemoteEngine;
    	this.localId = localId;
    }

    /**
     * The references are added to this instance's own list, so later removals never touch the
     * caller's collection. A second call appends more sessions and replaces the target name.
     */
    public void setBackupList(String targetServerName, Collection<ByteArraySessionImpl> backupedSessions) {
    	this.targetServerName = targetServerName;
		this.backupedSessions.addAll(backupedSessions);
    }
    
	public void run() {
	    threadName = Thread.currentThread().getName();
	    try {
			if (checkAndRegisterFailBack()) {
				processFailBack();
			}
		} catch (Throwable t) {
			if (logger.isLoggable(_37073_LEVEL)) {
				logger.log(_37073_LEVEL, _37073, threadName, t);
			}
		}
    }

    /**
     * 대상 서버에 대해 fail back을 수행해도 되는지 확인하고 등록한다.
     * 
     * @return fail back을 수행해야 하는 경우에만 true를 리턴한다.
     */
    private boolean checkAndRegisterFailBack() {
        return dynamicRemoteEngine.checkingServer(targetServerName, localId.getSmName(), DynamicRemoteEngine.CHECK_MOD_FAIL_BACK);
    }
    
    private void processFailBack() {
    	if (backupedSessions == null || backupedSessions.isEmpty()) {
    		return;
    	}

		int totalSize = backupedSessions.size();
		if (logger.isLoggable(_37069_LEVEL)) {
			logger.log(_37069_LEVEL, _37069, new Object[]{threadName, targetServerName, String.valueOf(totalSize)});
		}

		// 우선 pre-send를 한다.
		SessionPacket preSendPacket = SessionPacket.makeSessionPacket(FAIL_BACK_SESSION, localId.getSmName());
		// The pre-send packet carries no sessions, and flag -1 marks it apart from real batches. A
		// result of zero or less ends the whole fail back before any session is serialized.
		preSendPacket.setFlag(-1);
		if (dynamicRemoteEngine.sendFailBackupSessions(targetServerName, preSendPacket) <= 0) {
			// pre-send에 실패하면 실제 send 작업은 수행하지 않는다.
			if (logger.isLoggable(_37066_LEVEL)) {
				logger.log(_37066_LEVEL, _37066, new String[]{threadName, targetServerName, targetServerName});
			}
			return;
		}

		int proceedSize = 0;
		boolean isSuccess = true;
		while (backupedSessions.size() > 0) {
			SessionByteArrayOutputStream backupOutputStream = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
		    // The stream comes from the shared BACKUP_OUTPUT_STREAM, so it is reset before each
		    // batch and cleared in the finally block below.
		    backupOutputStream.reset();
		    
		    try {
		    	int scount = serializeSessions(backupedSessions, backupOutputStream);
				SessionPacket sendPacket = SessionPacket.makeSessionPacket(localId.getSmName(), scount, backupOutputStream);
				sendPacket.setOpcode(FAIL_BACK_SESSION);
				// Only a result of exactly zero counts as a skipped batch. Those sessions were
				// already removed from the list, so they are not sent again, and isSuccess stays
				// false so the completion log is not written.
				if (dynamicRemoteEngine.sendFailBackupSessions(targetServerName, sendPacket) == 0) {
				    // skip
				    if (logger.isLoggable(_37070_LEVEL)) {
				        logger.log(_37070_LEVEL, _37070, new Object[]{threadName, targetServerName, Integer.valueOf(scount)});
				    }

				    isSuccess = false;
				    continue;
				}
				
				// Expired or unwritable sessions that serializeSessions dropped are never added
				// here, so proceedSize can end below totalSize.
				proceedSize += scount;
				if (logger.isLoggable(_37071_LEVEL)) {
					logger.log(_37071_LEVEL, _37071, new Object[]{threadName, targetServerName, Integer.valueOf(scount),
							Integer.valueOf(proceedSize), Integer.valueOf(totalSize)});
				}
		    } finally {
		    	backupOutputStream.clear();
		    }
		}

	    if (isSuccess && logger.isLoggable(_37072_LEVEL)) {
	    	logger.log(_37072_LEVEL, _37072, new Object[]{threadName, targetServerName, String.valueOf(proceedSize)});
	    }
	    
	    backupedSessions.clear();
    }
    
    /**
     * Writes sessions into sbaos until the collection runs out, DUMP_BACKUP_MAX_COUNT sessions are
     * written, or the body passes MAX_BACKUP_BODY_SIZE. It returns how many sessions the stream
     * holds and removes each visited session, whether written, expired or failed. With a null
     * sbaos, the shared BACKUP_OUTPUT_STREAM is reset and used.
     */
    public static int serializeSessions(Collection<ByteArraySessionImpl> sessions, SessionByteArrayOutputStream sbaos) {
		int sessionCount = 0;
		
		if (sbaos == null) {
		    sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
		    sbaos.reset();
		}

		for (Iterator<?> it = sessions.iterator(); it.hasNext();) {
		    Object obj = it.next();
		    if (obj instanceof ByteArraySessionImpl == false) {
		    	continue;
		    }

		    ByteArraySessionImpl session = (ByteArraySessionImpl) obj;
		    if (session.isExpired()) {
		    	// 이미 죽은 세션이라면 삭제한다.
				it.remove();
				continue;
		    }

            try {
                if (!serialize(session, sbaos)) {
                    it.remove();
                    continue;
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(_39004_LEVEL)) {
                    logger.log(_39004_LEVEL, _39004, session.getInternalId(), ise);
                }
                it.remove();
                continue;
            } catch (Exception e) {
                if (logger.isLoggable(_39002_LEVEL)) {
                    logger.log(_39002_LEVEL, _39002, session.getInternalId(), e);
                }
                session.destroy();
                it.remove();
                sbaos.reset();
                sessionCount = 0; // 초기화
                continue;
            }

		    it.remove();

		    sessionCount++;
		    if (sessionCount >= JeusSessionManagerProperties.DUMP_BACKUP_MAX_COUNT) {
		    	break;
		    }

		    if (sbaos.getCount() > MAX_BACKUP_BODY_SIZE) {
		    	if (logger.isLoggable(_37123_LEVEL)) {
		    		logger.log(_37123_LEVEL, _37123, new Object[]{
		    				String.valueOf(MAX_BACKUP_BODY_SIZE),
		    				String.valueOf(sbaos.getCount()),
		    				String.valueOf(sessionCount)});
		    	}

		    	break;
		    }
		}

		return sessionCount;
    }
    
    /**
     * Writes one session and returns false instead of throwing when writeSession fails. The stream
     * is cut back to the mark taken before the write, so a partly written session never stays in
     * the batch.
     */
    private static boolean serialize(ByteArraySessionImpl session,
            SessionByteArrayOutputStream sbaos) throws Exception {
        boolean success = true;
        int mark = sbaos.getCount();
        try {
            session.writeSession(sbaos);
        } catch (Exception e) {
            if (logger.isLoggable(_39002_LEVEL)) {
                logger.log(_39002_LEVEL, _39002, session.getInternalId(), e);
            }
            sbaos.reset(mark);
            success = false;
        }

        return success;
    }

}
