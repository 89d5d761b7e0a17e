/* Stand-in for the JEUS transport: a listening endpoint that accepts Transports. */
package jeus.transport;

public interface TransportServer {
}
