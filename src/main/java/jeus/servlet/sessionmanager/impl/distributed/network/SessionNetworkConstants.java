package jeus.servlet.sessionmanager.impl.distributed.network;

/**
 * defines constants that be utilized for network communication between DataNodes.
 */
public interface SessionNetworkConstants {
    int HEADER_SIZE = 32;

    int MAGIC = 10027528;

    /**
     * operation code
     */
    int PING_REQ = 5;

    int MIGRATE_SESSION = 256;
    int FIND_SESSION = 257;
    int REMOVE_SESSION = 258;
    int BACKUP_SESSION = 259;
    int REQUEST_DUMP_BACKUP = 260;
    int FAIL_BACK_SESSION = 261;
    int REQUEST_FAIL_BACK = 262;
    int UPDATE_SESSION = 263;

    /**
     * Flag bits above every opcode here (largest is 518), so OR-ing one with an opcode leaves the
     * opcode bits intact.
     */
    int REPLY = 0x10000;
    int EREPLY = 0x20000;

    int REQ_LOGIN = 512;
    int REQ_LOGOUT = 513;
    int REQ_SESSION_ID = 514;
    int LOGIN_INFO_BACKUP = 516;
    int LOGIN_INFO_BATCH_BACKUP = 517;
    int LOGIN_INFO_BATCH_BACKUP_REMAIN = 518;

    /**
     * MSG_TYPE value
     */
    int SESSION_MIGRATED = 2;
    int FROM_BACKUP = 4;

    /**
     * SEARCH_LEVEL values
     */
    int FULL_SEARCH = 0x8;
    /**
     * 4 | 8 = 12.
     */
    int FULL_SEARCH_FROM_BACKUP = FROM_BACKUP | FULL_SEARCH;

    /**
     * session manager error codes in the case request has failed
     * <p/>
     * please add a new error ctype before the EMAX field and then modify the EMAX.
     */
    int ENOENT = 0; /* session is not found */
    int EINVAL = 1; /* invalid message */
    int EBADDEST = 2; /* unknown destination */
    int ENONAME = 3; /* server name is null */
    int EDESTROYED = 4; /* session is already destroyed */
    int EUNEXPECTED = 5; /* unexpected exception. */

    int EMAX = 6; // do not remove this field. this field should be the last field
    /**
     * Indexed by error code, so order must match values 0 through 5 and length must equal EMAX.
     */
    String[] ERRCODE = {"ENOENT", "EINVAL", "EBADDEST", "ENONAME", "EDESTROYED", "EUNEXPECTED"};

    // Delimiter to encode/decode session id.
    // Following three delimiters must be different from each other.
    char DEFAULT_SESSION_MANAGER_ROUTING_SEPARATOR = '-';

    char STICKY_SESSION_ROUTING_SEPARATOR = '.';

    char DOMAIN_STICKY_SEPARATOR = '/';

    String SESSION_TRANSCEIVER_VIRTUAL_ID = "DistributedSessionServer";
}
