package jeus.servlet.sessionmanager;

import java.util.Hashtable;

import jeus.sessionmanager.util.SessionByteArrayOutputStream;
import jeus.util.logging.JeusLogger;

public class JeusSessionManagerConstants {
    public static final JeusLogger SESSION_LOGGER = JeusLogger.getLogger("jeus.session");
    public static final JeusLogger DISTRIBUTED_SESSION_LOGGER = JeusLogger.getLogger("jeus.session.distributed");

    /**
     * Integer.MAX_VALUE marks that no session timeout was configured.
     */
    public static final int SESSION_TIMEOUT_NO_CONFIGURATION = Integer.MAX_VALUE;
    public static final int SESSION_OUTPUTSTREAM_LIMIT_SIZE = 1024 * 1024;           // 1MB
    public static final int BACKUP_SESSION_OUTPUTSTREAM_LIMIT_SIZE = 10 * 1024 * 1024;    // 10MB

    /**
     * domain wide session cluster 이름
     */
    public static final String DOMAIN_WIDE_SESSION_CLUSTER_NAME = "domain-wide-shared";

    /**
     * Each thread reuses its own stream, starting at 1024 bytes and limited to 1 MB.
     */
    public static final ThreadLocal SESSION_OUTPUT_STREAM = new ThreadLocal() {
        protected Object initialValue() {
            return new SessionByteArrayOutputStream(1024, SESSION_OUTPUTSTREAM_LIMIT_SIZE);
        }
    };

    /**
     * The backup stream starts at 64 KB and is limited to 10 MB.
     */
    public static final ThreadLocal BACKUP_OUTPUT_STREAM = new ThreadLocal() {
        protected Object initialValue() {
            return new SessionByteArrayOutputStream(64 * 1024, BACKUP_SESSION_OUTPUTSTREAM_LIMIT_SIZE);
        }
    };

    public static final Hashtable EMPTY_HASH_TABLE = new Hashtable();

    public static final int DISTRIBUTED_SESSION_MANAGER_VERSION = 1;
}
