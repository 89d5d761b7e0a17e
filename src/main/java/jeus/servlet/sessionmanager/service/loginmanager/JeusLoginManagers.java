/*
 * Creates and owns the login managers of a server, one per session cluster whose login-manager
 * settings name this server as primary or secondary. Managers are started as they are created and
 * stored by cluster name; doStop stops each of them. isLoginManagerStarted tells callers whether
 * any cluster matched.
 */
package jeus.servlet.sessionmanager.service.loginmanager;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import jeus.servlet.sessionmanager.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.servlet.sessionmanager.util.lifecycle.LifeCycleSupport;
import jeus.xml.binding.jeusDD.SessionClusterType;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

public class JeusLoginManagers extends LifeCycleSupport {
    private ConcurrentHashMap<String, JeusLoginManager> loginManagerMap = new ConcurrentHashMap<String, JeusLoginManager>();
    private Vector<SessionClusterType> configTypes = new Vector<SessionClusterType>();
    String serverName;
    private boolean loginManagerStarted = false;

    public JeusLoginManagers(String serverName, Collection sessionClusterTypes) {
        this.serverName = serverName;
        configTypes.addAll(sessionClusterTypes);
    }

    /**
     * Clusters without a login-manager section, or whose primary and secondary are both other
     * servers, are skipped. Two clusters with the same name would leave only the later manager in
     * the map, though both are started.
     */
    protected void doStart(Object[] param) throws Throwable {
        for (Iterator it = configTypes.iterator(); it.hasNext();) {
            SessionClusterType configType = (SessionClusterType) it.next();
            SessionRouterConfigType routerConfigType = configType.getClusterConfig();
            if (routerConfigType.isSetJeusLoginManager()) {
                if (serverName.equals(routerConfigType.getJeusLoginManager().getPrimary())
                        || serverName.equals(routerConfigType.getJeusLoginManager().getSecondary())) {
                    loginManagerStarted = true;
                    DistributedSessionManagerConfigImpl descriptor = new DistributedSessionManagerConfigImpl(configType);
                    JeusLoginManager loginManger = new JeusLoginManager(serverName, descriptor);
                    loginManger.start();
                    loginManagerMap.put(descriptor.getClusterName(), loginManger);
                }
            }
        }
    }

    public boolean isLoginManagerStarted() {
        return loginManagerStarted;
    }

    protected void doStop(Object[] param) throws Throwable {
        for (JeusLoginManager loginManager : loginManagerMap.values()) {
            loginManager.stop(param);
        }
    }
}
