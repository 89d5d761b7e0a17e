/* Stand-in for the JEUS network layer: two servers connected to each other at once (never raised here). */
package jeus.net.connection;

public class CrossConnectionException extends Exception {
    public CrossConnectionException(String message) {
        super(message);
    }
}
