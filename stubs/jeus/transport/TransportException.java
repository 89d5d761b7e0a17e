/* Stand-in for the JEUS transport: a failed connect, send or request. */
package jeus.transport;

public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
