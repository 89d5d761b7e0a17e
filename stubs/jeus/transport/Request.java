/* Stand-in for the JEUS transport: a request received from a peer. */
package jeus.transport;

public interface Request {
    /** a jeus.util.ByteArray[], or the peer's server name in a JEUSPiggyBackRequest */
    Object getMessage();
}
