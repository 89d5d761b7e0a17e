/* Stand-in for the JEUS network properties: system properties with plain defaults. */
package jeus.util.properties;

public class JeusNetProperties {
    /** the largest message the transport sends, in bytes */
    public static int MESSAGE_MAX_SIZE = Integer.getInteger("jeus.net.message.maxsize", 16 * 1024 * 1024);
}
