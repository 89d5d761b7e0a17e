/* Stand-in for the JEUS session manager properties: system properties with plain defaults. */
package jeus.util.properties;

public class JeusSessionManagerProperties {
    /** another server reads a session from its owner instead of taking it over (JeusPersistWebSessionManager) */
    public static boolean PREVENT_MIGRATION_SESSION = Boolean.getBoolean("jeus.session.preventMigration");
    public static int BACKUP_MAX_QUEUE = Integer.getInteger("jeus.session.backup.maxQueue", 10000);
    public static boolean IGNORE_FLOW_CONTROL = Boolean.getBoolean("jeus.session.ignoreFlowControl");
    public static int BACKUP_SESSION_UNIT = Integer.getInteger("jeus.session.backup.unit", 100);
    public static int DUMP_BACKUP_MAX_COUNT = Integer.getInteger("jeus.session.dumpBackup.maxCount", 1000);
    public static boolean EXCLUDE_DAS_IN_CLUSTER = Boolean.getBoolean("jeus.session.excludeDAS");
    public static boolean ALLOW_FAIL_BACK_SESSION = Boolean.parseBoolean(System.getProperty("jeus.session.allowFailBack", "true"));
}
