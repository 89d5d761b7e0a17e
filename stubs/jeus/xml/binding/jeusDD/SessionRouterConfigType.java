/* Stand-in for the JEUS domain descriptor binding: a distributed session cluster's settings (<session-router-config>); unset values read as their defaults. */
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "session-router-configType", propOrder = {"connectTimeout", "readTimeout", "backupLevel",
        "failoverDelay", "restartDelay", "fileDb", "reservedThreadNum", "jeusLoginManager"})
public class SessionRouterConfigType {
    public static final long DEFAULT_CONNECT_TIMEOUT = 5000;
    public static final long DEFAULT_READ_TIMEOUT = 20000;
    public static final BackupLevelType DEFAULT_BACKUP_LEVEL = BackupLevelType.ALL;
    public static final long DEFAULT_FAILOVER_DELAY = 30;
    public static final long DEFAULT_RESTART_DELAY = 60;
    public static final int DEFAULT_RESERVED_THREAD_NUM = 0;

    /** milliseconds to connect to another server */
    @XmlElement(name = "connect-timeout")
    private Long connectTimeout;
    /** milliseconds to wait for another server's reply */
    @XmlElement(name = "read-timeout")
    private Long readTimeout;
    @XmlElement(name = "backup-level")
    private BackupLevelType backupLevel;
    /** seconds a failed server's sessions wait before they are taken over */
    @XmlElement(name = "failover-delay")
    private Long failoverDelay;
    /** seconds a stopped server's sessions wait for its restart */
    @XmlElement(name = "restart-delay")
    private Long restartDelay;
    @XmlElement(name = "file-db")
    private FileDbType fileDb;
    /** threads reserved for session messages; 0: the system pool */
    @XmlElement(name = "reserved-thread-num")
    private Integer reservedThreadNum;
    @XmlElement(name = "jeus-login-manager")
    private JeusLoginManagerType jeusLoginManager;

    public long getConnectTimeout() {
        return connectTimeout == null ? DEFAULT_CONNECT_TIMEOUT : connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public boolean isSetConnectTimeout() {
        return connectTimeout != null;
    }

    public long getReadTimeout() {
        return readTimeout == null ? DEFAULT_READ_TIMEOUT : readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isSetReadTimeout() {
        return readTimeout != null;
    }

    public BackupLevelType getBackupLevel() {
        return backupLevel == null ? DEFAULT_BACKUP_LEVEL : backupLevel;
    }

    public void setBackupLevel(BackupLevelType backupLevel) {
        this.backupLevel = backupLevel;
    }

    public boolean isSetBackupLevel() {
        return backupLevel != null;
    }

    public long getFailoverDelay() {
        return failoverDelay == null ? DEFAULT_FAILOVER_DELAY : failoverDelay;
    }

    public void setFailoverDelay(long failoverDelay) {
        this.failoverDelay = failoverDelay;
    }

    public boolean isSetFailoverDelay() {
        return failoverDelay != null;
    }

    public long getRestartDelay() {
        return restartDelay == null ? DEFAULT_RESTART_DELAY : restartDelay;
    }

    public void setRestartDelay(long restartDelay) {
        this.restartDelay = restartDelay;
    }

    public boolean isSetRestartDelay() {
        return restartDelay != null;
    }

    /** the file DB, or null: no file DB configured */
    public FileDbType getFileDb() {
        return fileDb;
    }

    public void setFileDb(FileDbType fileDb) {
        this.fileDb = fileDb;
    }

    public boolean isSetFileDb() {
        return fileDb != null;
    }

    public int getReservedThreadNum() {
        return reservedThreadNum == null ? DEFAULT_RESERVED_THREAD_NUM : reservedThreadNum;
    }

    public void setReservedThreadNum(int reservedThreadNum) {
        this.reservedThreadNum = reservedThreadNum;
    }

    public boolean isSetReservedThreadNum() {
        return reservedThreadNum != null;
    }

    /** the login manager servers, or null: none configured */
    public JeusLoginManagerType getJeusLoginManager() {
        return jeusLoginManager;
    }

    public void setJeusLoginManager(JeusLoginManagerType jeusLoginManager) {
        this.jeusLoginManager = jeusLoginManager;
    }

    public boolean isSetJeusLoginManager() {
        return jeusLoginManager != null;
    }
}
