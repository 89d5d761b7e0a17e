/*
 * Holds the settings of the distributed session manager and hands them out through the
 * DistributedSessionManagerConfig interface. Most timeout, backup and file-db values live in a
 * SessionRouterConfigType, which is either passed in or built by the static factories; the name,
 * cluster, timeout and thread fields live here. getJeusManagerConfig builds a defaulted config and
 * then overlays the values that are set in the session-router config of a cluster listing the
 * server. Host, port, domain, SSL and group-membership lookups go straight to JeusEnvironment or
 * JEUSGroupManagementService each time, so they reflect the running server.
 */
package jeus.servlet.sessionmanager.impl.distributed.config;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.gms.JeusGMS;
import jeus.server.JeusEnvironment;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.util.HostInfo;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Server1;
import jeus.util.message.JeusMessage_Session3;
import jeus.xml.binding.jeusDD.BackupLevelType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.FileDbType;
import jeus.xml.binding.jeusDD.JeusLoginManagerType;
import jeus.xml.binding.jeusDD.SessionClusterType;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

public class DistributedSessionManagerConfigImpl implements Serializable, DistributedSessionManagerConfig {

    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    // marks that no passivation timeout was given for the default file db
    private static final int UNDEFINED_DEFAULT_FILE_DB_PASSIVATION_TO = Integer.MIN_VALUE;

    /**
     * Backing store for the delegating accessors; it must be non-null before any of them runs. The
     * no-arg constructor leaves it null until fillDefaultDescriptor assigns one.
     */
    private SessionRouterConfigType sessionRouterConfigJAXB;
    /**
     * Zero means not yet resolved, and getBackupLevelInt then derives the value from the router
     * config's backup level.
     */
    private int backupLevelInt;
    private String sessionManagerName;
    private String serverId;
    private HostInfo serverHostInfo;
    private String networkScope;
    private boolean stopWithPassivation;
    private int reservedThreadNum;
    private String clusterName;

    /**
     * Starts at Integer.MAX_VALUE until setSessionTimeout stores a value; the value is read back
     * unchanged by getSessionTimeout.
     */
    public int maxInactiveInterval = Integer.MAX_VALUE;

    /**
     * Used by getJeusDefaultManagerConfig, which fills every field through fillDefaultDescriptor
     * right after construction.
     */
    public DistributedSessionManagerConfigImpl() {
        sessionRouterConfigJAXB = null;
        serverId = null;
        serverHostInfo = null;
        networkScope = null;
        stopWithPassivation = true;
        clusterName = null;
        reservedThreadNum = 0;
    }

    /**
     * Wraps the given router config as the live store, so setters here change that object. The
     * server name is left unset; createSessionDescriptor sets it after construction.
     */
    public DistributedSessionManagerConfigImpl(SessionRouterConfigType sessionRouterConfigJAXB) {
        this.sessionRouterConfigJAXB = sessionRouterConfigJAXB;
        setSessionManagerName("");
        initServerHostInfo();
        setNetworkScope(null);
        setStopWithPassivation(true);
    }

    /**
     * Takes the router settings from the session cluster's cluster-config and records the
     * cluster's name.
     */
    public DistributedSessionManagerConfigImpl(SessionClusterType sessionClusterType) {
        this(sessionClusterType.getClusterConfig());
        setClusterName(sessionClusterType.getName());
    }

    @Override
    public int getSessionTimeout() {
        return maxInactiveInterval;
    }

    @Override
    public void setSessionTimeout(int secondsInterval) {
        maxInactiveInterval = secondsInterval;
    }

    @Override
    public void setConnectTimeout(long value) {
        // Writes through to the shared JAXB object, so anyone else holding that object sees the
        // new timeout.
        sessionRouterConfigJAXB.setConnectTimeout(value);
    }

