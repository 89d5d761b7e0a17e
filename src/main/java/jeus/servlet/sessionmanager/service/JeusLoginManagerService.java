/*
 * Starts login managers for a set of session clusters. startService checks the license edition and
 * then collects cluster configs from three sources in order. These are the server's own session
 * clusters, one domain-wide entry when a share config exists, and one entry per cluster in the
 * runtime domain descriptor. It passes the list and the server name to JeusLoginManagers and
 * starts them. started becomes true only if they report a started login manager; otherwise, or on
 * any failure, stopService discards them.
 */
package jeus.servlet.sessionmanager.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.JMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusServerException;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.servlet.sessionmanager.JeusSessionManagerConstants;
import jeus.servlet.sessionmanager.service.loginmanager.JeusLoginManagers;
import jeus.util.ErrorMsgManager;
import jeus.util.LicenseException;
import jeus.util.Runner;
import jeus.util.message.JeusMessage_Server;
import jeus.util.message.JeusMessage_Session0;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.SessionClusterType;
import jeus.xml.binding.jeusDD.SessionRouterConfigType;

/**
 * JEUS service that runs the login managers of the session clusters.
 */
public class JeusLoginManagerService extends JEUSService implements JeusLoginManagerServiceMBean, JeusLifeCycleService {
	/**
	 * True only between a start whose login managers report started and the next stopService.
	 */
	private boolean started;
	private JeusLoginManagers jeusLoginManagers;
	private ResourcePermission jeusLoginManagerServicePermission;
	/**
	 * Eagerly created singleton returned by getInstance and used for MBean registration.
	 */
	private final static JeusLoginManagerService instance = new JeusLoginManagerService();

	/**
	 * startOnBoot.
	 */
	private boolean startOnBoot = true;

	/**
	 * service name.
	 */
	private final static String ServiceName = "JeusLoginManagerService";

	/**
	 * @return ServiceName
	 */
	public String getServiceName() {
		return ServiceName;
	}

	/**
	 * @return instance
	 */
	public static JeusLoginManagerService getInstance() {
		return instance;
	}

	public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
		// Registers the singleton with J2EE_TYPE and parentKeyMap, both defined in
		// JeusLoginManagerServiceMBean.
		instance.createMBean(srvName, J2EE_TYPE, parent,
				parentKeyMap, ServiceName);
	}

	/**
	 * @return permission name of this service
	 */
	protected String initPermissionName() {
		J2EEManagedObjectMBean parent = (J2EEManagedObjectMBean) JMXUtility
				.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class,
						false);
		// A parent named "p" and a service named "lm" give "p.jeusLoginManager.lm".
		return parent.getPermissionName() + ".jeusLoginManager."
				+ myNameString;
	}

	/**
	 * Create permission for this MBean.
	 */
	@Override
	protected void makePermissions() {
		super.makePermissions();
		jeusLoginManagerServicePermission = PermissionMaker
				.makeResourcePermission(permissionName, "jeusLoginManager");
	}

	/**
	 * Starts the login managers for all configured session clusters.
	 * @throws JeusServerException
	 */
	public void startService() throws JeusServerException {
		int edition = Runner.getLicenseEdition();
		// Unlike the distributed session service, the license is checked before any configuration
		// is read, so an unsupported edition fails even with no clusters configured.
		if( edition != 2 && edition != 5){
			throw new LicenseException( ErrorMsgManager.getLocalizedString( JeusMessage_Session0._1333 ) );
		}
		JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
		JEUSServerDescriptor serverDescriptor = configurationRoot.getServerDescriptor();
		// The descriptor's collection is copied, so the entries added below do not change the
		// descriptor itself.
		Collection<SessionClusterType> sessionClusterTypes = new ArrayList<SessionClusterType>(serverDescriptor.getSessionClusterTypes());

		SessionRouterConfigType sessionRouterConfigType = serverDescriptor.getDomainWideSessionShareConfigType();
		if (sessionRouterConfigType != null) {
			SessionClusterType sct = new SessionClusterType();
			// The domain-wide entry uses the fixed cluster name constant together with the share
			// config.
			sct.setName(JeusSessionManagerConstants.DOMAIN_WIDE_SESSION_CLUSTER_NAME);
			sct.setClusterConfig(sessionRouterConfigType);
			sessionClusterTypes.add(sct);
		}

		JEUSDomainDescriptor domainDescriptor = configurationRoot.getRuntimeDomainDescriptor();
		Set<String> clusterNameList = domainDescriptor.getAllClusterNames();
		for (String clusterName : clusterNameList) {
			ClusterType clusterType = domainDescriptor.getClusterType(clusterName);
			// Names with no cluster type in the runtime descriptor are skipped; each other cluster
			// adds an entry built from its session router config.
			if (clusterType != null) {
				SessionClusterType sct = new SessionClusterType();
				sct.setName(clusterType.getName());
				sct.setClusterConfig(clusterType.getSessionRouterConfig());
				sessionClusterTypes.add(sct);
			}
		}
		try {
			jeusLoginManagers = new JeusLoginManagers(serverDescriptor.getServerName(), sessionClusterTypes);
			jeusLoginManagers.start();
			// A start that leaves no login manager running is not an error: stopService discards
			// the managers, started stays false and nothing is thrown.
			if (jeusLoginManagers.isLoginManagerStarted()) {
				started = true;
				if (logger.isLoggable(JeusMessage_Server._196_LEVEL)) {
	        		logger.log(JeusMessage_Server._196_LEVEL, JeusMessage_Server._196);
	        	}
			} else {
				stopService();
			}
		} catch (Throwable throwable) {
			if (logger.isLoggable(JeusMessage_Server._197_LEVEL)) {
				logger.log(JeusMessage_Server._197_LEVEL, JeusMessage_Server._197, throwable);
			}
			// Cleans up any partly started managers before wrapping; only the throwable's toString
			// reaches the new exception.
			stopService();
			throw new JeusServerException(throwable.toString());
		}
	}

	/**
	 * Stops the login managers.
	 *
	 */
	public void stopService() {
		try {
			if (jeusLoginManagers != null) {
				jeusLoginManagers.stop();
				// The reference is cleared only when stop returns normally.
				jeusLoginManagers = null;
			}
		} catch (Throwable e) {
			if (logger.isLoggable(JeusMessage_Server._197_LEVEL)) {
				logger.log(JeusMessage_Server._197_LEVEL, JeusMessage_Server._197, e);
			}
		} finally {
			// started is reset even when stopping the managers failed.
			started = false;
		}
	}

	/**
	 * @return null
	 */
	public Stats getstats() {
		SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
		// After the permission check this service always reports no stats.
		return null;
	}

	/**
	 * @return JeusLoginManagerService
	 */
	public String getJeusType() {
		return ServiceName;
	}

	/**
	 * @see JeusLoginManagerServiceMBean#isStartOnBoot()
	 */
	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	/**
	 * @see JeusLoginManagerServiceMBean#setStartOnBoot(boolean)
	 */
	public void setStartOnBoot(boolean start) {
		this.startOnBoot = start;
	}

	/**
	 * @see JeusLoginManagerServiceMBean#isStarted()
	 */
	public boolean isStarted() {
		return started;
	}
}
