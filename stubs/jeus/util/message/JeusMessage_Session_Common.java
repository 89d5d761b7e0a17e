/* Stand-in for the JEUS message catalogue: each code is its number, each level a java.util.logging.Level (no JEUS message text is known). */
package jeus.util.message;

import java.util.logging.Level;

public final class JeusMessage_Session_Common {
    public static final int _37060 = 37060;
    public static final Level _37060_LEVEL = Level.FINE;
    public static final int _37063 = 37063;
    public static final Level _37063_LEVEL = Level.FINE;
    public static final int _47652 = 47652;
    public static final Level _47652_LEVEL = Level.FINE;
    public static final int _47653 = 47653;
    public static final Level _47653_LEVEL = Level.FINE;
    public static final int _47654 = 47654;
    public static final Level _47654_LEVEL = Level.FINE;
    public static final int _47786 = 47786;
    public static final Level _47786_LEVEL = Level.FINE;
    public static final int _48000 = 48000;
    public static final Level _48000_LEVEL = Level.FINE;
    public static final int _49001 = 49001;
    public static final Level _49001_LEVEL = Level.FINE;
    public static final int _49002 = 49002;
    public static final Level _49002_LEVEL = Level.FINE;
    public static final int _49003 = 49003;
    public static final Level _49003_LEVEL = Level.FINE;
    public static final int _49004 = 49004;
    public static final Level _49004_LEVEL = Level.FINE;
    public static final int _49005 = 49005;
    public static final Level _49005_LEVEL = Level.FINE;
    public static final int _49010 = 49010;
    public static final Level _49010_LEVEL = Level.FINE;
    public static final int _49014 = 49014;
    public static final Level _49014_LEVEL = Level.FINE;
    public static final int _49017 = 49017;
    public static final Level _49017_LEVEL = Level.FINE;
}
