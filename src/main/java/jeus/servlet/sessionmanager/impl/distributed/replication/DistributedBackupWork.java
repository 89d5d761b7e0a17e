/*
 * Runs as a background worker that drains a blocking queue of backup lists and copies the sessions
 * in each list to the backup server through the DynamicRemoteEngine. Each list is cut into
 * packets: serializeSessions appends session records to a reusable output stream until the body
 * passes MAX_BACKUP_BODY_SIZE, makeSessionPacket wraps the bytes, and backupSession sends them.
 * The isChecked flag carries state between lists: a failed send clears it, and the next list is
 * skipped unless checkingBackup first reports the backup usable again. sendNow is a synchronous
 * path for one session that bypasses the queue but shares the same serialize step.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.SCAddress;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.servlet.sessionmanager.session.JeusAbstractWebSession;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;
import jeus.util.properties.JeusNetProperties;

public class DistributedBackupWork implements Runnable {
    private final static JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    /**
     * Half the network message limit, floored by integer division. The check runs after each
     * append, so a body can pass the limit by up to one session; if the message limit were
     * 8,000,000 bytes, a packet would close at the first session that takes the body over
     * 4,000,000.
     */
    public final static long MAX_BACKUP_BODY_SIZE = JeusNetProperties.MESSAGE_MAX_SIZE / 2;
    public final static long WRITE_LOCK_TIMEOUT = 500;
    /**
     * Upper bound on serialize attempts for one session in serializeSession.
     */
    public final static int WRITE_LOCK_CRITICAL_COUNT = 10;
    /**
     * Filled elsewhere; run is the only consumer shown and blocks in take until a list arrives.
     */
    private final BlockingQueue<DistributedBackupList> backupSessionQueue;
    private DynamicRemoteEngine dynamicRemoteEngine;
    private SCAddress localId;
    /**
     * True after a fully sent list or a successful checkingBackup call; false makes run verify the
     * connection before sending the next list.
     */
    private boolean isChecked;

    public DistributedBackupWork(BlockingQueue<DistributedBackupList> queue, DynamicRemoteEngine dynamicRemoteEngine, SCAddress localId) {
        this.backupSessionQueue = queue;
        this.dynamicRemoteEngine = dynamicRemoteEngine;
        this.localId = localId;
        // Starting true lets the first list go out without a connection check.
        this.isChecked = true;
    }

    public void run() {
        DistributedBackupList backupList;
        for (;;) {
            try {
                // Blocks until a list is enqueued; an interrupt while waiting ends the worker
                // through the InterruptedException handler below.
                backupList = backupSessionQueue.take();
                if (backupList != null) {
                    // Short-circuit: the engine is asked again only after a failed list. If the
                    // backup is still unavailable, the list is logged with its size and skipped,
                    // neither sent nor cleared.
                    if (!isChecked && checkConnection() == false) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed._37049_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed._37049_LEVEL, JeusMessage_Session_Distributed._37049, backupList.get().size());
                        }
                        continue;
                    } else {
                        // The result becomes the flag for the next list, so one failed packet
                        // forces a connection check next time.
                        isChecked = processBackupLocalSessions(backupList);
                    }
                }
            } catch (InterruptedException ine) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37046_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37046_LEVEL, JeusMessage_Session_Distributed._37046, backupSessionQueue.size());
                }
                // Interruption shuts the worker down; lists still queued are logged by count and
                // discarded, not sent.
                backupSessionQueue.clear();
                return;
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37047_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37047_LEVEL, JeusMessage_Session_Distributed._37047, backupSessionQueue.size(), t);
                }
                // Any other failure discards every queued list but keeps the loop running for
                // later ones; isChecked keeps its previous value because the assignment was never
                // reached.
                backupSessionQueue.clear();
            }
        }
    }

    private boolean checkConnection() {
        // Passes false for dumpBackup and stores the answer in isChecked as well as returning it,
        // so run sees the same value on the next list.
        isChecked = dynamicRemoteEngine.checkingBackup(localId.getSmName(), false);
        return isChecked;
    }

    public boolean needToBackup() {
        return dynamicRemoteEngine.isBackupAlive();
    }

    /**
     * Runs on the caller's thread and never touches isChecked or the queue. The boolean from
     * processBackupLocalSession is not passed back, so callers learn of failure only through the
     * log.
     */
    public void sendNow(JeusDistributableWebSession session) throws IOException {
        processBackupLocalSession(session);
    }

    /**
     * Returns false as soon as one packet fails; a null or empty map counts as success. The map is
     * consumed: serializeSessions removes sessions as it writes them, and whatever is left after a
     * failure is logged and cleared, so those sessions are not retried from this list.
     */
    private boolean processBackupLocalSessions(DistributedBackupList backupList) {
        Map backupData = backupList.get();

        if (backupData == null || backupData.isEmpty()) {
            return true;
        }

        int totalSize = backupData.size();
        int proceedSize = 0;
        int scount;

        if (totalSize > 0) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37122_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37122_LEVEL, JeusMessage_Session_Distributed._37122, new Object[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(totalSize)});
            }
        }

        boolean isSuccess = true;
        // Each pass takes one packet's worth out of the map; e.g. 100 sessions of exactly 1 MB
        // with a 4 MB cutoff leave in packets of 5, since the body first exceeds the cutoff at 5
        // MB, giving 20 sends.
        while (backupData.size() > 0) {
            SessionByteArrayOutputStream backupOutputStream = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
            // Reset before each packet and cleared in finally, so neither a failed send nor an
            // exception leaves bytes behind for the next packet.
            backupOutputStream.reset();
            try {
                scount = serializeSessions(backupData, backupOutputStream);

                // scount tells the receiver how many session records the body holds.
                SessionPacket sendPacket = SessionPacket.makeSessionPacket(localId.getSmName(), scount, backupOutputStream);

                if (!dynamicRemoteEngine.backupSession(sendPacket)) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed._37044_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed._37044_LEVEL,
                                JeusMessage_Session_Distributed._37044, new String[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(scount)});
                    }
                    isSuccess = false;
                    // A failed send stops the list here; sessions still in the map are not
                    // attempted.
                    break;
                }

                proceedSize += scount;
            } finally {
                backupOutputStream.clear();
            }
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed._39307_LEVEL)) {
            // At this log level, each session left unsent is reported with its concurrent access
            // count before the map is cleared.
            for (JeusAbstractWebSession notResolvedSession : (Collection<JeusAbstractWebSession>) backupData.values()) {
                logger.log(JeusMessage_Session_Distributed._39307_LEVEL, JeusMessage_Session_Distributed._39307, new Object[]{notResolvedSession.getId(), notResolvedSession.getConcurrentAccessCount()});
            }
        }
        // The list object is emptied whether or not every packet went through.
        backupData.clear();

        if (isSuccess) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37103_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37103_LEVEL, JeusMessage_Session_Distributed._37103, new Object[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(proceedSize)});
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends one session as a one-record packet and logs the local id, target and session id on
     * success. Returns false for an expired session, a serialization failure or a failed send.
     */
    private boolean processBackupLocalSession(JeusDistributableWebSession session) {

        SessionByteArrayOutputStream backupOutputStream = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
        backupOutputStream.reset();
        try {
            if (!serializeSession(session, backupOutputStream)) {
                return false;
            }
            SessionPacket sendPacket = SessionPacket.makeSessionPacket(localId.getSmName(), 1, backupOutputStream);

            if (!dynamicRemoteEngine.backupSession(sendPacket)) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37044_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37044_LEVEL,
                            JeusMessage_Session_Distributed._37044, new String[]{dynamicRemoteEngine.getBackupServerName(), String.valueOf(1)});
                }
                return false;
            }
        } finally {
            backupOutputStream.clear();
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed._37105_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37105_LEVEL, JeusMessage_Session_Distributed._37105,
                    new Object[]{localId, dynamicRemoteEngine.getBackupServerName(), session.getId()});
        }
        return true;
    }

    /**
     * Serializes sessions into the stream until the body size limit is exceeded,
     * removing each handled session from the map.
     */
    public static int serializeSessions(Map sessions, SessionByteArrayOutputStream sbaos) {
        // Returns the number of session records written. An expired session, or one whose
        // serialization throws, is removed from the map without being counted; a generic exception
        // also rewinds the stream to mark so that session's partial bytes do not reach the packet.
        int sessionCount = 0;
        // With a null stream the shared backup stream is used after a reset, but only the count is
        // returned to the caller.
        if (sbaos == null) {
            sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
            sbaos.reset();
        }

        for (Iterator it = sessions.values().iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof JeusDistributableWebSession == false) {
                continue;
            }
            JeusDistributableWebSession session = (JeusDistributableWebSession) obj;
            if (session.isExpired()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39004_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39004_LEVEL, JeusMessage_Session_Distributed._39004, session.getId());
                }
                it.remove();
                continue;
            }
            // mark is where this session's record begins; reset(mark) cuts the stream back here
            // after a failed write.
            int mark = sbaos.getCount();
            try {
                if (!serialize(session, sbaos)) {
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

            // Removal follows a complete write, so sessions already placed in this packet leave
            // the map and the caller's loop moves on to the rest.
            it.remove();
            sessionCount++;
            // Checked after appending, so a single session larger than the limit still goes out,
            // alone in its packet.
            if (sbaos.getCount() > MAX_BACKUP_BODY_SIZE) {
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
     * @return true if succeeded.
     */
    private boolean serializeSession(JeusDistributableWebSession session, SessionByteArrayOutputStream sbaos) {
        // Expiry is checked before any bytes are written; an expired session yields false with no
        // attempts.
        if (session.isExpired()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39004_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39004_LEVEL, JeusMessage_Session_Distributed._39004, session.getId());
            }
            return false;
        }
        if (sbaos == null) {
            sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
            sbaos.reset();
        }
        boolean rvalue = false;
        int criticalCnt = 0;
        // Each attempt starts from an empty stream, so a repeated attempt is not preceded by an
        // earlier attempt's bytes. After WRITE_LOCK_CRITICAL_COUNT false results the session is
        // logged as unresolved with the server name and its concurrent access count.
        while (criticalCnt < WRITE_LOCK_CRITICAL_COUNT) {
            sbaos.reset();
            try {
                if (!serialize(session, sbaos)) {
                    criticalCnt++;
                    continue;
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39004_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39004_LEVEL, JeusMessage_Session_Distributed._39004, session.getId(), ise);
                }
                // Exceptions end the attempts at once; only a false result from serialize leads to
                // another attempt.
                return false;
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39002_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39002_LEVEL, JeusMessage_Session_Distributed._39002, session.getId(), e);
                }
                return false;
            }
            rvalue = true;
            break;
        }

        if (!rvalue) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._39307_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._39307_LEVEL, JeusMessage_Session_Distributed._39307, new Object[] {localId.getServerName(), session.getId(), session.getConcurrentAccessCount()});
            }
            return false;
        }
        return true;
    }

    /**
     * called by serializeSession and serializeSessions
     */
    private static boolean serialize(JeusDistributableWebSession session, SessionByteArrayOutputStream sbaos) throws Exception {
        // A new ByteArraySessionImpl is built only when getByteSession returns null: id and times
        // are copied from the session, and writeContent output is copied from the session stream
        // into an exact-length array. An existing byte form is written as it stands.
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
                // Copies end - start bytes from start; e.g. start 0 after the reset and end 1200
                // give a 1200-byte array.
                System.arraycopy(sbaosTmp.getByteArray(), start, byteData, 0, end - start); //unavoidable copying
                byteSession.setBytesData(byteData);
            } catch (Exception e) {
                // On failure bytesData is set to null before rethrowing, so the new object holds
                // no partial content.
                byteSession.setBytesData(null);
                throw e;
            } finally {
                // The session stream is cleared in every case so its next user starts empty.
                sbaosTmp.clear();
            }
        }

        // start and end bracket this record inside the packet stream and feed only the debug log.
        int start = sbaos.getCount();
        byteSession.writeSession(sbaos);
        int end = sbaos.getCount();

        // Expiry is read again after writing for the log only; the record stays in the stream even
        // if the session expired meanwhile.
        boolean valid = !session.isExpired();
        if (logger.isLoggable(JeusMessage_Session_Distributed._39003_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._39003_LEVEL, JeusMessage_Session_Distributed._39003,
                    new Object[]{session.getInternalId(), String.valueOf(valid), String.valueOf(start), String.valueOf(end), String.valueOf(end - start)});
        }
        return true;
    }
}
