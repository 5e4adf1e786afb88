/*
 * Routes java.util.logging output to logcat. enable detaches a named logger from its parent
 * handlers, sets its level from the tag's logcat setting, and adds a handler that reprints each
 * record. knownLoggers keeps logger names in insertion order.
 */
package unnamed;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Sends the library's java.util.logging loggers to android.util.Log under a tag each. */
public final class AndroidLog {
    /** Logger name to Log tag. */
    public static final Map knownLoggers = new LinkedHashMap();

    static {
        knownLoggers.put(OkHttpClient.class.getName(), "OkHttp");
        knownLoggers.put(TaskRunner.class.getName(), "OkHttpTaskRunner");
    }

    public static void enable(String loggerName, final String tag) {
        Logger logger = Logger.getLogger(loggerName);
        // Without this, records would also reach the parent loggers' handlers and could be printed
        // twice.
        logger.setUseParentHandlers(false);
        // The level is FINE if the tag is loggable at DEBUG, INFO if it is loggable only at INFO,
        // and WARNING otherwise.
        logger.setLevel(Log.isLoggable(tag, Log.DEBUG) ? Level.FINE : Log.isLoggable(tag, Log.INFO) ? Level.INFO : Level.WARNING);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                // Anything above INFO, such as WARNING or SEVERE, prints as WARN; exactly INFO
                // prints as INFO; FINE and lower print as DEBUG. Only getMessage is printed, so
                // record parameters and any attached throwable are dropped.
                Log.println(level > Level.INFO.intValue() ? Log.WARN : level == Level.INFO.intValue() ? Log.INFO : Log.DEBUG, tag, record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
