/*
 * Enumerates deployment environments, each carrying a fixed integer code from 0 to 5 that getValue
 * returns.
 */
package com.gardario.android.sdk.model;

public enum TVUEnvironment {

    ENVIRONMENT_US(0),
    ENVIRONMENT_CN(1),
    ENVIRONMENT_RD(2),
    ENVIRONMENT_QA(3),
    ENVIRONMENT_ALI(4),
    ENVIRONMENT_CCTV(5);

    private final int value;

    TVUEnvironment(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
