/* Stand-in for the JEUS transport: receives what a peer sends over a Transport. */
package jeus.transport;

public interface MessageTransportListener {
    /** a one-way message (this stand-in sends none) */
    void onMessage(Transport transport, Object message) throws Exception;

    /** a request; the return value (null allowed) is the reply */
    Object onRequest(Transport transport, Request request) throws Exception;

    /** the peer went away or the connection failed */
    void onException(Transport transport, Exception e);
}
