/* Stand-in for the JEUS transport: one connection to a peer server. */
package jeus.transport;

public interface Transport {
    void start() throws TransportException;

    void stop();

    boolean isRunning();

    boolean isConnected();

    /** the peer as "host:port" */
    String getRemoteAddress();

    void setTransportListener(MessageTransportListener listener);
}
