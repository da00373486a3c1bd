/*
 * Wraps Android logging, putting the package prefix before every tag and formatting messages with
 * java.util.Formatter only when arguments are passed. Debug output is dropped unless
 * setDebug(true) has been called, while info, warning and error always log.
 */
package cn.com.gf.push.util;

import android.util.Log;

import java.util.Formatter;

public class LogUtil {
    final static String prefix = "cn.com.gf.push.";
    /**
     * Off by default, and one static flag serves all callers.
     */
    static boolean sDebugOn = false;

    public static void setDebug(boolean debugOn) {
        sDebugOn = debugOn;
    }

    public static void Debug(String tag, String format, Object... args) {
        if (sDebugOn) {
            // With no arguments the format string is logged as is, so a literal % in it is not
            // read as a format specifier.
            if (args != null && args.length > 0) {
                Log.d(prefix + tag, new Formatter().format(format, args).toString());
            } else {
                Log.d(prefix + tag, format);
            }
        }
    }

    public static void Info(String tag, String format, Object... args) {
        if (args != null && args.length > 0) {
            Log.i(prefix + tag, new Formatter().format(format, args).toString());
        } else {
            Log.i(prefix + tag, format);
        }
    }

    public static void Warning(String tag, String format, Object... args) {
        if (args != null && args.length > 0) {
            Log.w(prefix + tag, new Formatter().format(format, args).toString());
        } else {
            Log.w(prefix + tag, format);
        }
    }

    public static void Error(String tag, String format, Object... args) {
        if (args != null && args.length > 0) {
            Log.e(prefix + tag, new Formatter().format(format, args).toString());
        } else {
            Log.e(prefix + tag, format);
        }
    }
}
