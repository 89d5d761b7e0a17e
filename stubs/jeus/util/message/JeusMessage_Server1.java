/* Stand-in for the JEUS message catalogue: each code is its number, each level a java.util.logging.Level (no JEUS message text is known). */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_Server1 {
    public static final int _823 = 823;
}
