/*
 * Tracks which session each user holds per application scope, so that a second login by the same
 * user can be resolved by a pluggable duplicate-login strategy. Local logins and logouts go
 * through login/logout, which update the per-scope map and then queue a LoginInformation for
 * backup. Remote changes come back through updateLoginInfo, either already decoded or as a byte
 * buffer. Queued records collect in the current LoginBackupList until the backup thread takes it
 * from backupSessionQueue; further records then go into a fresh list placed on the queue. start
 * must run before any login or logout, because the backup work, the first backup list and the
 * remote engine are created in doStart.
 */
package jeus.servlet.sessionmanager.service.loginmanager;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.DuplicateLoginHandleStrategy;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.strategy.AllowDuplicateLoginStrategy;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.strategy.InvalidateBeforeLoginStrategy;
import jeus.servlet.sessionmanager.service.loginmanager.duplicateloginhandler.strategy.InvalidateLaterLoginStrategy;
import jeus.servlet.sessionmanager.util.lifecycle.LifeCycleSupport;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_LoginManager;

/**
 * A lifecycle-managed login registry for one cluster, with its own backup thread and remote
 * engine.
 */
public class JeusLoginManager extends LifeCycleSupport {
    /**
     * Strategy codes are compared with == in initStrategy; code 3 has no handler of its own and
     * falls to the default branch there.
     */
    public static int STRATEGY_INVALIDATE_BEFORE_LOGIN = 0;
    public static int STRATEGY_PREVENT_LATER_LOGIN = 1;
    public static int STRATEGY_ALLOW_DUPLICATE_LOGIN = 2;
    public static int STRATEGY_LIMIT_LOGIN_STRATEGY = 3;

    // all of above strategy is static. So you can use '=='
    public int strategy;

    /**
     * BACKUP_UNIT is read by LoginBackupList.add; BACKUP_MAX_QUEUE bounds how many backup lists
     * can wait for the sender before put blocks.
     */
    public static int BACKUP_UNIT = 30;
    public static int BACKUP_MAX_QUEUE = 5;

    private JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    private String serverName;
    private DistributedSessionManagerConfig descriptor;

    // <appScope String, <userID, sJID> >
    private Hashtable<Object, ConcurrentHashMap> clusterLoginInfo;
    private DuplicateLoginHandleStrategy loginHandler;
    private LoginManagerRemoteEngine remoteEngine;

    private LoginBackupList backupList;
    /**
     * Bounded hand-off between login threads, which produce LoginBackupList batches, and the
     * single backup thread, which consumes them.
     */
    private final BlockingQueue<LoginBackupList> backupSessionQueue;
    private LoginManagerBackupWork distributedBackupWork;
    private Thread backupThread;

    /**
     * Guards only the creation of per-scope maps in getLoginInfoPerApp; reads and writes of
     * entries go through the ConcurrentHashMap itself.
     */
    private Object creationLock;

    public JeusLoginManager(String serverName, DistributedSessionManagerConfig descriptor, int strategy) {
        this.strategy = STRATEGY_INVALIDATE_BEFORE_LOGIN; // default
        this.serverName = serverName;
        this.descriptor = descriptor;
        this.strategy = strategy;
        creationLock = new Object();
        // Capacity 5 at the default BACKUP_MAX_QUEUE; once five lists are waiting, addBackupList
        // blocks the caller until the sender takes one.
        backupSessionQueue = new LinkedBlockingQueue<>(BACKUP_MAX_QUEUE);
        clusterLoginInfo = new Hashtable<Object, ConcurrentHashMap>();
    }

    public JeusLoginManager(String serverName, DistributedSessionManagerConfig descriptor) {
        this(serverName, descriptor, STRATEGY_INVALIDATE_BEFORE_LOGIN);
    }

