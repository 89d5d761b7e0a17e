/* Stand-in for the JEUS message catalogue: each code is its number, each level a java.util.logging.Level (no JEUS message text is known). */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_LoginManager {
    public static final int _45001 = 45001;
    public static final Level _45001_LEVEL = Level.FINE;
    public static final int _45002 = 45002;
    public static final Level _45002_LEVEL = Level.FINE;
    public static final int _45101 = 45101;
    public static final Level _45101_LEVEL = Level.FINE;
    public static final int _45102 = 45102;
    public static final Level _45102_LEVEL = Level.FINE;
    public static final int _45103 = 45103;
    public static final Level _45103_LEVEL = Level.FINE;
    public static final int _45205 = 45205;
    public static final Level _45205_LEVEL = Level.FINE;
    public static final int _45206 = 45206;
    public static final Level _45206_LEVEL = Level.FINE;
    public static final int _45207 = 45207;
    public static final Level _45207_LEVEL = Level.FINE;
    public static final int _45211 = 45211;
    public static final Level _45211_LEVEL = Level.FINE;
    public static final int _45212 = 45212;
    public static final Level _45212_LEVEL = Level.FINE;
    public static final int _45213 = 45213;
    public static final Level _45213_LEVEL = Level.FINE;
    public static final int _45214 = 45214;
    public static final Level _45214_LEVEL = Level.FINE;
    public static final int _45215 = 45215;
    public static final Level _45215_LEVEL = Level.FINE;
    public static final int _45216 = 45216;
    public static final Level _45216_LEVEL = Level.FINE;
    public static final int _45217 = 45217;
    public static final Level _45217_LEVEL = Level.FINE;
    public static final int _45218 = 45218;
    public static final Level _45218_LEVEL = Level.FINE;
}
