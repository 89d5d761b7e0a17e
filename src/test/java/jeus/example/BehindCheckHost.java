package jeus.example;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.servlet.sessionmanager.AbstractWebSessionManager;
import jeus.servlet.sessionmanager.provider.JeusWebSessionManagerServiceProvider;
import jeus.servlet.sessionmanager.service.loginmanager.JeusLoginManagers;
import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.WebSessionManagerServiceProvider;
import jeus.spi.servlet.sessionmanager.factory.WebSessionManagerFactory.SessionManagerType;
import jeus.xml.binding.jeusDD.SessionClusterType;

/**
 * Test-only server process: the example host, with what the two services start after their
 * licence check started first. With a domain-wide share config, the shared distributed manager
 * (as DistributedSessionServerServiceInternal.startService) and the example host plays on it;
 * otherwise the login managers of the domain's clusters (as JeusLoginManagerService.startService).
 */
public class BehindCheckHost {
    public static void main(String[] args) throws Throwable {
        System.setProperty("jeus.server.name", args[0]);
        JEUSConfigurationRoot root = JEUSConfigurationRoot.getInstance();
        if (root.getServerDescriptor().getDomainWideSessionShareConfigType() != null) {
            WebSessionManagerServiceProvider provider = new JeusWebSessionManagerServiceProvider();
            WebSessionManager shared = provider.createSessionManagerFactory()
                    .createWebSessionManager(args[0], null, SessionManagerType.DISTRIBUTED);
            shared.setSharedSessionManager(true);
            shared.start(new Object[]{true});
            // the web container's part: the config of the application that uses it
            ((AbstractWebSessionManager) shared).setSessionConfig(provider.createSessionConfig(provider
                    .createStickySessionRouter(true, root.getDomainDescriptor().getDomainName() + "/" + args[0]),
                    null, new ArrayList<EventListener>()));
            System.setProperty("jeus.example.application", args[0]);
        } else {
            JEUSDomainDescriptor domain = root.getRuntimeDomainDescriptor();
            List<SessionClusterType> clusters = new ArrayList<SessionClusterType>();
            for (String name : domain.getAllClusterNames()) {
                SessionClusterType sct = new SessionClusterType();
                sct.setName(name);
                sct.setClusterConfig(domain.getClusterType(name).getSessionRouterConfig());
                clusters.add(sct);
            }
            new JeusLoginManagers(args[0], clusters).start();
        }
        ExampleHost.main(args);
    }
}
