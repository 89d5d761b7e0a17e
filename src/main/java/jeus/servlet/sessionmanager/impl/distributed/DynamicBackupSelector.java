/*
 * Builds and keeps a session backup map for a set of servers, naming one backup server for each
 * primary server. makeBackupTable is the entry point; it rebuilds the current map only when the
 * sorted membership differs from the previous call's membership. With the flexible strategy the
 * map comes from ServerLocationInfoTable; any other strategy uses a sorted ring. Each rebuild also
 * records every backup ever assigned to a primary, most recent first, in a history map that is
 * never cleared. The history is read through getBackupServerIterator, the current map through
 * getBackupServer, and both are rendered by printTable.
 */
package jeus.servlet.sessionmanager.impl.distributed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.sessionmanager.impl.distributed.network.ServerLocationInfoTable;

public class DynamicBackupSelector  {
    /**
     * Maps each primary to every backup it has been given, newest first. Entries outlive
     * membership changes, so a primary that has left the cluster still keeps its list.
     */
    private final ConcurrentHashMap<String, LinkedList<String>> DYNAMIC_BACKUP_TABLE = new ConcurrentHashMap<String, LinkedList<String>>();
    /**
     * Current primary-to-backup map. It is cleared and refilled on every rebuild.
     */
    private final Hashtable<String, String> BACKUP_TABLE = new Hashtable<String, String>();

    public static final int STRATEGY_FLEXIBLE = 0;
    public static final int STRATEGY_ROUND = 1;
    public static final int STRATEGY_FIXED = 2;

    private String clusterName;

    /**
     * Sorted membership from the last rebuild, shared by both strategies. A call whose sorted
     * input equals this list returns null without rebuilding.
     */
    private ArrayList beforeSortedList;

    public synchronized String getBackupServer(String targetServer) {
        if(targetServer == null) return null;
        return BACKUP_TABLE.get(targetServer);
    }

