/* Stand-in for the JEUS transport factory: the "jeus" transport over plain TCP sockets. */
package jeus.transport;

import jeus.transport.jeus.JEUSClientTransport;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.jeus.JEUSTransportServer;

public class TransportFactory {
    private static final TransportFactory JEUS = new TransportFactory();

    private TransportFactory() {
    }

    public static TransportFactory getTransportFactory(String type) throws TransportException {
        if (!"jeus".equals(type)) {
            throw new TransportException("unknown transport type: " + type);
        }
        return JEUS;
    }

    public JEUSTransportConfig createTransportConfig() {
        return new JEUSTransportConfig();
    }

    /** a server for the config's host and port; its start() binds and accepts */
    public JEUSTransportServer bind(JEUSTransportConfig config) throws TransportException {
        checkPlain(config);
        return new JEUSTransportServer(config);
    }

    /** a client for the config's host and port; its start(Object[]) connects */
    public JEUSClientTransport connect(JEUSTransportConfig config) throws TransportException {
        checkPlain(config);
        return new JEUSClientTransport(config);
    }

    private static void checkPlain(JEUSTransportConfig config) throws TransportException {
        if (config.getSSLConfig() != null) {
            throw new TransportException("SSL is not supported by this transport stand-in");
        }
    }
}
