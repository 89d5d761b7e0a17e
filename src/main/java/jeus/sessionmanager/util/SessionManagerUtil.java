package jeus.sessionmanager.util;

public class SessionManagerUtil {
    /** the long as an int, clamped to the int range */
    public static int safeCasting(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }
}
