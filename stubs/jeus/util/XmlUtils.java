/* Stand-in for the JEUS descriptor helper: gives unset session settings their defaults. */
package jeus.util;

import javax.xml.bind.JAXBException;

import jeus.xml.binding.jeusDD.FileDbType;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

public class XmlUtils {
    /**
     * Sets every unset value of a SessionRouterConfigType (and of its file DB, if it has one) or of a
     * FileDbType to its default (the DEFAULT_ constants of those classes) and returns the same object;
     * other objects are returned unchanged. No file DB and no login manager are added.
     */
    public static Object fillDefault(Object object) throws JAXBException {
        if (object instanceof SessionRouterConfigType) {
            SessionRouterConfigType config = (SessionRouterConfigType) object;
            if (!config.isSetConnectTimeout()) {
                config.setConnectTimeout(SessionRouterConfigType.DEFAULT_CONNECT_TIMEOUT);
            }
            if (!config.isSetReadTimeout()) {
                config.setReadTimeout(SessionRouterConfigType.DEFAULT_READ_TIMEOUT);
            }
            if (!config.isSetBackupLevel()) {
                config.setBackupLevel(SessionRouterConfigType.DEFAULT_BACKUP_LEVEL);
            }
            if (!config.isSetFailoverDelay()) {
                config.setFailoverDelay(SessionRouterConfigType.DEFAULT_FAILOVER_DELAY);
            }
            if (!config.isSetRestartDelay()) {
                config.setRestartDelay(SessionRouterConfigType.DEFAULT_RESTART_DELAY);
            }
            if (!config.isSetReservedThreadNum()) {
                config.setReservedThreadNum(SessionRouterConfigType.DEFAULT_RESERVED_THREAD_NUM);
            }
            if (config.isSetFileDb()) {
                fillDefault(config.getFileDb());
            }
        } else if (object instanceof FileDbType) {
            FileDbType fileDb = (FileDbType) object;
            if (!fileDb.isSetPassivationTimeout()) {
                fileDb.setPassivationTimeout(FileDbType.DEFAULT_PASSIVATION_TIMEOUT);
            }
            if (!fileDb.isSetMinHole()) {
                fileDb.setMinHole(FileDbType.DEFAULT_MIN_HOLE);
            }
            if (!fileDb.isSetPackingRate()) {
                fileDb.setPackingRate(FileDbType.DEFAULT_PACKING_RATE);
            }
        }
        return object;
    }
}
