/* Stand-in for the JEUS server: only its base transport server's config, plain TCP (no SSL config). */
package jeus.server;

import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.JEUSTransportServer;

public class Server {
    private static final Server INSTANCE = new Server();

    /** never started: it only answers getConfig() */
    private final JEUSTransportServer baseTransportServer = new JEUSTransportServer(new JEUSTransportConfig());

    public static Server getInstance() {
        return INSTANCE;
    }

    public JEUSTransportServer getBaseUnifiedTransportServer() {
        return baseTransportServer;
    }
}
