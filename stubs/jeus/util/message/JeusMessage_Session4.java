/* Stand-in for the JEUS message catalogue: each code is its number, each level a java.util.logging.Level (no JEUS message text is known). */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_Session4 {
    public static final int _47653 = 47653;
    public static final Level _47653_LEVEL = Level.FINE;
}
