/* Stand-in for the JEUS transport: told of each connection a TransportServer accepts. */
package jeus.transport;

public interface TransportAcceptListener {
    void onAccept(TransportServer server, Transport transport);
}
