/*
 * Live-start outcomes with integer codes; UNKNOWN uses 255 rather than the next sequential value.
 */
package com.gardario.android.sdk.model;

public enum TVULiveState {

    SUCCESS(0),
    BUSY(1),
    UNKNOWN(255);

    private int state;

    TVULiveState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
