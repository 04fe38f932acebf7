// Stand-in for the host platform's log factory: logs go to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String message, Object... args) {
                logger.info(format(message, args));
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Object... args) {
                logger.severe(format(message, args));
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }
        };
    }

    private static String format(String message, Object... args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(message, from, at).append(arg);
            from = at + 2;
        }
        return out.append(message.substring(from)).toString();
    }
}
