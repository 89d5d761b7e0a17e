/* Stand-in for the JEUS message bundles: no message text is known, so a code is rendered as its number. */
package jeus.util.message;

import jeus.util.ErrorMsgManager;

public class JeusMessageBundles {
    public static String getMessage(int code) {
        return ErrorMsgManager.getLocalizedString(code);
    }
}
