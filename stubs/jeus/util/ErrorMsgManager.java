/* Stand-in for the JEUS localized message catalogue: no message text is known, so a code is rendered as its number with its arguments. */
package jeus.util;

import java.util.Arrays;

public class ErrorMsgManager {
    public static String getLocalizedString(int code) {
        return "[" + code + "]";
    }

    public static String getLocalizedString(int code, Object arg) {
        return getLocalizedString(code, new Object[]{arg});
    }

    public static String getLocalizedString(int code, Object[] args) {
        return "[" + code + "] " + Arrays.toString(args);
    }
}
