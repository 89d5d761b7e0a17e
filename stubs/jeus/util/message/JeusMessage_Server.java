/* Stand-in for the JEUS message catalogue: each code is its number, each level a java.util.logging.Level (no JEUS message text is known). */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_Server {
    public static final int _190 = 190;
    public static final Level _190_LEVEL = Level.FINE;
    public static final int _196 = 196;
    public static final Level _196_LEVEL = Level.FINE;
    public static final int _197 = 197;
    public static final Level _197_LEVEL = Level.FINE;
}
