/*
 * Hands a map of local sessions over to one named remote server. run first checks that the target
 * is reachable, then drains the map in batches. Each batch is serialized into a byte stream and
 * sent as one session packet. serializeSessions removes each entry it writes or drops, so the
 * outer loop in processBackupLocalSessions ends once the map is empty. setDumpBackupList must be
 * called before run, and run counts down the shared latch in a finally block so a waiting thread
 * is released even on failure.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import static jeus.servlet.sessionmanager.JeusSessionManagerConstants.BACKUP_SESSION_OUTPUTSTREAM_LIMIT_SIZE;
import static jeus.servlet.sessionmanager.JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
import static jeus.servlet.sessionmanager.JeusSessionManagerConstants.SESSION_OUTPUT_STREAM;
import static jeus.util.message.JeusMessage_Session_Distributed.*;
import static jeus.util.properties.JeusNetProperties.MESSAGE_MAX_SIZE;
import static jeus.util.properties.JeusSessionManagerProperties.DUMP_BACKUP_MAX_COUNT;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jeus.servlet.sessionmanager.impl.distributed.network.SCAddress;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.impl.distributed.session.ByteArraySessionImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;

public class HandoverSessionWork implements Runnable {
  protected static final JeusLogger logger = DISTRIBUTED_SESSION_LOGGER;

  /**
   * Batch body limit, one quarter of the network message maximum; for example, a 4,000,000-byte
   * maximum gives 1,000,000 bytes. It is checked only after a session is written, so a batch can
   * exceed it by one session.
   */
  private static final long MAX_BACKUP_BODY_SIZE = MESSAGE_MAX_SIZE / 4L;

  /**
   * Map of sessions to hand over, set by setDumpBackupList and drained by
   * processBackupLocalSessions; run nulls it afterwards, so each instance serves a single run.
   */
  private DistributedBackupList spreadSessionList;
  private DynamicRemoteEngine dynamicRemoteEngine;
  private SCAddress localId;
  private String targetServerName;

  /**
   * Shared with the caller, which can wait on it; counted down once per run in the finally block.
   */
  private CountDownLatch countDownLatch;

  public HandoverSessionWork(DynamicRemoteEngine dynamicRemoteEngine, SCAddress localId, CountDownLatch countDownLatch) {
    this.dynamicRemoteEngine = dynamicRemoteEngine;
    this.localId = localId;
    this.countDownLatch = countDownLatch;
  }

  /**
   * Must be called before run, because checkServer and processBackupLocalSessions both read the
   * values set here.
   */
  public void setDumpBackupList(String targetServerName, DistributedBackupList list){
    this.targetServerName = targetServerName;
    spreadSessionList = list;
  }

  @Override
  public void run() {
    try {
      if(checkServer()) {
        processBackupLocalSessions(spreadSessionList);
      } else {
        // The target is unavailable, so nothing is sent and the map is left untouched; the log
        // reports how many sessions were skipped.
        if(logger.isLoggable(DISTRIBUTE_3806_LEVEL))
          logger.log(DISTRIBUTE_3806_LEVEL, DISTRIBUTE_3806,
                  new String[]{targetServerName, String.valueOf(spreadSessionList.get().size())});
      }
    } catch(Throwable t) {
      // Catching Throwable means even an Error is logged here instead of propagating out of run.
      if(logger.isLoggable(DISTRIBUTE_3807_LEVEL))
        logger.log(DISTRIBUTE_3807_LEVEL, DISTRIBUTE_3807, t);

    } finally {
      // Done in finally so a waiter is released whether the target was down, a send failed or an
      // exception was thrown.
      countDownLatch.countDown();

      spreadSessionList = null;
    }
  }

  private boolean checkServer() {
    // Asks the remote engine whether targetServerName is available for this session manager's
    // name; only a true result leads to any sending.
    return dynamicRemoteEngine.checkingServer(targetServerName, localId.getSmName(), 4);
  }

  private void processBackupLocalSessions(DistributedBackupList backupList) {
    // A missing or empty map means there is nothing to send and no progress is logged.
    Map backupData = backupList.get();
    if(backupData == null || backupData.isEmpty())
      return;

    int totalSize = backupData.size();
    int proceedSize = 0;
    if(totalSize > 0)
      if(logger.isLoggable(DISTRIBUTE_3805_LEVEL))
        logger.log(DISTRIBUTE_3805_LEVEL, DISTRIBUTE_3805, new Object[]{targetServerName, String.valueOf(totalSize)});

    boolean isSuccess = true;
    // Each pass builds one packet; serializeSessions removes the entries it handles, which shrinks
    // the map until the loop ends.
    while(backupData.size() > 0) {
      // A fresh stream per batch, starting at 65536 bytes and bounded by
      // BACKUP_SESSION_OUTPUTSTREAM_LIMIT_SIZE; it is cleared in the finally block after the send.
      SessionByteArrayOutputStream backupOutputStream = new SessionByteArrayOutputStream(65536, BACKUP_SESSION_OUTPUTSTREAM_LIMIT_SIZE);
      backupOutputStream.reset();

      try {
        int serializeSessionCount = serializeSessions(backupData, backupOutputStream);

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(localId.getSmName(), serializeSessionCount, backupOutputStream);
        sendPacket.setOpcode(264);
        // On a failed send the batch's sessions are already out of the map, so they are not
        // resent; the loop moves on to the next batch and the final success log is suppressed.
        if(!dynamicRemoteEngine.sendSessionPacket(targetServerName, sendPacket)) {
          if(logger.isLoggable(DISTRIBUTE_3820_LEVEL))
            logger.log(DISTRIBUTE_3820_LEVEL, DISTRIBUTE_3820, new String[]{targetServerName, String.valueOf(serializeSessionCount)});

          isSuccess = false;
          continue;
        }

        // proceedSize counts only sessions in batches that were sent, so it can end below
        // totalSize when sessions expired, failed or were not delivered.
        proceedSize += serializeSessionCount;
        if(logger.isLoggable(DISTRIBUTE_3813_LEVEL))
          logger.log(DISTRIBUTE_3813_LEVEL, DISTRIBUTE_3813, new Object[]{localId.getSmName(),
                  targetServerName, String.valueOf(serializeSessionCount), String.valueOf(proceedSize), String.valueOf(totalSize)});

      } finally {
        backupOutputStream.clear();
      }
    }
    if(isSuccess && logger.isLoggable(DISTRIBUTE_3814_LEVEL))
      logger.log(DISTRIBUTE_3814_LEVEL, DISTRIBUTE_3814, new Object[]{targetServerName, String.valueOf(proceedSize)});

    backupData.clear();
  }

  /**
   * backupList 에 있는 session 들을 최대 개수/크기까지 sbaos 에 serialize 하고 그 개수를 반환한다.
   */
  private static int serializeSessions(Map backupList, SessionByteArrayOutputStream sbaos) {
    // Counts only the sessions kept in this batch; expired, failing or unknown entries are removed
    // without being counted.
    int sessionCount = 0;

    if (sbaos == null) {
      sbaos = new SessionByteArrayOutputStream(65536, BACKUP_SESSION_OUTPUTSTREAM_LIMIT_SIZE);
      sbaos.reset();
    }

    Iterator it = backupList.values().iterator();
    while (it.hasNext()) {
      Object obj = it.next();
      JeusDistributableWebSession session = null;
      ByteArraySessionImpl backupSession = null;
      // Stream position before this session's bytes, used to roll back a partial write when
      // serialization throws.
      int mark = sbaos.getCount();

      if (obj instanceof JeusDistributableWebSession) {
        session = (JeusDistributableWebSession)obj;
        // An expired session is dropped from the map without writing any bytes.
        if(session.isExpired()) {
          it.remove();
          continue;
        }

        try {
          if(!serialize(session, sbaos)) {
            it.remove();
            continue;
          }

        } catch(IllegalStateException ise) {
          if(logger.isLoggable(_39004_LEVEL))
            logger.log(_39004_LEVEL, _39004, session.getId(), ise);

          //invalidate 된 세션은 빼고 나머지만 처리한다.
          it.remove();
          continue;

        } catch(Exception e) {
          if(logger.isLoggable(_39002_LEVEL))
            logger.log(_39002_LEVEL, _39002, session.getId(), e);

          //오류난 세션은 빼고 나머지만 처리한다.
          it.remove();
          // Drops any bytes this session wrote before failing, so the batch keeps only complete
          // sessions.
          sbaos.reset(mark);
          continue;
        }

      } else if (obj instanceof ByteArraySessionImpl) {
        backupSession = (ByteArraySessionImpl)obj;
        if(backupSession.isExpired()) {
          it.remove();
          continue;
        }

        try {
          if(!serialize(backupSession, sbaos)) {
            it.remove();
            continue;
          }

        } catch(IllegalStateException ise) {
          if(logger.isLoggable(_39004_LEVEL))
            logger.log(_39004_LEVEL, _39004, backupSession.getInternalId(), ise);

          //invalidate 된 세션은 빼고 나머지만 처리한다.
          it.remove();
          continue;

        } catch(Exception e) {
          if(logger.isLoggable(_39002_LEVEL))
            logger.log(_39002_LEVEL, _39002, backupSession.getInternalId(), e);

          //오류난 세션은 빼고 나머지만 처리한다.
          it.remove();
          sbaos.reset(mark);
          continue;
        }

      } else {
        //다른 타입의 세션일 수 없다. 있으면 무시한다.
        it.remove();
        continue;
      }

      // A written session is counted and removed. For example, with a 1,000-byte limit, 900 bytes
      // plus a 300-byte session gives 1,200, so that session stays in the batch and the loop
      // stops.
      if(sessionCount < DUMP_BACKUP_MAX_COUNT) {
        ++sessionCount;
        it.remove();
        if(sbaos.getCount() > MAX_BACKUP_BODY_SIZE) {
          if(logger.isLoggable(_37123_LEVEL))
            logger.log(_37123_LEVEL, _37123, new Object[]{String.valueOf(MAX_BACKUP_BODY_SIZE), String.valueOf(sbaos.getCount()), String.valueOf(sessionCount)});

          break;
        }

      } else {
        break;
      }

      // 전달할 수 있는 최대 크기가 되면 여기서 처리를 중지해야 한다.
      if(sessionCount < DUMP_BACKUP_MAX_COUNT) {
        if(sbaos.getCount() > MAX_BACKUP_BODY_SIZE) {
          if(logger.isLoggable(_37123_LEVEL))
            logger.log(_37123_LEVEL, _37123, new Object[]{String.valueOf(MAX_BACKUP_BODY_SIZE), String.valueOf(sbaos.getCount()), String.valueOf(sessionCount)});

          break;
        }
      } else {
        // Reached when the count hits DUMP_BACKUP_MAX_COUNT; for example, with a cap of 3 the
        // third session ends the batch here before a fourth is written.
        break;
      }
    }

    return sessionCount;
  }


  private static boolean serialize(JeusDistributableWebSession session, SessionByteArrayOutputStream sbaos) throws Exception {
    // A cached byte form of the session is reused as is; a new one is built from the session's id,
    // times and content only when none exists.
    ByteArraySessionImpl byteSession = session.getByteSession();
    if(byteSession == null) {
      byteSession = new ByteArraySessionImpl();
      byteSession.setSessionId(session.getInternalId());
      byteSession.initializeTimes(session.getCreationTime(), session.getLastAccessedTime(), session.getThisAccessedTime(), session.getMaxInactiveInterval());

      // Scratch stream from SESSION_OUTPUT_STREAM; it is reset before use and cleared in finally
      // so its content does not carry over to the next serialization.
      SessionByteArrayOutputStream sbaosTmp = (SessionByteArrayOutputStream) SESSION_OUTPUT_STREAM.get();
      try {
        sbaosTmp.reset();

        int start = sbaosTmp.getCount();
        session.writeContent(sbaosTmp);
        int end = sbaosTmp.getCount();

        // Copies only the bytes between start and end; for example, start 0 and end 512 give a
        // 512-byte array.
        byte[] byteData = new byte[end - start];
        System.arraycopy(sbaosTmp.getByteArray(), start, byteData, 0, end - start);

        byteSession.setBytesData(byteData);

      } catch(Exception serializeException) {
        // The half-built byte session gets no data, and the exception reaches serializeSessions,
        // which logs it and drops the session.
        byteSession.setBytesData(null);
        throw serializeException;

      } finally {
        sbaosTmp.clear();
      }
    }

    // Appends the session's byte form to the batch stream; both serialize overloads end with this
    // call.
    byteSession.writeSession(sbaos);
    return true;
  }

  /**
   * A byte session is already in byte form, so it is written straight into the batch stream.
   */
  private static boolean serialize(ByteArraySessionImpl byteSession, SessionByteArrayOutputStream sbaos) throws Exception {
    byteSession.writeSession(sbaos);
    return true;
  }
}
