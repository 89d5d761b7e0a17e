/*
 * Tracks the state of other servers in a distributed session cluster from GMS notifications and
 * messages, and reports changes to a SessionGMSActiveEventListener. Join, shutdown and failure
 * notifications, and the short control messages received in processMessage, all become
 * changeStatus calls on the inner SessionJoinChecker, which keeps one status per member token.
 * Joining members go onto a check list, and a daemon thread polls them with R? messages until they
 * answer and become READY. Failed or stopped members get a delayed task that marks them STOP and
 * reports their removal, unless their status changed in the meantime.
 */
package jeus.servlet.sessionmanager.impl.distributed.network.gms;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.gms.JeusGMS;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.MembershipListener;
import jeus.gms.listener.MessageListener;
import jeus.gms.listener.MessageNotification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.net.impl.NodeInfo;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Session_Distributed;

public class SessionGMSService implements MembershipListener, MessageListener, SessionClusterStatus {
    /**
     * getComponentName always returns this fixed value, whatever componentName was passed to the
     * constructor.
     */
    public static final String SESSION_CLUSTER_KEY = "DistributedSessionCluster";

    protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

    /**
     * processMessage compares these control messages whole: R? asks a member to confirm readiness,
     * R! confirms it, JNR marks the sender JOIN and Down marks it DOWN. None of them contains the
     * separator, so they never take the three-field path.
     */
    public static final String MESSAGE_JoinNReady = "JNR";
    public static final String MESSAGE_IamReady = "R!";
    public static final String MESSAGE_AreYouReady = "R?";
    public static final String MESSAGE_SHUTDOWN = "Down";
    public static final int REMOVE_PREFIX_INT = 4097;
    public static final String GMS_REMOVE_MESSAGE = String.valueOf(REMOVE_PREFIX_INT);
    /**
     * A received message containing this separator is split into message, scope and parameter for
     * the listener and is not read as a control message.
     */
    public static final String GMS_MESSAGE_SEPARATOR = ",";

    /**
     * Static, so every instance in the JVM shares it. processMessage stores, by member token, the
     * source node of each non-separator message from another member and overwrites any earlier
     * entry.
     */
    public static ConcurrentHashMap<String, NodeInfo> NODE_INFO_MAP = new ConcurrentHashMap<String, NodeInfo>();

    protected JeusGMS jeusGMS;
    protected String componentName;
    protected String serverToken;
    protected SessionJoinChecker clusterStatusChecker;
    protected SessionGMSActiveEventListener activeEventListener;

    /**
     * Events from this member token are ignored. While it is null, nothing is excluded, because
     * equals(null) is false.
     */
    private String excludeServerName;

    /**
     * Daemon thread that runs clusterStatusChecker. addCheckList replaces it when it is null or
     * has ended, or when the checker's running flag is cleared.
     */
    Thread joinCheckerThread;

    /**
     * gms must not be null, because its member token is read here. Both delays are scheduled in
     * seconds by the checker's removal tasks.
     */
    public SessionGMSService(JeusGMS gms, String componentName, SessionGMSActiveEventListener listener, long failOverDelay, long restartDelay) {
        this.jeusGMS = gms;
        this.serverToken = jeusGMS.getMemberToken();
        this.componentName = componentName;
        clusterStatusChecker = new SessionJoinChecker(serverToken, failOverDelay, restartDelay);
        this.activeEventListener = listener;
    }

    public String getComponentName() {
        return SESSION_CLUSTER_KEY;
    }

    public boolean ignoreLoopback() {
        return false;
    }

    public void processJoin(JoinNotification notification) {
        // Events about this server itself or about the excluded member are dropped. As a result,
        // the own READY entry seeded by the checker is never changed by notifications.
        if (notification.getMemberToken().equals(serverToken) || notification.getMemberToken().equals(excludeServerName)) {
            return;
        }
        if (logger.isLoggable(JeusMessage_Session_Distributed._38101_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._38101_LEVEL, JeusMessage_Session_Distributed._38101,
                    notification.getMemberToken());
        }
        // A rejoined member goes through setReJoinStatus. It becomes REJOIN only if it was FAIL or
        // DOWN, and JOIN otherwise, and either way it is queued for polling.
        if (notification.isRejoined()) {
            this.clusterStatusChecker.changeStatus(notification.getMemberToken(), REJOIN);
        } else {
            this.clusterStatusChecker.changeStatus(notification.getMemberToken(), JOIN);
        }
    }

