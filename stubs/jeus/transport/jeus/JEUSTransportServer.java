/* Stand-in for the JEUS transport server: accepts TCP connections on the configured host and port. */
package jeus.transport.jeus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import jeus.server.work.ManagedThreadPoolFactory;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;

public class JEUSTransportServer implements TransportServer {
    private final JEUSTransportConfig config;
    private final Set<JEUSTransport> connections = ConcurrentHashMap.newKeySet();
    private volatile TransportAcceptListener acceptListener;
    private volatile ServerSocket serverSocket;

    public JEUSTransportServer(JEUSTransportConfig config) {
        this.config = config;
    }

    public JEUSTransportConfig getConfig() {
        return config;
    }

    public void setAcceptListener(TransportAcceptListener listener) {
        this.acceptListener = listener;
    }

    /** binds the config's host (loopback if none) and port, and hands each connection to the accept listener */
    public synchronized void start() throws TransportException {
        if (serverSocket != null) {
            return;
        }
        ServerSocket ss = null;
        try {
            InetAddress host = config.getHost() == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(config.getHost());
            ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(host, config.getPort()));
        } catch (IOException e) {
            try {
                if (ss != null) {
                    ss.close();
                }
            } catch (IOException ignored) {
            }
            throw new TransportException("cannot bind " + config.getHost() + ":" + config.getPort(), e);
        }
        TransportThreadPoolFactory factory = config.getManagedThreadPoolFactory();
        Executor handlers = factory != null ? factory.createThreadPool(config) : ManagedThreadPoolFactory.getSystemThreadPool();
        serverSocket = ss;
        final ServerSocket listening = ss;
        Thread acceptor = new Thread(() -> acceptLoop(listening, handlers), "JEUSTransportServer-accept[" + config.getName() + "]");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() {
        ServerSocket ss = serverSocket;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        for (JEUSTransport t : connections) {
            t.stop();
        }
    }

    /** live accepted connections */
    public int getConnectionCount() {
        return connections.size();
    }

    void removed(JEUSTransport transport) {
        connections.remove(transport);
    }

    private void acceptLoop(ServerSocket ss, Executor handlers) {
        while (!ss.isClosed()) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                pause();
                continue;
            }
            JEUSTransport transport = new JEUSTransport(s, handlers, this);
            connections.add(transport);
            TransportAcceptListener l = acceptListener;
            if (l == null || ss.isClosed()) {
                transport.stop();
                continue;
            }
            try {
                l.onAccept(this, transport);
            } catch (RuntimeException e) {
                transport.stop();
            }
        }
    }

    /** after a failed accept on an open socket, so that a lasting failure does not spin */
    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
