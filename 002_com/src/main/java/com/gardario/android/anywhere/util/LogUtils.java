/*
 * Gates android.util.Log output by a bit mask held in logLevel. Each level method tests its bit,
 * then printLog replaces a blank tag with defaultTag and writes the entry. The two WithThrowable
 * methods test their bit but call Log directly, so their tags are never replaced. setLogLevel
 * changes the one static mask for every caller at once.
 */
package com.gardario.android.anywhere.util;

import android.text.TextUtils;

public class LogUtils {

    public final static String defaultTag = "k";

    // Bit mask: 0x10 debug, 8 info, 4 warn, 2 error
    private static int logLevel = 1;

    /**
     * The default mask of 1 sets none of the four level bits, so nothing is logged until this is
     * called; e.g. 0x1E (16+8+4+2) enables all four levels.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Same path as errorDefault below: errorInternal with defaultTag.
     */
    public static void errorDefaultTag(final String message) {
        errorInternal(defaultTag, message, false);
    }

    public static void debug(final String tag, final String message) {
        debugInternal(tag, message, false);
    }

    public static void debugWithThrowable(final String tag, final String message, Throwable tr) {
        // 0x10 is 16, so this holds only when the debug bit is set, whatever other bits are
        // present.
        if ((logLevel & 0x10) == 16) {
            android.util.Log.d(tag, message, tr);
        }
    }

    /**
     * Each of the four Internal methods passes withMethod on to printLog as its withCaller flag.
     */
    private static void debugInternal(final String tag, final String message, final boolean withMethod) {
        if ((logLevel & 0x10) == 16) {
            printLog(android.util.Log.DEBUG, tag, message, withMethod);
        }
    }

    public static void info(final String tag, final String message) {
        infoInternal(tag, message, false);
    }

    private static void infoInternal(final String tag, final String message, final boolean withMethod) {
        if ((logLevel & 8) == 8) {
            printLog(android.util.Log.INFO, tag, message, withMethod);
        }
    }

    public static void warn(final String tag, final String message) {
        warnInternal(tag, message, false);
    }

    private static void warnInternal(final String tag, final String message, final boolean withMethod) {
        if ((logLevel & 4) == 4) {
            printLog(android.util.Log.WARN, tag, message, withMethod);
        }
    }

    public static void errorDefault(final String message) {
        errorInternal(defaultTag, message, false);
    }

    public static void error(final String tag, final String message) {
        errorInternal(tag, message, false);
    }

    public static void errorWithThrowable(final String tag, final String message, Throwable tr) {
        if ((logLevel & 2) == 2) {
            android.util.Log.e(tag, message, tr);
        }
    }

    private static void errorInternal(final String tag, final String message, final boolean withMethod) {
        if ((logLevel & 2) == 2) {
            printLog(android.util.Log.ERROR, tag, message, withMethod);
        }
    }

    private static void printLog(final int level, final String tag, final String message,
                                 final boolean withCaller) {
        // Tag replacement happens only here, so only calls routed through printLog get it.
        final String tagToUse = resolveTag(tag);

        String messageToUse = message;
        if (withCaller) {
            final StackTraceElement s = new Throwable().getStackTrace()[4];
            messageToUse = new StringBuilder().append("[")
                    .append(s.getClassName()).append(":(")
                    .append(s.getMethodName()).append(":")
                    .append(s.getLineNumber()).append(")]").append("---")
                    .append(message).toString();
        }

        // ASSERT goes through wtf; every other priority is written through println at that
        // priority.
        if (level == android.util.Log.ASSERT) {
            android.util.Log.wtf(tagToUse, messageToUse);
        } else {
            android.util.Log.println(level, tagToUse, messageToUse);
        }
    }

    /**
     * Checks tag not null and not blank else uses {@link LogUtils#defaultTag}
     */
    private static String resolveTag(final String tag) {
        // If the tag is null, blank or just spaces we are going to use a common tag
        return TextUtils.isEmpty(tag) || isBlank(tag) ? defaultTag : tag;
    }

    /**
     * A null or all-whitespace string counts as blank, e.g. " \t" is blank and " a" is not.
     */
    private static boolean isBlank(final String str) {
        if (str == null) {
            return true;
        }

        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }
}
