/*
 * Filter identifiers, each paired with an integer code that getValue returns; the codes skip 1.
 */
package com.gardario.android.anywhere.audio;

public enum FilterType {
    Filter0(0),
    Filter2(2),
    Filter3(3);
    
    private int value;

    private FilterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
