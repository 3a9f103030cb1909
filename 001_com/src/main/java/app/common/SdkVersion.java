/*
 * Each check compares Build.VERSION.SDK_INT with a platform version code and is true on that
 * release and any later one. isLollipopOrLater and isLollipopOrLaterCompat give the same result,
 * one directly and one through isSdkAtLeast.
 */
package app.common;

import android.os.Build;

/**
 * 这里进行SDK版本判断
 */
@SuppressWarnings("unused")
public final class SdkVersion {

    private static boolean isSdkAtLeast(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    public static boolean isJellyBeanOrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isJellyBeanMr1OrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isJellyBeanMr2OrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopOrLaterCompat() {
        return isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isMarshmallowOrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.M);
    }
}
