package jeus.servlet.sessionmanager.util;

import jeus.sessionmanager.util.SessionManagerUtil;

public class JeusSessionManagerUtil {
    /** the long as an int, clamped to the int range */
    public static int safeCasting(long value) {
        return SessionManagerUtil.safeCasting(value);
    }
}
