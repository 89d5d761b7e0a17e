/*
 * Passivates distributed web sessions into a local file store and manages the sessions held there.
 * The one shared state is the FileDB opened in the constructor; if it fails to open it stays null,
 * and every instance method then does nothing or returns null, an empty collection or zero.
 * storeSessions hands a map to serializeNstoreSessions, which writes each session into one byte
 * buffer, records its offset and length in a FileDBEntry, and flushes batches of entries to the
 * store. scavenge and removeTimeExceededSession read expired keys from the store and pass each one
 * back to the session manager for invalidation.
 */
package jeus.servlet.sessionmanager.impl.distributed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpSession;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.servlet.sessionmanager.session.JeusAbstractWebSession;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;
import jeus.util.properties.JeusSessionManagerProperties;

public class WebSessionPassivationManager implements SessionNetworkConstants {

    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Buffer size limit, 1 MiB, for one batch in serializeNstoreSessions; a batch is flushed once
     * the buffer holds more than this.
     */
    public static final int MAX_PASSIVATION_BODY_SIZE = 1024 * 1024;
    public static final long WRITE_LOCK_TIMEOUT = 500L;
    public static final int WRITE_LOCK_CRITICAL_COUNT = 10;

    private AtomicBoolean running = new AtomicBoolean();

    private DistributedSessionManagerConfig managerConfig;
    /**
     * Null when FileDB construction threw, which is why each instance method checks it first.
     */
    private FileDB localStorage;

    /**
     * Opening the store inside initStorage means a failure is logged instead of thrown, so the
     * manager is still built without storage.
     */
    public WebSessionPassivationManager(DistributedSessionManagerConfig managerConfig) {
        this.running.set(false);
        this.managerConfig = managerConfig;
        initStorage();
    }

    /**
     * The store is named after the session manager; the log message joins the configured file path
     * and that name.
     */
    private void initStorage() {
        String ename = this.managerConfig.getSessionManagerName();

        try {
            this.localStorage = new FileDB(ename, this.managerConfig);
        } catch (IOException sse) {
            if (logger.isLoggable(JeusMessage_Session_Distributed._37000_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37000_LEVEL, JeusMessage_Session_Distributed._37000, this.managerConfig.getFilePath() + ename, sse);
            }
        }
    }

    public void recover() {
        if (this.localStorage != null) {
            this.localStorage.clear();
        }
    }

    /**
     * Every key the store reports as expired goes to manager.invalidatePassivatedSession.
     */
    public void scavenge(JeusDistributedWebSessionManager manager) {
        if (this.localStorage == null) {
            return;
        }
        List list = this.localStorage.getExpiredSessions();
        Iterator it = list.iterator();
        String key;
        while(it.hasNext()) {
            key = (String)it.next();
            manager.invalidatePassivatedSession(key);
        }
    }

    public void destroy() {
        if (this.localStorage != null) {
            this.localStorage.destroy();
        }
    }

    /**
     * The migrate flag is passed unchanged to FileDB.load. An IOException is logged and yields
     * null, the same result as having no store, so callers cannot tell a read error from an absent
     * store.
     */
    public ByteArraySessionImpl getLocalStorageSession(String id, boolean migrate) {
        ByteArraySessionImpl fileDBSession = null;
        if (this.localStorage != null) {
            try {
                fileDBSession = this.localStorage.load(id, migrate);
            } catch (IOException ioe) {
                fileDBSession = null;
                if (logger.isLoggable(JeusMessage_Session_Distributed._37001_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37001_LEVEL, JeusMessage_Session_Distributed._37001, ioe);
                }
            }
        }
        return fileDBSession;
    }

    /**
     * A fresh empty set is returned without storage, so callers can iterate the result without a
     * null check.
     */
    public Set getLocalStorageSessionKeys() {
        if (this.localStorage != null) {
            return this.localStorage.getSessionKeys();
        } else {
            return new HashSet();
        }
    }


