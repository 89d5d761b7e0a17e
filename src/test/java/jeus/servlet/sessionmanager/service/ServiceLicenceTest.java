package jeus.servlet.sessionmanager.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.util.LicenseException;

/** The login manager service and the distributed session server service at their start, under the licence stand-in (no licensed edition). */
public class ServiceLicenceTest {
    @BeforeClass
    public static void domain() throws Exception {
        File file = File.createTempFile("domain", ".xml");
        file.deleteOnExit();
        // shared has domain-wide-session-share-config and plain does not; the tests pick one
        // through jeus.server.name.
        Files.write(file.toPath(), ("<domain><name>domain1</name><servers>"
                + "<server><name>shared</name><host>localhost</host><base-port>1</base-port>"
                + "<domain-wide-session-share-config/></server>"
                + "<server><name>plain</name><host>localhost</host><base-port>4</base-port></server>"
                + "</servers></domain>").getBytes("UTF-8"));
        System.setProperty("jeus.domain.file", file.getPath());
        // Drops any domain read before, so the next getInstance() reads this file.
        JEUSConfigurationRoot.reset();
    }

    @AfterClass
    public static void forget() {
        System.clearProperty("jeus.domain.file");
        System.clearProperty("jeus.server.name");
        // Clears both properties and the read domain, so later tests read their own.
        JEUSConfigurationRoot.reset();
    }

    @Test
    public void loginManagerServiceRefusesAndStaysStopped() {
        System.setProperty("jeus.server.name", "plain");
        JeusLoginManagerService service = new JeusLoginManagerService();
        assertThrows(LicenseException.class, service::startService);
        // Stopping after a refused start does not throw and leaves the service stopped.
        service.stopService();
        assertFalse(service.isStarted());
    }

    @Test
    public void sessionServerServiceStartsNothingWithoutShareConfigAndRefusesWithOne() throws Exception {
        DistributedSessionServerServiceInternal service = new DistributedSessionServerServiceInternal();
        System.setProperty("jeus.server.name", "plain");
        // Without a share config, start returns without starting anything.
        service.startService();
        assertFalse(service.isStarted());

        System.setProperty("jeus.server.name", "shared");
        assertThrows(LicenseException.class, service::startService);
        service.stopService();
        assertFalse(service.isStarted());
        // A service that never started has no stats.
        assertNull(service.getstats());
    }
}