    /**
     * Order matters: the handler must exist before any login, and the backup work needs the remote
     * engine. The first backup list is offered to the queue so that the sender thread has
     * something to take.
     */
    protected void doStart(Object[] param) throws Throwable {
        initStrategy();
        // The engine is built only once, so a restart reuses the existing engine rather than
        // creating a second one.
        if (remoteEngine == null) {
            remoteEngine = new LoginManagerRemoteEngine(serverName, descriptor);
            remoteEngine.start();
            remoteEngine.registerLoginManager(this);
        }
        distributedBackupWork = new LoginManagerBackupWork(backupSessionQueue, remoteEngine, descriptor);
        backupList = new LoginBackupList();
        backupSessionQueue.offer(backupList);
        startUpBackupThread();
    }

    /**
     * Interrupting the backup thread makes its blocking take throw InterruptedException, which
     * ends its loop; lists still in the queue are dropped by clear, not sent.
     */
    protected void doStop(Object[] param) throws Throwable {
        if (remoteEngine != null) {
            remoteEngine.stop();
        }
        backupSessionQueue.clear();
        backupThread.interrupt();
        backupList = null;
        distributedBackupWork = null;
    }

    /**
     * Maps the strategy code to a handler; STRATEGY_LIMIT_LOGIN_STRATEGY and any unknown code get
     * InvalidateBeforeLoginStrategy.
     */
    public void initStrategy() {
        if (strategy == STRATEGY_INVALIDATE_BEFORE_LOGIN) {
            loginHandler = new InvalidateBeforeLoginStrategy();
        } else if (strategy == STRATEGY_ALLOW_DUPLICATE_LOGIN) {
            loginHandler = new AllowDuplicateLoginStrategy();
        } else if (strategy == STRATEGY_PREVENT_LATER_LOGIN) {
            loginHandler = new InvalidateLaterLoginStrategy();
        } else {
            loginHandler = new InvalidateBeforeLoginStrategy();
        }
    }

    /**
     * Returns null when the user has no login in that scope; the scope's map is created if it does
     * not exist yet.
     */
    public String getSessionId(String applicationScope, String userId) {
        ConcurrentHashMap loginInfo = getLoginInfoPerApp(applicationScope);
        return (String) loginInfo.get(userId);
    }

    /**
     * Removes the entry only when the given session is the one registered, and returns false if a
     * different session owns the user. A user with no entry counts as a successful logout.
     */
    public boolean logout(String applicationScope, String userId, String sessionId) {
        ConcurrentHashMap loginInfo = getLoginInfoPerApp(applicationScope);
        Object registeredSessionId = loginInfo.get(userId);
        if (registeredSessionId != null) {
            if (!registeredSessionId.equals(sessionId)) {
                return false;
            } else {
                loginInfo.remove(userId);
                if (logger.isLoggable(JeusMessage_LoginManager._45002_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45002_LEVEL, JeusMessage_LoginManager._45002,
                            new String[] { applicationScope, userId, sessionId });
                }
            }
        }
        return true;
    }

    //------------only for DEBUGGING..........................
    protected void printLoginStatus(String process, boolean before) {
        if (before) {
            System.err.println("-" + process + " INFO---BEFORE--");
        } else {
            System.err.println("-" + process + " INFO---AFTER--");
        }
        System.err.println("	-LOGIN INFO--------------------------------------------------------");
        for (Map.Entry loginInfoSet : ((Hashtable<Object, ConcurrentHashMap>) clusterLoginInfo.clone()).entrySet()) {
            String appKey = (String) loginInfoSet.getKey();
            ConcurrentHashMap info = (ConcurrentHashMap) loginInfoSet.getValue();
            System.err.println("		" + appKey + "  ------------------------------------------");
            if (info.isEmpty()) {
                System.err.println("		" + "[]");
            } else {
                for (Map.Entry logins : (Set<Map.Entry>) info.entrySet()) {
                    String userId = (String) logins.getKey();
                    String sessionId = (String) logins.getValue();
                    System.err.println("		" + "[" + userId + "=" + sessionId.substring(0, 20) + "]");
                }
            }
        }
        System.err.println("----------------------------------------------------------END");
    }

