/*
 * Collects a bounded batch of sessions keyed by session ID for a backup transfer. Adds are
 * accepted only while the instance is enabled and below BACKUP_SESSION_UNIT, and all methods
 * synchronize on the instance. The first get() disables the list and hands out the live map, so
 * every later add returns false.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import java.util.HashMap;
import java.util.Map;

import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSession;
import jeus.util.properties.JeusSessionManagerProperties;

public class DistributedBackupList {
    private volatile boolean enable = true;
    private Map backupData = new HashMap();

    /**
     * @param p_session
     * @return false if disabled or full
     */
    public synchronized boolean add(JeusDistributableWebSession p_session) {
        // The size is checked before inserting. With a unit of 100, a list holding 99 accepts one
        // more and then refuses. A duplicate ID replaces its entry without growing the map.
        if (enable && backupData.size() < JeusSessionManagerProperties.BACKUP_SESSION_UNIT) {
            backupData.put(p_session.getId(), p_session);
            return true;
        }

        return false;
    }

    /**
     * @param p_reloadedSessionList
     * @return false if disabled or full.
     */
    public synchronized boolean add(Map p_reloadedSessionList) {
        if (enable && backupData.size() < JeusSessionManagerProperties.BACKUP_SESSION_UNIT) {
            backupData.putAll(p_reloadedSessionList);
            return true;
        }

        return false;
    }

    private void disable() {
        enable = false;
    }

    public synchronized Map get() {
        disable();
        return backupData;
    }
}
