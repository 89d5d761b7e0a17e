/* Stand-in for the JEUS message catalogue: each code is its number, each level a java.util.logging.Level (no JEUS message text is known). */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_Session3 {
    public static final int _31000 = 31000;
    public static final Level _31000_LEVEL = Level.FINE;
    public static final int _31003 = 31003;
    public static final Level _31003_LEVEL = Level.FINE;
}