    /**
     * Double-checked creation: the unlocked read serves the common case, and the re-read under
     * creationLock stops two threads from each putting a map for the same scope, which would lose
     * one thread's logins.
     */
    private ConcurrentHashMap getLoginInfoPerApp(Object loginInfoKey) {
        ConcurrentHashMap loginInfo = clusterLoginInfo.get(loginInfoKey);
        if (loginInfo == null) {
            // re-check under the lock so only one map is created per scope
            synchronized (creationLock) {
                loginInfo = clusterLoginInfo.get(loginInfoKey);
                if (loginInfo == null) {
                    loginInfo = new ConcurrentHashMap();
                    clusterLoginInfo.put(loginInfoKey, loginInfo);
                }
            }
        }

        return loginInfo;
    }

    /**
     * Takes a snapshot of every scope and user pair and queues it as one batch for the backup
     * server.
     */
    public synchronized void backupAllLoginInformation() throws Exception {
        Vector loginVector = new Vector();
        // Cloning the Hashtable gives a stable set of scopes to iterate, while new scopes can
        // still be added concurrently.
        for (Map.Entry loginInfoSet : ((Hashtable<Object, ConcurrentHashMap>) clusterLoginInfo.clone()).entrySet()) {
            String scope = (String) loginInfoSet.getKey();
            ConcurrentHashMap<String, String> info = (ConcurrentHashMap) loginInfoSet.getValue();
            for (Map.Entry<String, String> entry : info.entrySet()) {
                String userId = entry.getKey();
                String sessionId = entry.getValue();

                loginVector.add(new LoginInformation(scope, userId, sessionId));
            }
        }

        addBackupList(loginVector);
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Returns the session id that lost the login, or null. For example, if user "u" is unknown it
     * is stored with s1 and null is returned. If "u" already holds s1 and logs in again with s1,
     * nothing changes. If "u" holds s1 and logs in with s2, the strategy decides, and its return
     * value becomes the result.
     */
    public String login(String scope, String userId, String sessionId) {
        ConcurrentHashMap loginInfoPerApp = getLoginInfoPerApp(scope);
        String beforeLoginSession = (String) loginInfoPerApp.get(userId);
        String removedSessionId = null;
        if (beforeLoginSession == null) {
            loginInfoPerApp.put(userId, sessionId);
            if (logger.isLoggable(JeusMessage_LoginManager._45001_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45001_LEVEL, JeusMessage_LoginManager._45001,
                        new String[] { scope, userId, sessionId });
            }
        } else {
            if (!beforeLoginSession.equals(sessionId)) {
                removedSessionId = loginHandler.handleDuplicateLogin(scope, loginInfoPerApp, userId, beforeLoginSession,
                        sessionId);
            }
        }

        return removedSessionId;
    }

    /**
     * Applies login changes received from another server; it is synchronized so that a batch is
     * applied as a unit against local logins made through login(LoginInformation).
     */
    public synchronized void updateLoginInfo(Vector<LoginInformation> infos) {
        for (LoginInformation information : infos) {
            String applicationScope = information.getScope();
            String userId = information.getUserId();
            String sessionId = information.getSessionId();
            ConcurrentHashMap loginInfoPerApp = getLoginInfoPerApp(applicationScope);

            // A remote removal only takes effect when it names the session currently stored, so a
            // stale logout cannot drop a newer login.
            if (information.isRemove()) {
                String beforeLoginSession = (String) loginInfoPerApp.get(userId);
                if (beforeLoginSession != null) {
                    if (beforeLoginSession.equals(sessionId)) {
                        loginInfoPerApp.remove(userId);
                    }
                }
            } else {
                String beforeLoginSession = (String) loginInfoPerApp.get(userId);
                if (beforeLoginSession != null) {
                    if (!beforeLoginSession.equals(sessionId)) {
                        // Conflicts from remote data use updateDuplicateLogin rather than
                        // handleDuplicateLogin; whatever session that drops is not announced from
                        // here.
                        loginHandler.updateDuplicateLogin(applicationScope, loginInfoPerApp, userId, beforeLoginSession,
                                sessionId);
                    }
                } else
                    loginInfoPerApp.put(userId, sessionId);
            }
        }
    }

    /**
     * Queues the logout for backup only when it matched the registered session. The result is true
     * whatever the local outcome, and any backup failure is caught here.
     */
    public synchronized boolean logout(LoginInformation information) {
        boolean success = logout(information.getScope(), information.getUserId(), information.getSessionId());
        try {
            if (success) {
                backupToBackupServer(information, false);
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns false when the strategy rejected this login, which it signals by returning the new
     * session id itself. When the strategy dropped an older session, that session's removal is
     * announced to the cluster. The record is queued for backup in every case.
     */
    public synchronized boolean login(LoginInformation information) {
        String removing = login(information.getScope(), information.getUserId(), information.getSessionId());

        boolean success;
        if (removing == null) {
            success = true;
        } else if (removing.equals(information.getSessionId())) {
            success = false;
        } else {
            remoteEngine.announceRemoveSession(information.getScope(), removing);
            success = true;
        }

        try {
            backupToBackupServer(information, false);

        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Sends nothing while the backup server is not alive and only logs the backup server's name,
     * or "no backup" when none is set. sync selects an immediate send on the caller's thread over
     * queuing for the backup thread.
     */
    private void backupToBackupServer(LoginInformation information, boolean sync) throws Exception {
        if (distributedBackupWork.needToBackup()) {
            if (sync) {
                distributedBackupWork.sendNow(information);
            } else {
                addBackupList(information);
            }
        } else {
            String backupServerName = remoteEngine.getBackupServerName();
            if (backupServerName == null || backupServerName.isEmpty()) {
                backupServerName = "no backup";
            }
            if (logger.isLoggable(JeusMessage_LoginManager._45205_LEVEL)) {
                logger.log(JeusMessage_LoginManager._45205_LEVEL, JeusMessage_LoginManager._45205, backupServerName);
            }
        }
    }

    /**
     * A refused add means the backup thread has already taken the current list. A new list then
     * gets the data and is put on the queue, which blocks while the queue is full.
     */
    private void addBackupList(Vector list) throws Exception {
        if (!backupList.add(list)) {
            backupList = new LoginBackupList();
            backupList.add(list);
            backupSessionQueue.put(backupList);
        }
    }

    private void addBackupList(LoginInformation information) throws Exception {
        if (!backupList.add(information)) {
            backupList = new LoginBackupList();
            backupList.add(information);
            backupSessionQueue.put(backupList);
        }
    }

    /**
     * Starts one sender thread for distributedBackupWork; it stays alive until doStop interrupts
     * it.
     */
    public void startUpBackupThread() {
        backupThread = new Thread(distributedBackupWork);
        backupThread.setName("login-manager-backup-thread");
        backupThread.start();
    }

    /**
     * Decodes infoCount records one after another, each read starting where the previous one
     * ended, using the length it reports. If any record fails to parse, the method returns and
     * none of the batch is applied.
     */
    public void updateLoginInfo(int infoCount, byte[] inputBytes, String serverName) {
        Vector<LoginInformation> informationVector = new Vector<>();

        int offset = 0;
        int inputBytesTotalLen = inputBytes.length;
        for (int i = 0; i < infoCount; i++) {
            LoginInformation information;
            int length;
            try {
                information = new LoginInformation();
                length = information.readLoginInformation(inputBytes, offset, inputBytesTotalLen - offset);
            } catch (Exception e) {
                return;
            }
            informationVector.add(information);
            offset += length;
        }

        updateLoginInfo(informationVector);
    }

    /**
     * When the announcing server is this manager's configured backup, the engine reconnects to it.
     */
    public void checkBackupConnection(String serverName) {
        if (serverName.equals(remoteEngine.getBackupServerName())) {
            // backup.connect
            remoteEngine.connectToBackup();
        }
    }
}
