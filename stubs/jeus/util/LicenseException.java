/* Stand-in for the JEUS licence refusal. */
package jeus.util;

import jeus.server.JeusServerException;

public class LicenseException extends JeusServerException {
    public LicenseException(String message) {
        super(message);
    }
}
