/*
 * Log severities numbered from 0 for fatal up to 4 for debug, read back through getValue.
 */
package com.gardario.android.sdk.model;

public enum TVULogLevel {

    LOG_LEVEL_FATAL(0),
    LOG_LEVEL_ERROR(1),
    LOG_LEVEL_WARN(2),
    LOG_LEVEL_INFO(3),
    LOG_LEVEL_DEBUG(4);

    private final int value;

    TVULogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
