/* Stand-in for the JEUS licence: no licensed edition is installed here, ever. */
package jeus.util;

public class Runner {
    /** the installed licence edition; 0: none */
    public static int getLicenseEdition() {
        return 0;
    }
}
