/*
 * Static logging facade that sends every call to one TaggedLogger with a fixed tag. Each level
 * method first checks whether that level is enabled, then writes to the Android log. It formats
 * the message with String.format only when arguments are given. On eng and userdebug builds every
 * level is on; otherwise the system's per-tag loggable level decides.
 */
package ru.garbetor.screenvideorecorder;

import android.os.Build;
import android.util.Log;

public class AppLog {

    /**
     * Shared by all static methods, so every message from the facade carries the same tag.
     */
    private final static TaggedLogger logger = new TaggedLogger("screenvideorecorder");

    public static void debug(String message, Object... args) {
        logger.debug(message, args);
    }

    public static void logException(String message, Throwable t) {
        logger.logException(message, t);
    }

    public static void error(String message, Object... args) {
        logger.error(message, args);
    }

    public static void info(String message, Object... args) {
        logger.info(message, args);
    }

    public static void verbose(String message, Object... args) {
        logger.verbose(message, args);
    }

    public static void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public static void wtf(String message, Object... args) {
        logger.wtf(message, args);
    }

    public static final class TaggedLogger {

        /**
         * Computed once when the class loads; when true, every isXxxLoggable check returns true
         * without consulting Log.isLoggable.
         */
        public static final boolean debugBuild =
            "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);

        public final String tag;

        public TaggedLogger(String tag) {
            this.tag = tag;
        }

        public void debug(String message, Object... args) {
            if (isDebugLoggable()) {
                // With no arguments the message is logged as is, so a literal percent sign is not
                // parsed as a format specifier. With arguments, "width %d" and 720 becomes "width
                // 720".
                if ((args == null) || (args.length == 0)) {
                    Log.d(tag, message);
                } else {
                    Log.d(tag, String.format(message, args));
                }
            }
        }

        /**
         * Passes the Throwable to Log.e so its stack trace is written too; this output is gated by
         * the error level, not a level of its own.
         */
        public void logException(String message, Throwable t) {
            if (isErrorLoggable()) {
                Log.e(tag, message, t);
            }
        }

        public void error(String message, Object... args) {
            if (isErrorLoggable()) {
                if ((args == null) || (args.length == 0)) {
                    Log.e(tag, message);
                } else {
                    Log.e(tag, String.format(message, args));
                }
            }
        }

        public void info(String message, Object... args) {
            if (isInfoLoggable()) {
                if ((args == null) || (args.length == 0)) {
                    Log.i(tag, message);
                } else {
                    Log.i(tag, String.format(message, args));
                }
            }
        }

        public boolean isDebugLoggable() {
            // Log.isLoggable reads the per-tag level setting; tags over 23 characters make it
            // throw on older Android releases, and this tag is 19 characters long.
            return debugBuild || Log.isLoggable(tag, Log.DEBUG);
        }

        public boolean isErrorLoggable() {
            return debugBuild || Log.isLoggable(tag, Log.ERROR);
        }

        public boolean isInfoLoggable() {
            return debugBuild || Log.isLoggable(tag, Log.INFO);
        }

        public boolean isVerboseLoggable() {
            return debugBuild || Log.isLoggable(tag, Log.VERBOSE);
        }

        public boolean isWarnLoggable() {
            return debugBuild || Log.isLoggable(tag, Log.WARN);
        }

        public boolean isWtfLoggable() {
            // The wtf level is gated by Log.ASSERT, the highest priority, so it is normally
            // enabled.
            return debugBuild || Log.isLoggable(tag, Log.ASSERT);
        }

        public void verbose(String message, Object... args) {
            if (isVerboseLoggable()) {
                if ((args == null) || (args.length == 0)) {
                    Log.v(tag, message);
                } else {
                    Log.v(tag, String.format(message, args));
                }
            }
        }

        public void warn(String message, Object... args) {
            if (isWarnLoggable()) {
                if ((args == null) || (args.length == 0)) {
                    Log.w(tag, message);
                } else {
                    Log.w(tag, String.format(message, args));
                }
            }
        }

        public void wtf(String message, Object... args) {
            if (isWtfLoggable()) {
                if ((args == null) || (args.length == 0)) {
                    // Depending on system configuration, Log.wtf may also report the event or end
                    // the process, unlike the other levels.
                    Log.wtf(tag, message);
                } else {
                    Log.wtf(tag, String.format(message, args));
                }
            }
        }
    }
}
