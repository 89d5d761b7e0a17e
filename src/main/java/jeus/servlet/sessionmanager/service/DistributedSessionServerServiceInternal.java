/*
 * Runs one shared distributed session manager as a server service exposed as an MBean.
 * startService returns quietly in three cases: no domain-wide session share config exists, the
 * service has already started, or the current server is the admin server and the exclude property
 * is set. Otherwise it checks the license edition, builds a DISTRIBUTED manager through the
 * provider, marks it shared and starts it. Any failure while building or starting stops the
 * service and is rethrown as JeusServerException. The started flag and the manager reference are
 * shared by start, stop and the getters, and getstats reads the live manager's counters on each
 * call.
 */
package jeus.servlet.sessionmanager.service;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.management.j2ee.servlet.SessionRouterStatsHolder;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusEnvironment;
import jeus.server.JeusServerException;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.servlet.sessionmanager.provider.JeusWebSessionManagerServiceProvider;
import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.WebSessionManagerServiceProvider;
import jeus.spi.servlet.sessionmanager.factory.WebSessionManagerFactory;
import jeus.util.ErrorMsgManager;
import jeus.util.LicenseException;
import jeus.util.Runner;
import jeus.util.message.JeusMessage_Server;
import jeus.util.message.JeusMessage_Session0;
import jeus.util.message.JeusMessage_Session3;
import jeus.util.properties.JeusSessionManagerProperties;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

/**
 * MBean to control DSS in web container
 */
public class DistributedSessionServerServiceInternal extends JEUSService implements DistributedSessionServerServiceInternalMBean, JeusLifeCycleService {

	/**
	 * instance.
	 */
	private final static DistributedSessionServerServiceInternal instance = new DistributedSessionServerServiceInternal();

	/**
	 * start indicator.
	 */
	private boolean started;

	/**
	 * internal session manager.
	 */
	private WebSessionManager sessionManager;

	/**
	 * JeusPermission.
	 */
	private ResourcePermission sessionServerPermission;

	/**
	 * stats of SessionRouterStatsHolder.
	 */
	private SessionRouterStatsHolder ssStats;

	/**
	 * startOnBoot.
	 */
	private boolean startOnBoot = true;

	/**
	 * service name.
	 */
	private final static String ServiceName = "DistributedSessionServerService";

	public String getServiceName() {
		return ServiceName;
	}

	/**
	 * get instance.
	 *
	 * @return instance
	 */
	public static DistributedSessionServerServiceInternal getInstance() {
		return instance;
	}

