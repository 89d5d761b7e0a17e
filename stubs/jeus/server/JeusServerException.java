/* Stand-in for the JEUS server's checked exception. */
package jeus.server;

public class JeusServerException extends Exception {
    public JeusServerException(String message) {
        super(message);
    }
}
