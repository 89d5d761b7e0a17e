/* Stand-in for the JEUS configuration root: reads the domain file (system property jeus.domain.file) once, through JAXB. */
package jeus.descriptor;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import jeus.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.DomainType;

public class JEUSConfigurationRoot {
    /** system property: path of the domain file */
    public static final String DOMAIN_FILE_PROPERTY = "jeus.domain.file";
    /** the domain file when the property is not set, relative to the working directory */
    public static final String DEFAULT_DOMAIN_FILE = "example/domain.xml";

    private static JEUSConfigurationRoot instance;

    private final JEUSDomainDescriptor domainDescriptor;
    private final Map<String, JEUSServerDescriptor> serverDescriptors = new ConcurrentHashMap<String, JEUSServerDescriptor>();

    private JEUSConfigurationRoot(JEUSDomainDescriptor domainDescriptor) {
        this.domainDescriptor = domainDescriptor;
    }

    /** reads the domain file on the first call; throws IllegalStateException if it cannot be read */
    public static synchronized JEUSConfigurationRoot getInstance() {
        if (instance == null) {
            String path = System.getProperty(DOMAIN_FILE_PROPERTY, DEFAULT_DOMAIN_FILE);
            instance = new JEUSConfigurationRoot(new JEUSDomainDescriptor(read(new File(path))));
        }
        return instance;
    }

    /** forgets the domain file read, so that the next getInstance() reads it again (for tests) */
    public static synchronized void reset() {
        instance = null;
    }

    public JEUSDomainDescriptor getDomainDescriptor() {
        return domainDescriptor;
    }

    public JEUSDomainDescriptor getRuntimeDomainDescriptor() {
        return domainDescriptor;
    }

    /** the descriptor of the current server (system property jeus.server.name) */
    public JEUSServerDescriptor getServerDescriptor() {
        return getServerDescriptor(JeusEnvironment.getCurrentServerName());
    }

    public JEUSServerDescriptor getRuntimeServerDescriptor() {
        return getServerDescriptor();
    }

    /** the descriptor of the named server; IllegalStateException if the domain has no such server */
    public JEUSServerDescriptor getServerDescriptor(String serverName) {
        return serverDescriptors.computeIfAbsent(serverName, name -> new JEUSServerDescriptor(domainDescriptor, name));
    }

    private static DomainType read(File file) {
        if (!file.isFile()) {
            throw new IllegalStateException("domain file not found: " + file.getAbsolutePath()
                    + " (set the system property " + DOMAIN_FILE_PROPERTY + ")");
        }
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance(DomainType.class).createUnmarshaller();
            Object root = unmarshaller.unmarshal(file);
            if (!(root instanceof DomainType)) {
                throw new IllegalStateException("not a domain file (root element <domain>): " + file.getAbsolutePath());
            }
            return (DomainType) root;
        } catch (JAXBException e) {
            Throwable cause = e.getLinkedException() != null ? e.getLinkedException() : e;
            throw new IllegalStateException("cannot read domain file " + file.getAbsolutePath() + ": " + cause, e);
        }
    }
}
