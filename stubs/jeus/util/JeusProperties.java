/* Stand-in for the JEUS server properties: system properties with plain defaults. */
package jeus.util;

public class JeusProperties {
    /** Java EE compatibility test mode */
    public static boolean CTS_ENABLED = Boolean.getBoolean("jeus.cts.enabled");
}