	/**
	 * constructor.
	 */
	public DistributedSessionServerServiceInternal() {
		// The holder is created once and reused, and getstats overwrites its values on every call.
		ssStats = new SessionRouterStatsHolder();
	}

	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
		instance.createMBean(srvName, "JeusService", parent,
				parentKeyMap, ServiceName);
	}

	/**
	 * Returns PermissionName
	 */
	protected String initPermissionName() {
		// The parent MBean is reached through a JMX proxy. The name appends ".sessionsvr." and
		// this service's name, so a parent named "p" and a service named "x" give
		// "p.sessionsvr.x".
		J2EEManagedObjectMBean parent = (J2EEManagedObjectMBean) JMXUtility
				.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class,
						false);
		return parent.getPermissionName() + ".sessionsvr." + myNameString;
	}

	/**
	 * create permission.
	 */
	@Override
	protected void makePermissions() {
		super.makePermissions();
		sessionServerPermission = PermissionMaker.makeResourcePermission(
				permissionName, "sessionServer");
	}

	public void startService() throws JeusServerException {
		JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
		JEUSServerDescriptor serverDescriptor = configurationRoot.getServerDescriptor();
		SessionRouterConfigType domainWideSessionShareConfigType = serverDescriptor.getDomainWideSessionShareConfigType();

		// Without a domain-wide share config nothing is built, started stays false and no error is
		// raised.
		if (domainWideSessionShareConfigType == null) {
			return;
		}

		// Calling start again while running does nothing.
		if (started) {
			return;
		}

		if (JeusSessionManagerProperties.EXCLUDE_DAS_IN_CLUSTER) {
			// With the exclude property set, the admin server never hosts the shared manager.
			if (JeusEnvironment.currentServerContext().isAdminServer()) {
				return;
			}
		}

		int edition = Runner.getLicenseEdition();
		// Any edition other than these two values raises LicenseException before a manager is
		// built.
		if( edition != 2 && edition != 5){
			throw new LicenseException( ErrorMsgManager.getLocalizedString( JeusMessage_Session0._1333 ) );
		}

		// Being clustered only produces a log message; the manager is created the same way either
		// way.
		if( serverDescriptor.isClustered() ){
			if( logger.isLoggable(JeusMessage_Session3._31003_LEVEL)){
				logger.log(JeusMessage_Session3._31003_LEVEL, JeusMessage_Session3._31003);
			}
		}

		try {
			String sessionManagerScope = serverDescriptor.getServerName();
			String routingName = configurationRoot.getDomainDescriptor().getDomainName() + "/" + serverDescriptor.getServerName();

			WebSessionManagerServiceProvider provider = new JeusWebSessionManagerServiceProvider();

			// The manager is scoped by server name and comes from the provider's static factory.
			sessionManager = provider.createSessionManagerFactory()
					.createWebSessionManager(sessionManagerScope, null,
							WebSessionManagerFactory.SessionManagerType.DISTRIBUTED);

			// The shared flag is set before start, so the manager starts already marked as shared.
			sessionManager.setSharedSessionManager(true);
			sessionManager.start(new Object[]{true});

			// started becomes true only after start returns without throwing.
			started = true;

		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_Server._190_LEVEL)) {
				logger.log(JeusMessage_Server._190_LEVEL, JeusMessage_Server._190, t);
			}
			// stopService tears down any manager built so far and resets started. Only the
			// throwable's toString is carried into the new exception, not the throwable itself.
			stopService();
			throw new JeusServerException(t.toString());
		}
	}

	public void stopService() {
		try {
			// The null check skips the manager when it was never built or has already been
			// stopped.
			if (sessionManager != null) {
				sessionManager.stop();
				// The reference is cleared only when stop returns normally; if stop throws, the
				// field keeps the manager.
				sessionManager = null;
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_Server._190_LEVEL)) {
				logger.log(JeusMessage_Server._190_LEVEL, JeusMessage_Server._190, e);
			}
		} finally {
			// started is reset even when stopping the manager failed.
			started = false;
		}

	}

	/**
	 * get stats of SessionRouterStatsHolder.
	 *
	 * @return stats of SessionRouterStatsHolder
	 */
	public Stats getstats() {
		// The permission check comes first and throws a runtime exception when the caller lacks
		// permission.
		SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
		// Returns null when no manager exists: before start, after stop, or when startService
		// returned early.
		if (sessionManager != null) {
			ssStats.getLocalSessionCount().setValue(sessionManager
					.getActiveSessionCount());
			ssStats.getPassivatedSessionCount().setValue(sessionManager
					.getPassivatedSessionCount());
			ssStats.getBackupSessionCount().setValue(sessionManager
					.getBackupSessionCount());
			ssStats.getPassivatedBackupSessionCount().setValue(sessionManager
					.getPassivatedBackupSessionCount());
			ssStats.getLocalFileDbSize().setValue(sessionManager
					.getLocalFileDbSize());
			ssStats.getBackupFileDbSize().setValue(sessionManager
					.getBackupFileDbSize());
			ssStats.getConnectionCount().setValue(sessionManager
					.getConnectionCount());
			// Returns a value object built from the holder after all seven counters are refreshed.
			return ssStats.toValueObject();
		} else {
			return null;
		}
	}

	public String getJeusType() {
		return ServiceName;
	}

	/**
	 * @see DistributedSessionServerServiceInternalMBean#isStartOnBoot()
	 */
	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	/**
	 * @see DistributedSessionServerServiceInternalMBean#setStartOnBoot(boolean)
	 */
	public void setStartOnBoot(boolean start) {
		this.startOnBoot = start;
	}

	/**
	 * @see DistributedSessionServerServiceInternalMBean#isStarted()
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * get sessionManager.
	 *
	 * @return sessionManager
	 */
	public WebSessionManager getSessionManager() {
		// Returns null when the service is not running.
		return sessionManager;
	}

}
