/* Stand-in for the JEUS logger: a java.util.logging.Logger that logs JEUS message codes. No JEUS message text is known, so a code is written as its number with its arguments. */
package jeus.util.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JeusLogger extends Logger {

    protected JeusLogger(String name) {
        super(name, null);
    }

    public static synchronized JeusLogger getLogger(String name) {
        Logger logger = LogManager.getLogManager().getLogger(name);
        if (logger == null) {
            logger = new JeusLogger(name);
            LogManager.getLogManager().addLogger(logger);
        }
        return (JeusLogger) logger;
    }

    /** logs a plain text at INFO */
    public void log(String message) {
        log(Level.INFO, message);
    }

    public void fine(String message, Throwable t) {
        log(Level.FINE, message, t);
    }

    /**
     * Logs message code {@code code} with its arguments. An Object[] argument is spread,
     * and a Throwable as the last argument is logged as the cause.
     */
    public void log(Level level, int code, Object... args) {
        if (!isLoggable(level)) {
            return;
        }
        List<Object> values = new ArrayList<Object>();
        Throwable thrown = null;
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (i == args.length - 1 && arg instanceof Throwable) {
                thrown = (Throwable) arg;
            } else if (arg instanceof Object[]) {
                for (Object o : (Object[]) arg) {
                    values.add(o);
                }
            } else {
                values.add(arg);
            }
        }
        log(level, "[" + code + "] " + values, thrown);
    }
}