    public synchronized Iterator<String> getBackupServerIterator(String targetServer) {
        if(targetServer == null) return null;
        LinkedList<String> list = DYNAMIC_BACKUP_TABLE.get(targetServer);
        if(list == null || list.isEmpty()) return null;
        // Iterates over a copy, so later rebuilds cannot change what the caller walks. Returns
        // null, not an empty iterator, when there is no history.
        return new LinkedList<String>(list).listIterator(0);
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Moves each backup to the front of its primary's history, removing any earlier occurrence
     * first. For example, history [B, C] with new backup C becomes [C, B]. In this class it is
     * called only from synchronized rebuild methods.
     */
    protected void updateBackupTable(Hashtable<String, String> table){
        Map.Entry<String, String> e;
        String server = null;
        String backup = null;
        LinkedList<String> backupLists;
        for(Iterator<Map.Entry<String, String>> itr = table.entrySet().iterator(); itr.hasNext();) {
            e = itr.next();
            server = e.getKey();
            backup = e.getValue();

            backupLists = DYNAMIC_BACKUP_TABLE.get(server);
            if(backupLists == null) {
                backupLists = new LinkedList<String>();
                DYNAMIC_BACKUP_TABLE.put(server, backupLists);
            }

            backupLists.remove(backup);
            backupLists.addFirst(backup);
        }
    }
    @Deprecated
    public synchronized String getBackupEngine(String targetEngine) {
        if(targetEngine == null) return null;
        // Expects a "server_engine" form, such as "s1_e1". If s1 maps to s2, the result is
        // "s2_e1". Input without "_" whose server part has a backup throws
        // ArrayIndexOutOfBoundsException at serverNEngine[1].
        String[] serverNEngine = targetEngine.split("_");
        String backupServer = BACKUP_TABLE.get(serverNEngine[0]);

        if(backupServer == null) return null;
        return backupServer + "_" + serverNEngine[1];
    }

    private synchronized String makeupSimpleBackupTable(List servers) {

        List sortedServers = sortList(servers);
        if((beforeSortedList != null) && (beforeSortedList.equals(sortedServers))){
            return null;
        }

        String target = null;
        String next = null;

        BACKUP_TABLE.clear();

        // With fewer than two servers no ring is possible, so the table stays empty and the
        // remembered list is emptied. Another call with the same empty input then matches the
        // empty list and returns null.
        if(servers.size() < 2) {
            if(beforeSortedList != null) beforeSortedList.clear();
            return printTable();
        }

        // Links each sorted server to the next one, and the line after closes the ring. For
        // example, input [s3, s1, s2] sorts to [s1, s2, s3] and gives s1→s2, s2→s3, s3→s1.
        for(int i=0;i+1<sortedServers.size(); i++) {
            target = (String)sortedServers.get(i);
            next = (String)sortedServers.get(i+1);
            BACKUP_TABLE.put(target, next);
        }
        BACKUP_TABLE.put((String)sortedServers.get(sortedServers.size()-1), (String)sortedServers.get(0));

        beforeSortedList = new ArrayList(sortedServers);

        updateBackupTable(BACKUP_TABLE);

        return printTable();
    }

    /**
     * Sorts a copy and leaves the caller's list untouched. The elements must be mutually
     * Comparable, otherwise Arrays.sort throws ClassCastException.
     */
    private List sortList(List target) {
        Object[] objs = target.toArray();
        Arrays.sort(objs);
        List sortedList = new ArrayList();
        Collections.addAll(sortedList, objs);
        return sortedList;
    }

    // flexible
    private synchronized String makeupFlexibleBackupTable(List serverLocationInfoList) {
        List sortedServerLocationInfoList = sortList(serverLocationInfoList);

        if(!sortedServerLocationInfoList.equals(beforeSortedList)) {
            ServerLocationInfoTable locationInfoTable = new ServerLocationInfoTable(sortedServerLocationInfoList);

            BACKUP_TABLE.clear();
            if(sortedServerLocationInfoList.size() < 2) {
                if(beforeSortedList != null) beforeSortedList.clear();
                return printTable();
            }

            BACKUP_TABLE.putAll(locationInfoTable.getBackupTable());

            updateBackupTable(BACKUP_TABLE);

            beforeSortedList = new ArrayList(sortedServerLocationInfoList);

            // Clears only the local sorted copy; beforeSortedList was already copied above.
            sortedServerLocationInfoList.clear();

            return printTable();
        }

        return null;
    }

    public String printTable() {
        StringBuilder builder = new StringBuilder(2048);
        Set currentKeySet = new HashSet(BACKUP_TABLE.keySet());
        Set dynamicKeySet = new HashSet(DYNAMIC_BACKUP_TABLE.keySet());
        //remove sub-set
        dynamicKeySet.removeAll(currentKeySet);
        if(clusterName == null) {
            builder.append("<< Dynamic Session Backup Table : (domain-wide-shared) >> ").append("\n");
        } else {
            builder.append("<< Dynamic Session Backup Table : (" + clusterName + ") >>").append("\n");
        }
        String key;
        builder.append("- Current : ").append("\n");
        if(!currentKeySet.isEmpty()) {
            for(Iterator itr = currentKeySet.iterator(); itr.hasNext();) {
                key = (String)itr.next();
                builder.append("\t- primary=").append(key).append(", backup=").append(BACKUP_TABLE.get(key)).append("\n");
            }
        } else {
            builder.append("\tno entry").append("\n");
        }

        if(!dynamicKeySet.isEmpty()) {
            builder.append("- Previous : ").append("\n");
            for(Iterator itr = dynamicKeySet.iterator(); itr.hasNext();) {
                key = (String)itr.next();
                builder.append("\t- primary=").append(key).append(", backup=").append(DYNAMIC_BACKUP_TABLE.get(key).toString()).append("\n");
            }
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(2048);
        Set currentKeySet = new HashSet(BACKUP_TABLE.keySet());
        Set dynamicKeySet = new HashSet(DYNAMIC_BACKUP_TABLE.keySet());
        //remove sub-set
        dynamicKeySet.removeAll(currentKeySet);

        builder.append("<< Dynamic Session Backup Table >>").append("\n");
        String key;
        builder.append("- Current : ").append("\n");
        if(!currentKeySet.isEmpty()) {
            for(Iterator itr = currentKeySet.iterator(); itr.hasNext();) {
                key = (String)itr.next();
                builder.append("\t- primary=").append(key).append(", backup=").append(BACKUP_TABLE.get(key)).append("\n");
            }
        } else {
            builder.append("\tno entry").append("\n");
        }

        if(!dynamicKeySet.isEmpty()) {
            builder.append("- Previous : ").append("\n");
            for(Iterator itr = dynamicKeySet.iterator(); itr.hasNext();) {
                key = (String)itr.next();
                builder.append("\t- primary=").append(key).append(", backup=").append(DYNAMIC_BACKUP_TABLE.get(key).toString()).append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * STRATEGY_FLEXIBLE (0) selects the location-based table; every other value, not only ROUND
     * and FIXED, gets the sorted ring. Returns null when membership is unchanged, otherwise the
     * printTable text.
     */
    public String makeBackupTable(int strategy, List servers) {
        String result = null;

        if(strategy == STRATEGY_FLEXIBLE) {
            result = makeupFlexibleBackupTable(servers);
        }
        else { //STRATEGY_ROUND, STRATEGY_FIXED
            result = makeupSimpleBackupTable(servers);
        }

        return result;
    }
}