    @Override
    public long getConnectTimeout() {
        return sessionRouterConfigJAXB.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(long value) {
        sessionRouterConfigJAXB.setReadTimeout(value);
    }

    @Override
    public long getReadTimeout() {
        return sessionRouterConfigJAXB.getReadTimeout();
    }

    @Override
    public String getFilePath() {
        // Returns null when no file db is configured, matching useFile() being false.
        FileDbType fileDb = getFileDB();
        if (fileDb == null) {
            return null;
        }

        String path = fileDb.getPath();
        // Drops one trailing separator only: on a system whose separator is "/", "/data/session/"
        // becomes "/data/session", while "/data/session//" keeps one slash.
        if (path != null && path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    @Override
    public float getFilePackingRate() {
        FileDbType fileDb = getFileDB();
        if (fileDb != null) {
            return fileDb.getPackingRate();
        }

        // -1 signals that there is no file db; the min-hole and passivation-timeout getters use
        // the same value.
        return -1;
    }

    @Override
    public int getFileMinHole() {
        FileDbType fileDb = getFileDB();

        if (fileDb != null) {
            return fileDb.getMinHole();
        }

        return -1;
    }

    @Override
    public void setPassivationTimeout(long passivationTo) {
        // With no file db the call does nothing, and the timeout is not remembered anywhere else.
        FileDbType fileDb = getFileDB();

        if (fileDb != null) {
            fileDb.setPassivationTimeout(passivationTo);
        }
    }

    @Override
    public long getPassivationTimeout() {
        FileDbType fileDb = getFileDB();

        if (fileDb != null) {
            return fileDb.getPassivationTimeout();
        }

        return -1;
    }

    @Override
    public boolean useFile() {
        return getFileDB() != null;
    }

    @Override
    public void setBackupLevelInt(int backupLevelInt) {
        this.backupLevelInt = backupLevelInt;
    }

    @Override
    public int getBackupLevelInt() {
        // Resolves lazily: setBackupLevel maps the router's backup level to its int constant and
        // stores it here. A null level becomes SET and is written back to the router config, so
        // later calls return the cached value.
        if (backupLevelInt == 0) {
            setBackupLevel(sessionRouterConfigJAXB.getBackupLevel());
        }
        return backupLevelInt;
    }

    @Override
    public long getFailOverDelay() {
        return sessionRouterConfigJAXB.getFailoverDelay();
    }

    @Override
    public void setFailOverDelay(long timeout) {
        sessionRouterConfigJAXB.setFailoverDelay(timeout);
    }

    @Override
    public long getRestartDelay() {
        return sessionRouterConfigJAXB.getRestartDelay();
    }

    @Override
    public void setRestartDelay(long timeout) {
        sessionRouterConfigJAXB.setRestartDelay(timeout);
    }

    @Override
    public void setNetworkScope(String scope) {
        this.networkScope = scope;
    }

    @Override
    public boolean isStopWithPassivation() {
        return stopWithPassivation;
    }

    @Override
    public void setStopWithPassivation(boolean stopWithPassivation) {
        this.stopWithPassivation = stopWithPassivation;
    }

    @Override
    public String getNetworkScope() {
        return networkScope;
    }

    /*****************************************************************
     * factory methods for creating DistributedSessionManagerConfigImpl
     ****************************************************************/
    public static DistributedSessionManagerConfigImpl getJeusManagerConfig(String serverName) throws IOException, JAXBException {
        // Passes the sentinel so the default file db keeps its default passivation timeout.
        return getJeusManagerConfig(serverName, UNDEFINED_DEFAULT_FILE_DB_PASSIVATION_TO);
    }

    /**
     * Starts from a defaulted config and overlays only the fields marked as set in the
     * session-router config of the cluster holding serverName. Fields left unset there keep their
     * defaults, and the result is null if the default config could not be built.
     */
    public static DistributedSessionManagerConfigImpl getJeusManagerConfig(String serverName, long passivationTO) throws IOException, JAXBException {
        final DomainType domainType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDomainType();
        // Without a runtime domain descriptor no cluster can be searched, so this fails with a
        // JAXBException instead of returning defaults.
        if (domainType == null) {
            throw new JAXBException(JeusMessageBundles.getMessage(JeusMessage_Server1._823));
        }

        DistributedSessionManagerConfigImpl desc = getJeusDefaultManagerConfig(serverName, passivationTO);
        if (desc == null) {
            return null;
        }

        SessionRouterConfigType sessionRouterConfig = null;
        // Every cluster is checked without stopping, so if the server name appears in several
        // clusters, the last match supplies the router config.
        if (domainType.isSetClusters()) {
            for (ClusterType clusterType : domainType.getClusters().getCluster()) {
                if (clusterType.getServers().getServerName().contains(serverName)) {
                    sessionRouterConfig = clusterType.getSessionRouterConfig();
                }
            }
        }

        // A server in no cluster, or in one without a session-router config, gets the pure
        // defaults.
        if (sessionRouterConfig == null) {
            return desc;
        }

        if (sessionRouterConfig.isSetConnectTimeout()) {
            desc.setConnectTimeout(sessionRouterConfig.getConnectTimeout());
        }
        if (sessionRouterConfig.isSetReadTimeout()) {
            desc.setReadTimeout(sessionRouterConfig.getReadTimeout());
        }
        if (sessionRouterConfig.isSetBackupLevel()) {
            // Goes through setBackupLevel so the int level and the JAXB value are updated
            // together.
            desc.setBackupLevel(sessionRouterConfig.getBackupLevel());
        }
        if (sessionRouterConfig.isSetFailoverDelay()) {
            desc.setFailOverDelay(sessionRouterConfig.getFailoverDelay());
        }
        if (sessionRouterConfig.isSetRestartDelay()) {
            desc.setRestartDelay(sessionRouterConfig.getRestartDelay());
        }
        if (sessionRouterConfig.isSetFileDb()) {
            // Replaces the whole default file db object, so any passivation timeout given to the
            // factory is dropped in favor of the cluster's file db.
            desc.setDefaultFileDB(sessionRouterConfig.getFileDb());
        }
        if (sessionRouterConfig.isSetReservedThreadNum()) {
            desc.setReservedThreadNum(sessionRouterConfig.getReservedThreadNum());
        }
        // Both names are copied even if only one is present in the cluster config, so a missing
        // secondary becomes null here.
        if (sessionRouterConfig.isSetJeusLoginManager()) {
            desc.setPrimaryServerName(sessionRouterConfig.getJeusLoginManager().getPrimary());
            desc.setSecondaryServerName(sessionRouterConfig.getJeusLoginManager().getSecondary());
        }

        return desc;
    }

    /**
     * Uses the given router config directly instead of building defaults, and only adds the server
     * name.
     */
    public static DistributedSessionManagerConfigImpl createSessionDescriptor(String serverName, SessionRouterConfigType sessionClusterJAXB) {
        DistributedSessionManagerConfigImpl desc = new DistributedSessionManagerConfigImpl(sessionClusterJAXB);
        desc.setServerName(serverName);
        return desc;
    }

    public static DistributedSessionManagerConfigImpl getJeusDefaultManagerConfig(String serverName, long passivationTO) {
        DistributedSessionManagerConfigImpl desc = new DistributedSessionManagerConfigImpl();

        try {
            desc.fillDefaultDescriptor(serverName, passivationTO);
            return desc;
        } catch (JAXBException e) {
            // The JAXBException is printed and swallowed; callers see only a null result.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setServerName(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public String getServerName() {
        return serverId;
    }

    /**
     * Host info is captured once at this call, from the current server's name and listen port, and
     * is not refreshed later.
     */
    public void initServerHostInfo() {
        // gather the peer information: server name and listen port
        String hostName = JeusEnvironment.getCurrentServerName();
        int baseport = JeusEnvironment.getListenPort();
        this.serverHostInfo = new HostInfo(hostName, baseport);
    }

    public HostInfo getServerHostInfo() {
        return serverHostInfo;
    }

    @Override
    public void setSessionManagerName(String name) {
        this.sessionManagerName = name;
    }

    @Override
    public String getSessionManagerName() {
        return sessionManagerName;
    }

    public FileDbType getFileDB() {
        // Every file-related getter goes through here, so a null router config fails on this line.
        return sessionRouterConfigJAXB.getFileDb();
    }

    public int getPort() {
        return JeusEnvironment.getListenPort();
    }

    public String getNodeName() {
        return JeusEnvironment.currentServerContext().getLocalHostName();
    }

    @Override
    public void printDescriptor() {
        // The text is built only when the level is loggable, so the getters below are not called
        // otherwise.
        if (logger.isLoggable(JeusMessage_Session3._31000_LEVEL)) {
            StringBuilder buf = new StringBuilder(1280);

            buf.append("\n    <<< Distributed Session Manager Information >>>\n");
            buf.append("        - port                         : " + getPort() + "\n");
            buf.append("        - connect timeout              : " + getConnectTimeout() + "\n");
            buf.append("        - read timeout                 : " + getReadTimeout() + "\n");
            // getBackupLevel may store SET into the router config when no level is set, so
            // printing can change the config.
            buf.append("        - backup-level                 : " + getBackupLevel() + "\n");
            if (useFile()) {
                buf.append("        - <filedb>\n");
                buf.append("            - path                : " + getFilePath() + "\n");
                buf.append("            - passivation-timeout : " + getPassivationTimeout() + "\n");
                buf.append("            - min-hole            : " + getFileMinHole() + "\n");
                buf.append("            - packing-rate        : " + getFilePackingRate() + "\n");
            }
            logger.log(JeusMessage_Session3._31000_LEVEL, JeusMessage_Session3._31000, buf.toString());
        }
    }

    /**
     * Builds a fresh router config, applies the optional passivation timeout, and then resets the
     * identity fields the JAXB constructor also sets, plus the server name.
     */
    private void fillDefaultDescriptor(String serverName, long passivationTO) throws JAXBException {
        sessionRouterConfigJAXB = new SessionRouterConfigType();

        if (!sessionRouterConfigJAXB.isSetFileDb()) {
            // A file db must exist before the passivation timeout can be stored on it.
            sessionRouterConfigJAXB.setFileDb(new FileDbType());
        }
        // Integer.MIN_VALUE widened to long is the "not given" marker, so any other value,
        // including 0 or -1, is written.
        if (passivationTO != UNDEFINED_DEFAULT_FILE_DB_PASSIVATION_TO) {
            sessionRouterConfigJAXB.getFileDb().setPassivationTimeout(passivationTO);
        }

        // The object returned by XmlUtils.fillDefault replaces the working instance, so later
        // reads see that returned object rather than the one built above.
        sessionRouterConfigJAXB = (SessionRouterConfigType) XmlUtils.fillDefault(sessionRouterConfigJAXB);

        setServerName(serverName);
        setSessionManagerName("");
        initServerHostInfo();
        setNetworkScope(null);
        setStopWithPassivation(true);
    }

    private void setDefaultFileDB(FileDbType fileDB) {
        sessionRouterConfigJAXB.setFileDb(fileDB);
    }

    /**
     * Keeps the int level and the JAXB enum in step; callers rely on both being written together.
     */
    private void setBackupLevel(BackupLevelType level) {
        if (level == BackupLevelType.SET) {
            this.setBackupLevelInt(BACKUP_LEVEL_SET);
        } else if (level == BackupLevelType.GET) {
            this.setBackupLevelInt(BACKUP_LEVEL_GET);
        } else if (level == BackupLevelType.ALL) {
            this.setBackupLevelInt(BACKUP_LEVEL_ALL);
        } else {
            // Any other value, including null, falls back to SET, and the JAXB field is
            // overwritten with SET to match.
            this.setBackupLevelInt(BACKUP_LEVEL_SET);
            level = BackupLevelType.SET;
        }

        sessionRouterConfigJAXB.setBackupLevel(level);
    }

    /**
     * Returns the enum's XML string for logging; a missing level is first set to SET, which also
     * updates backupLevelInt.
     */
    private String getBackupLevel() {
        if (sessionRouterConfigJAXB.getBackupLevel() == null) {
            setBackupLevel(BackupLevelType.SET);
            return BackupLevelType.SET.value();
        }
        return sessionRouterConfigJAXB.getBackupLevel().value();
    }

    @Override
    public void setReservedThreadNum(int reservedThreadNum) {
        this.reservedThreadNum = reservedThreadNum;
    }

    @Override
    public int getReservedThreadNum() {
        return reservedThreadNum;
    }

    @Override
    public String getPrimaryServerName() {
        if (sessionRouterConfigJAXB.isSetJeusLoginManager()) {
            return sessionRouterConfigJAXB.getJeusLoginManager().getPrimary();
        } else {
            return null;
        }
    }

    @Override
    public String getSecondaryServerName() {
        if (sessionRouterConfigJAXB.isSetJeusLoginManager()) {
            return sessionRouterConfigJAXB.getJeusLoginManager().getSecondary();
        } else {
            return null;
        }
    }

    /**
     * Creates the login-manager element on first use so the primary name has somewhere to go; the
     * secondary setter does the same.
     */
    public void setPrimaryServerName(String serverName) {
        if (!sessionRouterConfigJAXB.isSetJeusLoginManager()) {
            sessionRouterConfigJAXB.setJeusLoginManager(new JeusLoginManagerType());
        }
        sessionRouterConfigJAXB.getJeusLoginManager().setPrimary(serverName);
    }

    public void setSecondaryServerName(String serverName) {
        if (!sessionRouterConfigJAXB.isSetJeusLoginManager()) {
            sessionRouterConfigJAXB.setJeusLoginManager(new JeusLoginManagerType());
        }
        sessionRouterConfigJAXB.getJeusLoginManager().setSecondary(serverName);
    }

    @Override
    public JeusGMS getDomainGMS() {
        return JEUSGroupManagementService.getJeusDomainGMS();
    }

    @Override
    public JeusGMS getClusterGMS(String clusterName) {
        return JEUSGroupManagementService.getJeusClusterGMS(clusterName);
    }

    public String getDomainName() {
        return JeusEnvironment.currentServerContext().getDomainName();
    }

    @Override
    public String getLocalAddress() {
        return JeusEnvironment.currentServerContext().getLocalAddress();
    }

    @Override
    public int getListenPort() {
        return JeusEnvironment.getListenPort();
    }

    @Override
    public SSLContext getSslContext() {
        return JeusEnvironment.currentServerContext().getSSLContext();
    }

    @Override
    public void setClusterName(String name) {
        this.clusterName = name;
    }

    @Override
    public String getClusterName() {
        return this.clusterName;
    }

    @Override
    public InetSocketAddress getServerINetSocketAddress(final String target) {
        // Asks the current server context for the target's host info on every call; an unknown
        // target gives null.
        final HostInfo hostInfo = JeusEnvironment.currentServerContext().getServerHostInfo(target);

        if (hostInfo != null) {
            // InetSocketAddress tries to resolve the hostname here, and the address is marked
            // unresolved if the lookup fails.
            return new InetSocketAddress(hostInfo.getHostname(), hostInfo.getPort());
        }

        return null;
    }
}
