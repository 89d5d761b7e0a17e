/*
 * Builds and tears down web session managers. createWebSessionManager picks a session factory and
 * a manager config from the requested type and passes them, with the name, to the inherited
 * createObject. allocateObject, an override of the base factory, unpacks a parameter array in that
 * same order and constructs a standard, persist or distributed manager. Distributed configs come
 * from getDistributedSessionConfig, which reads the runtime domain and server descriptors.
 * destroyObject stops a manager through its LifeCycle.
 */
package jeus.servlet.sessionmanager.impl;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.server.JeusEnvironment;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.config.DistributedSessionManagerConfig;
import jeus.servlet.sessionmanager.config.SessionManagerConfig;
import jeus.servlet.sessionmanager.impl.distributed.JeusDistributedWebSessionManager;
import jeus.servlet.sessionmanager.impl.distributed.JeusPersistWebSessionManager;
import jeus.servlet.sessionmanager.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.servlet.sessionmanager.impl.distributed.session.JeusDistributableWebSessionFactory;
import jeus.servlet.sessionmanager.impl.standard.JeusStandardWebSessionManager;
import jeus.servlet.sessionmanager.impl.standard.config.StandardSessionManagerConfigImpl;
import jeus.servlet.sessionmanager.impl.standard.session.StandardWebSessionFactory;
import jeus.servlet.sessionmanager.session.factory.SessionFactory;
import jeus.servlet.sessionmanager.util.factory.AbstractGlobalObjectFactory;
import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.factory.WebSessionManagerFactory;
import jeus.spi.servlet.sessionmanager.session.config.SessionConfig;
import jeus.spi.servlet.util.lifecycle.LifeCycle;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusSessionManagerProperties;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

public class JeusSessionManagerFactory extends AbstractGlobalObjectFactory implements WebSessionManagerFactory {

    private JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

    /**
     * STAND_ALONE always gets a fresh standard config. DISTRIBUTED gets a config from the
     * descriptors, which can be null. Any other type is logged and yields null.
     */
    public WebSessionManager createWebSessionManager(String name,
                                                     SessionConfig config, SessionManagerType type) {
        SessionFactory sessionFactory;
        SessionManagerConfig sessionManagerConfig;
        switch (type) {
            case STAND_ALONE:
                sessionFactory = new StandardWebSessionFactory();
                sessionManagerConfig = new StandardSessionManagerConfigImpl();
                break;
            case DISTRIBUTED:
                sessionFactory = new JeusDistributableWebSessionFactory();
                sessionManagerConfig = getDistributedSessionConfig(name);
                break;
            default:
                logger.log("invalid Session Manager Type");
                return null;
        }
        // A failed distributed config lookup stops here, before createObject runs.
        if (sessionManagerConfig == null)
            return null;
        // The name goes in twice, then the rest. allocateObject reads name, type, session factory,
        // session config and manager config, the order of the arguments after the first name.
        return (WebSessionManager) createObject(name, name, type,
                sessionFactory, config, sessionManagerConfig);
    }

    /**
     * Delegates to the inherited destroyObject(String), a different overload from
     * destroyObject(Object) below, and returns its result.
     */
    public boolean destroySessionManager(String name) {
        return destroyObject(name);
    }

    /* it will create only webSessionManager at once. */
    protected Object allocateObject(Object[] params) {
        if (params == null)
            return null;

        String managerName;
        SessionManagerType type;
        SessionFactory sessionFactory;
        SessionConfig config;
        SessionManagerConfig sessionManagerConfig;
        // A short array or an element of the wrong class throws here; the trace is printed and
        // null is returned.
        try {
            managerName = (String) params[0];
            type = (SessionManagerType) params[1];
            sessionFactory = (SessionFactory) params[2];
            config = (SessionConfig) params[3];
            sessionManagerConfig = (SessionManagerConfig) params[4];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        WebSessionManager sessionManager = null;
        switch (type) {
            case STAND_ALONE:
                sessionManager = new JeusStandardWebSessionManager(
                        managerName, sessionFactory, config,
                        sessionManagerConfig);
                break;
            case DISTRIBUTED:
            	// The PREVENT_MIGRATION_SESSION property chooses the persist manager over the
            	// distributed one. The cast holds because createWebSessionManager pairs
            	// DISTRIBUTED only with getDistributedSessionConfig's result.
            	if(JeusSessionManagerProperties.PREVENT_MIGRATION_SESSION) {
            		sessionManager = new JeusPersistWebSessionManager(
            				managerName,
                            sessionFactory,
                            config,
                            (DistributedSessionManagerConfig) sessionManagerConfig);
            	} else {
            	    sessionManager = new JeusDistributedWebSessionManager(
            	                managerName,
            	                sessionFactory,
            	                config,
            	                (DistributedSessionManagerConfig) sessionManagerConfig);
				}
                break;
        }

        // A type that matches no case returns null.
        return sessionManager;
    }

    /**
     * Any Throwable from the cast or from stop() is swallowed, so destroying a manager never
     * throws.
     */
    protected void destroyObject(Object object) {
        if (object == null)
            return;
        try {
            ((LifeCycle)object).stop();
        } catch (Throwable t) {
        }
    }
    
    /**
     * Chooses one of three sources in priority order. First comes the server's domain-wide session
     * share setting. Next is a session cluster entry for this name, if the server uses session
     * clusters. Last is the server-level config for the current server. Errors in the last two are
     * printed and give null.
     */
    public SessionManagerConfig getDistributedSessionConfig(String name) {
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot
                .getInstance().getRuntimeDomainDescriptor();
        JEUSServerDescriptor serverDescriptor = JEUSConfigurationRoot
                .getInstance().getRuntimeServerDescriptor();
        String serverName = JeusEnvironment.getCurrentServerName();
        SessionRouterConfigType domainWideSessionShareType = serverDescriptor.getDomainWideSessionShareConfigType();

        DistributedSessionManagerConfig sessionManagerConfig = null;
        // Domain-wide sharing wins and always uses the fixed domain-wide cluster name.
        if (domainWideSessionShareType != null) {
            sessionManagerConfig = DistributedSessionManagerConfigImpl
                    .createSessionDescriptor(name, domainWideSessionShareType);
            sessionManagerConfig.setClusterName(JeusSessionManagerConstants.DOMAIN_WIDE_SESSION_CLUSTER_NAME);
        } else if (serverDescriptor.usingSessionCluster()
                && serverDescriptor.getSessionClusterType(name) != null) {
        	
            // Only this branch sets the server name explicitly.
            try{
		        sessionManagerConfig = new DistributedSessionManagerConfigImpl(
		                serverDescriptor.getSessionClusterType(name));
		        sessionManagerConfig.setServerName(serverName);
            }catch(Exception e) {
            	e.printStackTrace();
            	return null;
            }
        } else {
            // The cluster name is the domain's cluster for the current server.
            try{
                sessionManagerConfig = DistributedSessionManagerConfigImpl
				        .getJeusManagerConfig(serverName);
                sessionManagerConfig.setClusterName(domainDescriptor.getClusterNameOf(serverName));
            } catch (Exception e) {
            	e.printStackTrace();
            	return null;
            }
        }

        // Setting the manager name after the branches overrides whatever name a branch applied.
        sessionManagerConfig.setSessionManagerName(name);
        sessionManagerConfig.printDescriptor();
        return sessionManagerConfig;
    }
}
