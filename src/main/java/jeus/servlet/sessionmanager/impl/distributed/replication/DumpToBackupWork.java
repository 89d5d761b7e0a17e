/*
 * Performs one dump of a backup list to the backup server as a single task, not a loop.
 * setBackupList must be called before run, since run reads the list field. run first asks the
 * engine, with dumpBackup true, whether the dump may proceed, then sends the list in packets
 * bounded both by DUMP_BACKUP_MAX_COUNT sessions and by half the network message size. A failed
 * packet does not stop the dump: later packets are still sent, and the completion message is
 * logged only when every packet was accepted.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import java.util.Iterator;
import java.util.Map;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.SCAddress;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;
import jeus.util.properties.JeusNetProperties;
import jeus.util.properties.JeusSessionManagerProperties;

public class DumpToBackupWork implements Runnable {
    private final static JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    public final static long MAX_BACKUP_BODY_SIZE = JeusNetProperties.MESSAGE_MAX_SIZE / 2;
    public final static long WRITE_LOCK_TIMEOUT = 500;
    public final static int WRITE_LOCK_CRITICAL_COUNT = 10;
    /**
     * Must be set through setBackupList before run; a null list fails inside run and is only
     * logged as a dump error.
     */
    private DistributedBackupList backupList;
    private DynamicRemoteEngine dynamicRemoteEngine;
    private SCAddress localId;

    public DumpToBackupWork(DynamicRemoteEngine dynamicRemoteEngine, SCAddress localId) {
        this.dynamicRemoteEngine = dynamicRemoteEngine;
        this.localId = localId;
    }

    public void setBackupList(DistributedBackupList list) {
        this.backupList = list;
    }

    public void run() {
        try {
            // When the engine answers false, nothing is sent and the list is left as it is.
            if (!checkAndRegisterDumpToBackup()) {
                return;
            }
            processBackupLocalSessions(backupList);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37048_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37048_LEVEL, JeusMessage_Session_Distributed._37048, t);
            }
        }
    }

    private boolean checkAndRegisterDumpToBackup() {
        return dynamicRemoteEngine.checkingBackup(localId.getSmName(), true);
    }

    public boolean needToBackup() {
        return dynamicRemoteEngine.isBackupAlive();
    }

    /**
     * Consumes the map packet by packet and logs each accepted packet with its count, the running
     * total and the original total.
     */
    private void processBackupLocalSessions(DistributedBackupList backupList) {
        Map backupData = backupList.get();

        if (backupData == null || backupData.isEmpty()) {
            return;
        }

        int totalSize = backupData.size();
        int scount;
        int proceedSize = 0;
        boolean isSuccess = true;

        // Continues after a failed send, so a failure loses only that packet's sessions, which
        // serializeSessions has already taken out of the map.
        while (backupData.size() > 0) {
            SessionByteArrayOutputStream backupOutputStream = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
            backupOutputStream.reset();
            try {
                scount = serializeSessions(backupData, backupOutputStream);

                SessionPacket sendPacket = SessionPacket.makeSessionPacket(localId.getSmName(), scount, backupOutputStream);

                if (!dynamicRemoteEngine.backupSession(sendPacket)) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._37044_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._37044_LEVEL,
                                JeusMessage_Session_Distributed._37044, new String[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(scount)});
                    }
                    isSuccess = false;
                } else {
                    // Only sessions in accepted packets are counted; e.g. three packets of 50 with
                    // the middle one failing give 100 of 150.
                    proceedSize += scount;

                    if (logger.isLoggable(JeusMessage_Session_Distributed._37102_LEVEL)) {
                        String[] msgs = {localId.getSmName(), dynamicRemoteEngine.getBackupServerName(), String.valueOf(scount),
                                String.valueOf(proceedSize), String.valueOf(totalSize)};
                        logger.log(JeusMessage_Session_Distributed._37102_LEVEL, JeusMessage_Session_Distributed._37102, (Object[]) msgs);
                    }
                }
            } finally {
                backupOutputStream.clear();
            }

        }

        if (isSuccess) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37111_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37111_LEVEL, JeusMessage_Session_Distributed._37111,
                        new Object[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(proceedSize)});
            }
        }
        // Cleared even after failures, so this list is never used to resume a dump.
        backupData.clear();
    }

    /**
     * Serializes sessions into the stream until the count or body size limit is reached,
     * removing each handled session from the map.
     */
    public static int serializeSessions(Map sessions, SessionByteArrayOutputStream sbaos) {
        // Unlike the queue worker's version, a packet also closes once DUMP_BACKUP_MAX_COUNT
        // sessions are written, checked before the size limit, and expired sessions are dropped
        // without a log entry.
        int sessionCount = 0;
        if (sbaos == null) {
            sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
            sbaos.reset();
        }

        for (Iterator it = sessions.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            if (!(obj instanceof JeusDistributableWebSession)) {
                continue;
            }
            JeusDistributableWebSession session = (JeusDistributableWebSession) obj;
            if (session.isExpired()) {
                it.remove();
                continue;
            }
            // Start of this session's record; the generic exception path rewinds here to drop its
            // partial bytes.
            int mark = sbaos.getCount();
            try {
                if (!serialize(session, sbaos)) {
                    it.remove();
                    continue;
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39004_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39004_LEVEL, JeusMessage_Session_Distributed._39004, session.getId(), ise);
                }
                it.remove();
                continue;
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39002_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39002_LEVEL, JeusMessage_Session_Distributed._39002, session.getId(), e);
                }
                it.remove();
                sbaos.reset(mark);
                continue;
            }
            it.remove();
            sessionCount++;
            // The count limit is tested first: with a maximum of 100 and small sessions the packet
            // closes at 100 even far below the byte cutoff, while large sessions may hit the byte
            // cutoff sooner.
            if (sessionCount >= JeusSessionManagerProperties.DUMP_BACKUP_MAX_COUNT) {
                break;
            } else if (sbaos.getCount() > MAX_BACKUP_BODY_SIZE) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37123_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37123_LEVEL, JeusMessage_Session_Distributed._37123,
                            new Object[]{String.valueOf(MAX_BACKUP_BODY_SIZE), String.valueOf(sbaos.getCount()), String.valueOf(sessionCount)});
                }
                break;
            }
        }
        return sessionCount;
    }

    /**
     * called by serializeSessions
     */
    private static boolean serialize(JeusDistributableWebSession session, SessionByteArrayOutputStream sbaos) throws Exception {
        // Builds the byte form the same way as the queue worker but without the timing log; the
        // record is appended after whatever the stream already holds.
        ByteArraySessionImpl byteSession = session.getByteSession();
        if (byteSession == null) { //For the first time
            byteSession = new ByteArraySessionImpl();
            byteSession.setSessionId(session.getInternalId());//must be initialized

            byteSession.initializeTimes(session.getCreationTime(), session.getLastAccessedTime(), session.getThisAccessedTime(), session.getMaxInactiveInterval());
			//get bytesData from byte output-stream

            SessionByteArrayOutputStream sbaosTmp = (SessionByteArrayOutputStream) JeusSessionManagerConstants.SESSION_OUTPUT_STREAM.get();
            try {
                sbaosTmp.reset();
                int start = sbaosTmp.getCount();
                session.writeContent(sbaosTmp);
                int end = sbaosTmp.getCount();
                byte[] byteData = new byte[end - start];
                System.arraycopy(sbaosTmp.getByteArray(), start, byteData, 0, end - start); //unavoidable copying
                byteSession.setBytesData(byteData);
            } catch (Exception serializeException) {
                byteSession.setBytesData(null);
                throw serializeException;
            } finally {
                sbaosTmp.clear();
            }
        }
        byteSession.writeSession(sbaos);
        return true;
    }
}
