package jeus.servlet.sessionmanager.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map whose entries are kept in named groups: a key is in one group at a time,
 * and is found, removed or counted without naming its group.
 */
public class ConcurrentGroupHashMap<K, V> {
    private final ConcurrentHashMap<String, ConcurrentHashMap<K, V>> groups = new ConcurrentHashMap<String, ConcurrentHashMap<K, V>>();
    private final ConcurrentHashMap<K, String> groupOfKey = new ConcurrentHashMap<K, String>();

    /** puts the entry in {@code group}, taking the key out of any other group; returns the value it replaces */
    public synchronized V put(String group, K key, V value) {
        V previous = remove(key);
        groups.computeIfAbsent(group, g -> new ConcurrentHashMap<K, V>()).put(key, value);
        groupOfKey.put(key, group);
        return previous;
    }

    public V get(K key) {
        String group = groupOfKey.get(key);
        if (group == null) {
            return null;
        }
        Map<K, V> groupMap = groups.get(group);
        return groupMap == null ? null : groupMap.get(key);
    }

    public synchronized V remove(K key) {
        String group = groupOfKey.remove(key);
        if (group == null) {
            return null;
        }
        Map<K, V> groupMap = groups.get(group);
        return groupMap == null ? null : groupMap.remove(key);
    }

    /** removes the key only if it is in {@code group} */
    public synchronized V remove(String group, K key) {
        if (!group.equals(groupOfKey.get(key))) {
            return null;
        }
        return remove(key);
    }

    public int size() {
        return groupOfKey.size();
    }

    public synchronized void clearGroup(String group) {
        Map<K, V> groupMap = groups.remove(group);
        if (groupMap != null) {
            for (K key : groupMap.keySet()) {
                groupOfKey.remove(key, group);
            }
        }
    }

    public synchronized void clearAllGroups() {
        groups.clear();
        groupOfKey.clear();
    }

    public Collection<V> groupValues(String group) {
        Map<K, V> groupMap = groups.get(group);
        return groupMap == null ? Collections.<V>emptyList() : groupMap.values();
    }

    public Iterable<ConcurrentHashMap<K, V>> getGroups() {
        return groups.values();
    }

    public Iterable<Map.Entry<String, ConcurrentHashMap<K, V>>> getGroupsEntry() {
        return groups.entrySet();
    }

    public String[] getGroupNames() {
        return groups.keySet().toArray(new String[0]);
    }
}
