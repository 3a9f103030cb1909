/*
 * A thin wrapper over android.util.Log that gates each level on one bit of a global mask. It can
 * also prefix a message with the calling class, method and line. Each public method feeds a
 * per-level internal method. That method tests its bit and hands the message to printLog, which
 * resolves the tag and picks the output call.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
    public static final String TAG = "m";
    // Bit mask of enabled levels: 0x10 debug, 8 info, 4 warn, 2 error.
    private static int logLevel = 1;

    /**
     * The default of 1 sets none of the listed bits, so nothing is logged until this is called;
     * 0x1E enables all four levels. OkHttpUtils reads the mask only once, when it builds its
     * client.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void logDebug(String msg) {
        logDebugInternal(TAG, msg, false);
    }

    public static void logDebugWithTag(String tag, String msg) {
        logDebugInternal(tag, msg, false);
    }

    public static void logDebugWithTrace(String tag, String msg, boolean trace) {
        logDebugInternal(tag, msg, trace);
    }

    public static void logInfo(String tag, String msg) {
        logInfoInternal(tag, msg, false);
    }

    public static void logInfoWithTrace(String tag, String msg, boolean trace) {
        logInfoInternal(tag, msg, trace);
    }

    public static void logInfoWithThrowable(String tag, String msg, Throwable e) {
        if ((logLevel & 0x10) == 16) {
            Log.d(tag, msg, e);
        }
    }

    private static void logDebugInternal(String tag, String msg, boolean trace) {
        if ((logLevel & 0x10) == 16) {
            printLog(Log.DEBUG, tag, msg, trace);
        }
    }

    public static void logError(String tag, String msg) {
        logErrorInternal(tag, msg, false);
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable e) {
        if ((logLevel & 2) == 2) {
            Log.e(tag, msg, e);
        }
    }

    private static void logErrorInternal(String tag, String msg, boolean trace) {
        if ((logLevel & 2) == 2) {
            printLog(Log.ERROR, tag, msg, trace);
        }
    }

    public static void logError(String msg) {
        logErrorInternal(TAG, msg, false);
    }

    private static void logInfoInternal(String tag, String msg, boolean trace) {
        if ((logLevel & 8) == 8) {
            printLog(Log.INFO, tag, msg, trace);
        }
    }

    public static void logWarn(String tag, String msg) {
        logWarnInternal(tag, msg, false);
    }

    public static void logWarnDefault(String msg) {
        logWarnInternal(TAG, msg, false);
    }

    private static void logWarnInternal(String tag, String msg, boolean trace) {
        if ((logLevel & 4) == 4) {
            printLog(Log.WARN, tag, msg, trace);
        }
    }

    private static void printLog(int priority, String tag, String msg, boolean trace) {
        String logTag = resolveTag(tag);
        String logMsg = msg;
        if (trace) {
            // Index 3 counts a fixed number of frames up from printLog. Adding or removing a
            // wrapper method changes which caller is reported.
            StackTraceElement element = new Throwable().getStackTrace()[3];
            StringBuilder sb = new StringBuilder();
            // Through logDebugWithTrace, frames 0 to 3 are printLog, logDebugInternal,
            // logDebugWithTrace and its caller. That gives a message such as
            // "[Foo:(run:42)]---hello".
            sb.append("[").append(element.getClassName()).append(":(").append(element.getMethodName()).append(":").append(element.getLineNumber()).append(")]---").append(msg);
            logMsg = sb.toString();
        }
        if (priority == Log.ASSERT) {
            Log.wtf(logTag, logMsg);
        } else {
            Log.println(priority, logTag, logMsg);
        }
    }

    private static String resolveTag(String tag) {
        // A null, empty or whitespace-only tag falls back to the default TAG.
        if (TextUtils.isEmpty(tag) || isBlank(tag)) {
            return TAG;
        }
        return tag;
    }

    private static boolean isBlank(String cs) {
        int strLen;
        // Null and empty count as blank. Otherwise a string is blank only if every character is
        // whitespace, so " \t" is blank and " a " is not.
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