    public void processPlannedShutdown(PlannedShutdownNotification notification) {
        if (notification.getMemberToken().equals(serverToken) || notification.getMemberToken().equals(excludeServerName)) {
            return;
        }
        if (logger.isLoggable(JeusMessage_Session_Distributed._38103_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._38103_LEVEL, JeusMessage_Session_Distributed._38103,
                    notification.getMemberToken());
        }
        // A planned shutdown ends the same way as a received Down message, because STOP and DOWN
        // both lead to setStopStatus.
        this.clusterStatusChecker.changeStatus(notification.getMemberToken(), STOP);
    }

    public void processFailure(FailureNotification notification) {
        if (notification.getMemberToken().equals(serverToken) || notification.getMemberToken().equals(excludeServerName)) {
            return;
        }
        if (logger.isLoggable(JeusMessage_Session_Distributed._38105_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed._38105_LEVEL, JeusMessage_Session_Distributed._38105,
                    notification.getMemberToken());
        }
        // FAIL starts the failOverDelay countdown, after which the member is removed unless its
        // status has moved on from FAIL.
        this.clusterStatusChecker.changeStatus(notification.getMemberToken(), FAIL);
    }

    public void processMessage(MessageNotification notification) {
        // Only the excluded member is checked here. Separator messages from this server itself
        // still reach the listener below, and self-sent messages are filtered only before the
        // control messages.
        if (notification.getMemberToken().equals(excludeServerName)) {
            return;
        }
        String targetServer = notification.getMemberToken();
        // Decoded with the platform default charset, matching getBytes in sendMessage.
        String receiveMessage = new String(notification.getMessage());

        if (receiveMessage.contains(GMS_MESSAGE_SEPARATOR)) {
            String[] message = receiveMessage.split(GMS_MESSAGE_SEPARATOR);
            // Only exactly three fields are passed on: "a,b,c" gives message a, scope b, parameter
            // c. "a,b" and "a,b,c,d" are dropped, and so is "a,b," because split discards trailing
            // empty fields and leaves two.
            if (message.length == 3) {
                activeEventListener.handleMessageFromGMS(message[0], message[1], message[2]);
            }
            return;
        }

        if (targetServer.equals(serverToken)) {
            return;
        }
        NODE_INFO_MAP.put(targetServer, notification.getSourceNodeInfo());
        // Answering R? with R! lets the asking member's checker mark this server READY. The reply
        // and the READY state are given only if the asker is a current core member; otherwise it
        // is held at JOIN and queued for polling.
        if (receiveMessage.equals(MESSAGE_AreYouReady)) {
            if (jeusGMS.getCurrentCoreMembers().contains(notification.getMemberToken())) {
                sendMessage(notification.getMemberToken(), MESSAGE_IamReady);
                this.clusterStatusChecker.changeStatus(notification.getMemberToken(), READY);
            } else {
                this.clusterStatusChecker.changeStatus(notification.getMemberToken(), JOIN);
            }
        } else if (receiveMessage.equals(MESSAGE_IamReady)) {
            if (jeusGMS.getCurrentCoreMembers().contains(notification.getMemberToken())) {
                this.clusterStatusChecker.changeStatus(notification.getMemberToken(), READY);
            } else {
                this.clusterStatusChecker.changeStatus(notification.getMemberToken(), JOIN);
            }
        } else if (receiveMessage.equals(MESSAGE_JoinNReady)) {
            this.clusterStatusChecker.changeStatus(notification.getMemberToken(), JOIN);
        } else if (receiveMessage.equals(MESSAGE_SHUTDOWN)) {
            this.clusterStatusChecker.changeStatus(notification.getMemberToken(), DOWN);
        }
    }

    public void sendMessage(String message) {
        sendMessage(null, message);
    }

    /**
     * A null member means a broadcast under componentName. Any exception or error from GMS is
     * swallowed, so callers get no sign of failure; poll messages are simply sent again on the
     * next round while the member stays listed.
     */
    public void sendMessage(String member, String message) {
        if (jeusGMS == null)
            return;

        try {
            if(member == null) {
                jeusGMS.sendMessage(componentName, message.getBytes());
            } else {
                jeusGMS.sendMessage(componentName, member, message.getBytes());

            }
        } catch (Throwable ignored) {
        }
    }

    public void setExcludeName(String adminServerName) {
        this.excludeServerName = adminServerName;
    }


    private void printLog(String member, String message, Boolean isSend) {
        logger.log("###############################################");
        if(isSend) {
            logger.log("### "+this.serverToken+" ===> "+ member + " : " + message + "[" + jeusGMS+"]");
        } else {
            logger.log("### "+member+" ===> "+ this.serverToken + " : " + message + "[" + jeusGMS+ "]");
        }
        logger.log("###############################################");

    }

