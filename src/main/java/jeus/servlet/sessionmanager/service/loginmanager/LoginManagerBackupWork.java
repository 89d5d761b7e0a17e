/*
 * Runs on the backup thread and sends login records to the backup server. It takes LoginBackupList
 * batches from the shared queue and serializes them into packets of bounded size. It sends each
 * packet through the remote engine and stops a batch at the first failed send. sendNow and
 * needToBackup are called from the login manager's own threads for immediate sends and for
 * liveness checks.
 */
package jeus.servlet.sessionmanager.service.loginmanager;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.network.SessionNetworkConstants;
import jeus.servlet.sessionmanager.impl.distributed.network.packet.SessionPacket;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_LoginManager;
import jeus.util.properties.JeusNetProperties;

public class LoginManagerBackupWork implements Runnable {
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * A packet body stops growing once it has passed half the network's maximum message size,
     * which leaves headroom for the packet's other fields.
     */
    public static final long MAX_BACKUP_BODY_SIZE = JeusNetProperties.MESSAGE_MAX_SIZE / 2;
    public static final long WRITE_LOCK_TIMEOUT = 500;
    public static final int WRITE_LOCK_CRITICAL_COUNT = 10;

    private final BlockingQueue<LoginBackupList> backupSessionQueue;
    private LoginManagerRemoteEngine dynamicRemoteEngine;
    private DistributedSessionManagerConfig descriptor;

    public LoginManagerBackupWork(BlockingQueue<LoginBackupList> queue, LoginManagerRemoteEngine dynamicRemoteEngine,
            DistributedSessionManagerConfig descriptor) {
        backupSessionQueue = queue;
        this.dynamicRemoteEngine = dynamicRemoteEngine;
        this.descriptor = descriptor;
    }

    /**
     * Only an interrupt ends the loop. Any other Throwable is logged with the queue size and the
     * thread goes back to waiting on the queue.
     */
    public void run() {
        while (true) {
            try {
                while (true) {
                    LoginBackupList backupList = backupSessionQueue.take();

                    if (backupList == null) {
                        continue;
                    }

                    backupLoginInfoList(backupList);
                }
            } catch (InterruptedException ine) {
                if (logger.isLoggable(JeusMessage_LoginManager._45213_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45213_LEVEL, JeusMessage_LoginManager._45213,
                            Integer.valueOf(backupSessionQueue.size()));
                }
                break;
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_LoginManager._45213_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45213_LEVEL, JeusMessage_LoginManager._45213,
                            Integer.valueOf(backupSessionQueue.size()));
                }
            }
        }
    }

    public boolean needToBackup() {
        return dynamicRemoteEngine.isBackupAlive();
    }

    public void sendNow(LoginInformation session) {
        backupLoginInfo(session);
    }

    /**
     * Sends one batch in as many packets as needed. Each serializeLoginInfoList call removes the
     * entries it handled, so the loop ends once the vector is empty. It also ends at the first
     * failed send, after which the rest of the batch is discarded by clear.
     */
    private void backupLoginInfoList(LoginBackupList backupList) {
        Vector<LoginInformation> backupData = backupList.get();
        if (backupData == null || backupData.isEmpty()) {
            return;
        }

        int count = backupData.size();

        if (count > 0 && logger.isLoggable(JeusMessage_LoginManager._45206_LEVEL)) {
            if (logger.isLoggable(JeusMessage_LoginManager._45206_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45206_LEVEL, JeusMessage_LoginManager._45206,
                        new String[] { dynamicRemoteEngine.getBackupServerName(), String.valueOf(count) });
            }
        }

        boolean isSuccess = true;
        while (backupData.size() > 0) {
            // The shared stream is reset before each packet and cleared in finally, so that a
            // failed send does not leave bytes in it for the next packet.
            SessionByteArrayOutputStream backupOutputStream = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
            backupOutputStream.reset();

            try {
                int successCount = serializeLoginInfoList(backupData, backupOutputStream);
                SessionPacket sendPacket = SessionPacket.makeLoginInfoBackupPacket(descriptor.getClusterName(),
                        successCount, backupOutputStream);

                if (!dynamicRemoteEngine.backupLoginInformation(sendPacket)) {
                    isSuccess = false;
                    break;
                }
            } finally {
                backupOutputStream.clear();
            }
        }

        if (isSuccess && logger.isLoggable(JeusMessage_LoginManager._45207_LEVEL)) {
            logger.log(JeusMessage_LoginManager._45207_LEVEL, JeusMessage_LoginManager._45207,
                    new String[] { dynamicRemoteEngine.getBackupServerName(), String.valueOf(count) });
        }

        backupData.clear();
    }

    /**
     * Uses the record's stored serialized bytes when it has them, and otherwise encodes it now; it
     * returns whether the engine accepted the packet.
     */
    private boolean backupLoginInfo(LoginInformation information) {
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.LOGIN_INFO_BACKUP, descriptor.getClusterName());
        if (information.getSerializedInformation() != null) {
            sendPacket.setContents(information.getSerializedInformation());
        } else {
            sendPacket.setContents(information.writeInformation());
        }
        return dynamicRemoteEngine.backupLoginInformation(sendPacket);
    }

    /**
     * Writes records until the stream passes MAX_BACKUP_BODY_SIZE, and removes each handled record
     * from the vector. For example, with a 1000-byte limit and 300-byte records, the fourth write
     * brings the stream to 1200 bytes, so the loop stops with 4 counted and the rest left for the
     * next packet. A record that fails to write is dropped and not counted.
     */
    public static int serializeLoginInfoList(Vector<LoginInformation> infoVector, SessionByteArrayOutputStream sbaos) {
        int sessionCount = 0;
        if (sbaos == null) {
            sbaos = (SessionByteArrayOutputStream) JeusSessionManagerConstants.BACKUP_OUTPUT_STREAM.get();
            sbaos.reset();
        }

        for (Iterator it = infoVector.iterator(); it.hasNext();) {
        	LoginInformation information = (LoginInformation) it.next();
            // Remembers the stream position, so that a failed write can be rewound and leave no
            // partial bytes in the packet.
            int mark = sbaos.getCount();
            try {
                information.writeInformation(sbaos);
            } catch (IllegalStateException ise) {
                it.remove();
                continue;
            } catch (Exception e) {
                it.remove();
                sbaos.reset(mark);
                continue;
            }
            it.remove();
            sessionCount++;

            if (sbaos.getCount() > MAX_BACKUP_BODY_SIZE) {
                break;
            }
        }

        return sessionCount;
    }
}