    /**
     * A purge failure is logged with the server name and the id and is not rethrown.
     */
    public void removeSession(String internalId) {
        if (this.localStorage != null) {
            try {
                this.localStorage.purge(internalId);
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._39001_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._39001_LEVEL, JeusMessage_Session_Distributed._39001, new String[] { this.managerConfig.getServerName(), internalId }, e);
                }
            }
        }
    }

    /**
     * serializeNstoreSessions removes from the map each session it stores or drops. Any entry
     * still present afterwards is logged with its concurrent access count and returned. An emptied
     * map returns null.
     */
    public Map<String, JeusDistributableWebSession> storeSessions(HashMap<String, JeusDistributableWebSession> passivations) {
        if (passivations != null && this.localStorage != null) {
            serializeNstoreSessions(passivations, null, this.localStorage);
            if(passivations.isEmpty()) return null;

            if (logger.isLoggable(JeusMessage_Session_Distributed._39305_LEVEL)) {
                Iterator iterator = passivations.values().iterator();
                while(iterator.hasNext()) {
                    JeusAbstractWebSession notResolvedSession = (JeusDistributableWebSession)iterator.next();
                    logger.log(JeusMessage_Session_Distributed._39305_LEVEL, JeusMessage_Session_Distributed._39305, new Object[]{this.managerConfig.getServerName(), notResolvedSession.getId(), notResolvedSession.getConcurrentAccessCount()});
                }
            }
            return passivations;
        }
        return null;
    }

    /**
     * Each session is written into sbaos, and its FileDBEntry records the start offset in that
     * buffer. If sbaos is null, the thread-local backup stream is used after a reset. If storage
     * is null, sessions are still serialized and removed from the map, but no entries are kept or
     * stored. The map is changed through its iterator.
     */
    public static void serializeNstoreSessions(HashMap sessions, SessionByteArrayOutputStream sbaos, FileDB storage) {
        int sessionCount = 0;
        List<FileDBEntry> fdbEntries = null;

        if (storage != null) {
            fdbEntries = new CopyOnWriteArrayList<FileDBEntry>();
        }
        if (sbaos == null) {
            sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
            sbaos.reset();
        }

        Iterator it = sessions.values().iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            if (!(obj instanceof JeusDistributableWebSession)) {
                continue;
            }

            JeusDistributableWebSession session = (JeusDistributableWebSession)obj;
            // Expired sessions are dropped from the map without being written.
            if (session.isExpired()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37125_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37125_LEVEL, JeusMessage_Session_Distributed._37125, session.getId());
                }

                it.remove();
                continue;
            }

            // mark is the buffer length before this session, so a failed write can be cut back to
            // it.
            int mark = sbaos.getCount();
            try {
                FileDBEntry fileEntry = serialize(session, sbaos);
                if (fileEntry == null) {
                    continue;
                }

                if (fdbEntries != null) {
                    fdbEntries.add(fileEntry);
                }
            } catch (IllegalStateException ise) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37125_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37125_LEVEL, JeusMessage_Session_Distributed._37125, session.getId(), ise);
                }

                it.remove();
                continue;
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._37126_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37126_LEVEL, JeusMessage_Session_Distributed._37126, session.getId(), e);
                }

                it.remove();
                sbaos.reset(mark);
                continue;
            }

            // Only sessions that were written successfully reach this point and count toward the
            // batch limit.
            it.remove();
            ++sessionCount;
            // flush the batch once the buffer size or the session count reaches its limit
            if (sbaos.getCount() > MAX_PASSIVATION_BODY_SIZE || sessionCount >= JeusSessionManagerProperties.DUMP_BACKUP_MAX_COUNT) {
                // The check runs after the session is appended, so a batch can pass the limit by
                // one session. Example: at 1,040,000 bytes, a 10,000-byte session brings the
                // buffer to 1,050,000, which is more than 1,048,576, and the batch is flushed.
                if (logger.isLoggable(JeusMessage_Session_Distributed._37124_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._37124_LEVEL, JeusMessage_Session_Distributed._37124, new Object[] { String.valueOf(MAX_PASSIVATION_BODY_SIZE), String.valueOf(sbaos.getCount()), String.valueOf(sessionCount) });
                }

                if (storage != null) {
                    try {
                        // Entry offsets are positions in this buffer, so the store gets the entry
                        // list together with the bytes up to getCount.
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

                // After a flush, the buffer and the count start again from zero, so the next
                // batch's offsets are counted from the start of a new buffer.
                sbaos.reset();
                sessionCount = 0;
            }
        }

        if (storage != null) {
            try {
                // Writes the last partial batch; this call also runs when nothing was added since
                // the last flush.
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

        // Leaves the buffer empty for its next user.
        sbaos.reset();
    }

    /**
     * A cached byte form of the session is reused when present. Otherwise one is built from the
     * session's id, times and content, and the content is serialized through the thread-local
     * SESSION_OUTPUT_STREAM. The byte session is then appended to sbaos, and the entry records
     * where it starts and how long it is.
     */
    private static FileDBEntry serialize(JeusDistributableWebSession session, SessionByteArrayOutputStream sbaos) throws Exception {
        ByteArraySessionImpl byteSession = session.getByteSession();
        if (byteSession == null) {
            byteSession = new ByteArraySessionImpl();
            byteSession.setSessionId(session.getInternalId());
            byteSession.initializeTimes(session.getCreationTime(), session.getLastAccessedTime(), session.getThisAccessedTime(), session.getMaxInactiveInterval());
            SessionByteArrayOutputStream sbaosTmp = (SessionByteArrayOutputStream) JeusSessionManagerConstants.SESSION_OUTPUT_STREAM.get();
            try {
                sbaosTmp.reset();
                int start = sbaosTmp.getCount();
                session.writeContent(sbaosTmp);
                int end = sbaosTmp.getCount();
                // Only the bytes this session wrote are copied. Example: after the reset start is
                // 0, and if writeContent adds 300 bytes then end is 300 and byteData has length
                // 300.
                byte[] byteData = new byte[end - start];
                System.arraycopy(sbaosTmp.getByteArray(), start, byteData, 0, end - start);
                byteSession.setBytesData(byteData);
            } catch (Exception e) {
                // On failure the byte data is cleared before rethrowing, and the finally block
                // still clears the scratch stream.
                byteSession.setBytesData(null);
                throw e;
            } finally {
                sbaosTmp.clear();
            }
        }

        int start = sbaos.getCount();
        FileDBEntry entry;
        byteSession.writeSession(sbaos);
        int end = sbaos.getCount();
        // Expiry is checked again after writing, because the session can expire while it is being
        // serialized.
        boolean valid = !session.isExpired();

        if (logger.isLoggable(JeusMessage_Session_Distributed._37127_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37127_LEVEL, JeusMessage_Session_Distributed._37127, new Object[] { session.getInternalId(), String.valueOf(valid), String.valueOf(end - start) });
        }
        // An expired session gets length -1 instead of its size. Example: start 4096 and end 4608
        // give length 512, or -1 if the session has expired.
        entry = new FileDBEntry(session.getInternalId(), start, valid ? end - start : -1L);

        entry.setTimeout(session.getMaxInactiveInterval());
        entry.setLastAccessedTime(session.getThisAccessedTime());
        entry.setCreationTime(session.getCreationTime());

        return entry;
    }

    public int getPassivatedSessionsCount() {
        if (this.localStorage == null) {
            return 0;
        }
        return this.localStorage.size();
    }

    public long getPassivatedSessionsFileSize() {
        if (this.localStorage == null) {
            return 0L;
        }
        return this.localStorage.fileSize();
    }

    /**
     * Sessions the store selects for timeMin are invalidated through the manager one by one. A log
     * line is written only if at least one was removed, and the number removed is returned.
     */
    public int removeTimeExceededSession(JeusDistributedWebSessionManager manager, int timeMin) {
        if (this.localStorage == null) {
            return 0;
        }
        List<String> list = this.localStorage.getExpiredSessions(timeMin);
        int count = 0;
        for (String sessionId : list) {
            manager.invalidatePassivatedSession(sessionId);
            count++;
        }
        if (count > 0 && logger.isLoggable(JeusMessage_Session_Distributed._37129_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._37129_LEVEL, JeusMessage_Session_Distributed._37129, new String[] { String.valueOf(timeMin), String.valueOf(count) });
        }
        return count;
    }

    /**
     * Returns the store's list for the requested count, or a new empty list when there is no
     * store.
     */
    public List<HttpSession> getMonitorableSessions(int count) {
        if (this.localStorage == null) {
            return new ArrayList<HttpSession>();
        }
        return this.localStorage.getMonitorableSessions(count);
    }
}