    /**
     * Non-static, so it uses the outer sendMessage, activeEventListener and joinCheckerThread.
     * Status writes go through the synchronized setStatus, while the check list and the running
     * flag are guarded by their own monitors.
     */
    public class SessionJoinChecker implements Runnable, SessionClusterStatus {
        Hashtable<String, Integer> clusterStatus;
        List<String> checkList;
        /**
         * Pause between polling rounds, in milliseconds. With retryCount 5, one thread polls for
         * at most about 25 seconds before it ends.
         */
        long waitInterval = 5000; // 5s
        int retryCount = 5;
        protected AtomicBoolean isRunning = new AtomicBoolean(false);
        protected long failOverDelay;
        protected long restartDelay;

        /**
         * Seeds the own token as READY so that it is never treated as an unknown member.
         */
        private SessionJoinChecker(String myServer, long failOverDelay, long restartDelay) {
            this.failOverDelay = failOverDelay;
            this.restartDelay = restartDelay;
            clusterStatus = new Hashtable<String, Integer>();
            checkList = new ArrayList<String>();
            clusterStatus.put(myServer, READY);
        }

        /**
         * Not synchronized itself. It reads the previous status, counting unknown members as NONE,
         * dispatches to the handler for the requested status and returns that previous value.
         * NONE, or any value outside the cases, changes nothing.
         */
        public int changeStatus(String server, Integer status) {
            Integer beforeStatus = clusterStatus.get(server);
            if (beforeStatus == null) {
                beforeStatus = NONE;
            }

            switch (status) {
                case JOIN:
                    setJoinStatus(server, beforeStatus);
                    break;
                case READY:
                    setReadyStatus(server, beforeStatus);
                    break;
                case FAIL:
                    setFailStatus(server, beforeStatus);
                    break;
                case REJOIN:
                    setReJoinStatus(server, beforeStatus);
                    break;
                case STOP:
                case DOWN:
                    setStopStatus(server, beforeStatus);
                    break;
                default:
                    break;
            }
            return beforeStatus;
        }

        /**
         * put returns the old value, so reading and replacing happen in one synchronized step. A
         * change is logged with names from STATUS, which requires statuses from 0 to 6.
         */
        public synchronized void setStatus(String server, Integer status) {
            Integer beforeStatus = clusterStatus.put(server, status);
            if (beforeStatus == null) {
                beforeStatus = NONE;
            }
            if (!status.equals(beforeStatus)) {
                if (logger.isLoggable(JeusMessage_Session_Distributed._38201_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed._38201_LEVEL, JeusMessage_Session_Distributed._38201, server,
                            STATUS[beforeStatus], STATUS[status]);
                }
            }
        }

        private void setReJoinStatus(String server, Integer beforeStatus) {
            if (beforeStatus == FAIL || beforeStatus == DOWN) {
                setStatus(server, REJOIN);
            } else {
                setStatus(server, JOIN);
            }
            addCheckList(server);
        }

        private void setJoinStatus(String server, Integer beforeStatus) {

            // Example: a READY member that sends JNR reaches setReJoinStatus with REJOIN as its
            // before value. REJOIN is neither FAIL nor DOWN, so the member ends as JOIN and is
            // queued again.
            if (beforeStatus == REJOIN || beforeStatus == READY) {
                setReJoinStatus(server, REJOIN);
            } else {
                // A member last seen as failed or down becomes REJOIN, so that its later READY is
                // reported as a reconnect.
                if (beforeStatus == FAIL || beforeStatus == DOWN) {
                    setStatus(server, REJOIN);
                } else {
                    setStatus(server, JOIN);
                }
                addCheckList(server);
            }

        }

        private void addCheckList(String server) {
            synchronized (checkList) {
                if (!checkList.contains(server)) {
                    checkList.add(server);
                }
            }

            // isRunning is also the lock that run uses when it decides to exit. An exiting thread
            // therefore clears its flag before a caller that has just added a member decides
            // whether to start a new thread.
            synchronized (isRunning) {
                if (clusterStatusChecker.needToCheckProcess()) {
                    // A new thread starts when none exists, when the last one has ended (including
                    // after its rounds ran out with members still listed), or when it has cleared
                    // isRunning on its way out.
                    if (joinCheckerThread == null || !joinCheckerThread.isAlive() || !isRunning.get()) {
                        joinCheckerThread = new Thread(clusterStatusChecker);
                        joinCheckerThread.setName("SessionManagerJoinChecker-Thread");
                        joinCheckerThread.setDaemon(true);
                        isRunning.compareAndSet(false, true);
                        joinCheckerThread.start();
                    }
                }
            }
        }

        private void removeJoinCheckList(String server) {
            synchronized (checkList) {
                if (checkList.contains(server)) {
                    checkList.remove(server);
                }
            }
        }

