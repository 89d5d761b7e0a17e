/* Stand-in for the JEUS server environment: the current server is the system property jeus.server.name. */
package jeus.server;

import jeus.descriptor.JEUSConfigurationRoot;

public final class JeusEnvironment {
    /** system property: name of the server this process plays */
    public static final String SERVER_NAME_PROPERTY = "jeus.server.name";

    private JeusEnvironment() {
    }

    /** IllegalStateException if the system property is not set */
    public static String getCurrentServerName() {
        String name = System.getProperty(SERVER_NAME_PROPERTY);
        if (name == null || name.isEmpty()) {
            throw new IllegalStateException("system property " + SERVER_NAME_PROPERTY + " is not set");
        }
        return name;
    }

    /** the current server's base port */
    public static int getListenPort() {
        return currentServerContext().getListenPort();
    }

    /** the current server's context; IllegalStateException if it is not a server of the domain file */
    public static ServerContext currentServerContext() {
        JEUSConfigurationRoot root = JEUSConfigurationRoot.getInstance();
        return new ServerContext(root.getDomainDescriptor(), root.getServerDescriptor().getServerType());
    }
}
