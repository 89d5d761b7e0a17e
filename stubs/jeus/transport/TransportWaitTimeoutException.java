/* Stand-in for the JEUS transport: no reply came within the request's timeout. */
package jeus.transport;

public class TransportWaitTimeoutException extends TransportException {
    public TransportWaitTimeoutException(String message) {
        super(message);
    }
}