        //Set Node status to STOP that has FAIL or DOWN status when READY message is received.
        private void setReadyStatus(String server, Integer beforeStatus) {
            removeJoinCheckList(server);
            setStatus(server, READY);
            // A repeated READY only keeps the member off the check list. The sweep and the
            // listener call happen once per transition into READY.
            if (beforeStatus == READY) {
                return;
            }

            // The scheduled tasks act only while a member is still FAIL or DOWN. Moving those
            // members to STOP here therefore means they are never reported through
            // onSessionManagerRemoval.
            Enumeration serverList = clusterStatus.keys();
            if (serverList != null) {
                while (serverList.hasMoreElements()) {
                    String serverName = (String) serverList.nextElement();
                    if (clusterStatus.get(serverName) == FAIL || clusterStatus.get(serverName) == DOWN) {
                        setStatus(serverName, STOP);
                    }
                }
            }

            //notify the listener
            if (beforeStatus == FAIL || beforeStatus == REJOIN || beforeStatus == DOWN) {
                // A member returning from FAIL, REJOIN or DOWN is reported as a reconnect. A
                // member that was NONE, JOIN or STOP gets a plain ready notice.
                activeEventListener.onSessionManagerReconnect(server);
            } else {
                activeEventListener.onSessionManagerReady(server);
            }

        }

        private void setFailStatus(String server, Integer beforeStatus) {
            removeJoinCheckList(server);
            // A member that is already STOP stays STOP and gets no callback. Any other previous
            // status, FAIL included, reports it down again and schedules another task.
            if (beforeStatus == STOP) {
                return;
            }
            activeEventListener.onSessionManagerDown(server);
            setStatus(server, FAIL);

            if (logger.isLoggable(JeusMessage_Session_Distributed._37050_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37050_LEVEL, JeusMessage_Session_Distributed._37050, this.failOverDelay);
            }
            ScheduledExecutor executor = ScheduledExecutor.getInstance();
            // Example: with failOverDelay 30, this task runs 30 seconds later and removes the
            // member only if it is still FAIL. A JOIN, READY or REJOIN in the meantime makes it do
            // nothing.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    int status = clusterStatus.get(server);
                    if (status == FAIL) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed._37052_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed._37052_LEVEL, JeusMessage_Session_Distributed._37052);
                        }
                        setStatus(server, STOP);
                        activeEventListener.onSessionManagerRemoval(server);
                    }
                }

            }, failOverDelay, TimeUnit.SECONDS);
        }

        /**
         * Handles both STOP and DOWN requests. The member is recorded as DOWN, so a later READY
         * counts as a reconnect, and STOP is reached only through the delayed task or the READY
         * sweep.
         */
        private void setStopStatus(String server, Integer beforeStatus) {
            removeJoinCheckList(server);
            if (beforeStatus == STOP) {
                return;
            }
            activeEventListener.onSessionManagerDown(server);
            setStatus(server, DOWN);
            if (logger.isLoggable(JeusMessage_Session_Distributed._37051_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed._37051_LEVEL, JeusMessage_Session_Distributed._37051, this.restartDelay);
            }
            ScheduledExecutor executor = ScheduledExecutor.getInstance();
            // Same as the failure task, but it checks for DOWN and is timed by restartDelay.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    int status = clusterStatus.get(server);
                    if (status == DOWN) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed._37052_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed._37052_LEVEL, JeusMessage_Session_Distributed._37052);
                        }
                        setStatus(server, STOP);
                        activeEventListener.onSessionManagerRemoval(server);
                    }
                }

            }, restartDelay, TimeUnit.SECONDS);
        }

        /**
         * True while at least one member is still waiting for a READY answer. It locks the
         * checker's own monitor, not the checkList lock.
         */
        public synchronized boolean needToCheckProcess() {
            if (checkList.isEmpty()) {
                return false;
            }
            return true;
        }

        /**
         * Each of at most retryCount rounds sends R? to every listed member and then sleeps for
         * waitInterval. Members leave the list as their READY arrives through processMessage.
         */
        public void run() {
            try {
                boolean needRun;
                for (int reTryCount = retryCount; reTryCount > 0; reTryCount--) {
                    synchronized (isRunning) {
                        // Checking and clearing the flag under the isRunning lock pairs with
                        // addCheckList, which starts a new thread once the flag is false.
                        needRun = needToCheckProcess();
                        if (!needRun) {
                            isRunning.compareAndSet(true, false);
                            return;
                        }
                    }

                    if (needRun) {
                        // The list lock is held during the sends so that concurrent adds and
                        // removes cannot break the iteration. addCheckList and removeJoinCheckList
                        // wait until the round's messages are out.
                        synchronized (checkList) {
                            for (String targetServer : checkList) {
                                sendMessage(targetServer, MESSAGE_AreYouReady);
                            }
                        }

                        try {
                            // An interrupt only cuts the pause short, and the loop goes on with
                            // the next round.
                            Thread.sleep(waitInterval);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
