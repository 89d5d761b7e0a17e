/*
 * Static helpers hand a scope and config to one shared factory instance, and also destroy one
 * scope or every object. allocateObject builds a DynamicRemoteWebEngine from a one-element
 * parameter array holding the config. destroyObject stops an engine through its LifeCycle stop.
 */
package jeus.servlet.sessionmanager.impl.distributed.replication;

import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.util.factory.AbstractGlobalObjectFactory;
import jeus.spi.servlet.util.lifecycle.LifeCycle;

public class DynamicRemoteWebEngineFactory extends AbstractGlobalObjectFactory {
    private static final DynamicRemoteWebEngineFactory WEB_ENGINE_FACTORY_SINGLETON = new DynamicRemoteWebEngineFactory();

    public static DynamicRemoteWebEngine createRemoteEngine(String scope, DistributedSessionManagerConfig managerConfig) {
        return (DynamicRemoteWebEngine) WEB_ENGINE_FACTORY_SINGLETON.createObject(scope, managerConfig);
    }

    public static void destoryRemoteEngine(String scope) {
        WEB_ENGINE_FACTORY_SINGLETON.destroyObject(scope);
    }

    public static void destroy() {
        WEB_ENGINE_FACTORY_SINGLETON.destroyAll();
    }

    @Override
    protected Object allocateObject(Object[] params) {
        // A null array or one whose length is not 1 yields null. A first element that is not a
        // config prints the stack trace and yields null.
        if (params == null) {
            return null;
        }
        if (params.length != 1) {
            return null;
        }

        DistributedSessionManagerConfig managerConfig;

        try {
            managerConfig = (DistributedSessionManagerConfig) params[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return new DynamicRemoteWebEngine(managerConfig);
    }

    @Override
    protected void destroyObject(Object object) {
        // A null object is skipped, and any Throwable from the cast or from stop is ignored.
        if (object == null) {
            return;
        }
        try {
            ((LifeCycle) object).stop();
        } catch (Throwable ignored) {
        }
    }
}
