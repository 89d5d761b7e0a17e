/* Stand-in for the JEUS client transport: connects to the configured host and port, sends its server name first. */
package jeus.transport.jeus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

import jeus.server.work.ManagedThreadPoolFactory;
import jeus.transport.TransportException;

public class JEUSClientTransport extends JEUSTransport {
    private final JEUSTransportConfig config;
    private final InetSocketAddress target;

    public JEUSClientTransport(JEUSTransportConfig config) {
        this.config = config;
        this.target = config.getHost() == null
                ? new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getPort())
                : new InetSocketAddress(config.getHost(), config.getPort());
    }

    public void start() throws TransportException {
        start(null);
    }

    /** connects; params[0], if given, is the local server name, handed to the peer as a JEUSPiggyBackRequest */
    public void start(Object[] params) throws TransportException {
        if (isRunning()) {
            return;
        }
        TransportThreadPoolFactory factory = config.getManagedThreadPoolFactory();
        Executor handlers = factory != null ? factory.createThreadPool(config) : ManagedThreadPoolFactory.getSystemThreadPool();
        open(connectSocket(), handlers);
        if (params != null && params.length > 0 && params[0] != null) {
            try {
                call(PIGGY_BACK, params[0].toString(), config.getConnectTimeout());
            } catch (TransportException e) {
                stop();
                throw e;
            }
        }
    }

    /** the configured address of the peer, as the callers build it */
    public SocketAddress getRemoteSocketAddress() {
        return target;
    }

    private Socket connectSocket() throws TransportException {
        IOException last = null;
        for (int i = 0; i < Math.max(1, config.getConnectTryCount()); i++) {
            Socket s = new Socket();
            try {
                s.connect(target, Math.max(0, config.getConnectTimeout()));
                return s;
            } catch (IOException e) {
                last = e;
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        throw new TransportException("cannot connect to " + target, last);
    }
}
