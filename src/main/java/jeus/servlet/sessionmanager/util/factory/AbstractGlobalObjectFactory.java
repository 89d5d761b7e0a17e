package jeus.servlet.sessionmanager.util.factory;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one object per key: the first request for a key allocates it, later ones get the
 * same object until it is destroyed. The key may be null.
 */
public abstract class AbstractGlobalObjectFactory {
    private final Map<String, Object> objects = new HashMap<String, Object>();

    /**
     * @param key    the object's key, null allowed
     * @param params handed to allocateObject on the first request for the key
     */
    public synchronized Object createObject(String key, Object... params) {
        Object object = objects.get(key);
        if (object == null) {
            object = allocateObject(params);
            if (object != null) {
                objects.put(key, object);
            }
        }
        return object;
    }

    /** @return whether an object was kept under the key */
    public boolean destroyObject(String key) {
        Object object;
        synchronized (this) {
            if (!objects.containsKey(key)) {
                return false;
            }
            object = objects.remove(key);
        }
        destroyObject(object);
        return true;
    }

    public void destroyAll() {
        Object[] all;
        synchronized (this) {
            all = objects.values().toArray();
            objects.clear();
        }
        for (Object object : all) {
            destroyObject(object);
        }
    }

    protected abstract Object allocateObject(Object[] params);

    protected abstract void destroyObject(Object object);
}
