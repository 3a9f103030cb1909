/*
 * Four rotation steps, each carrying its angle in degrees, which getDegrees returns.
 */
package com.gardario.android.anywhere.audio;

public enum Rotation {
    Rotate0(0), Rotate90(90), Rotate180(180), Rotate270(270);

    private int degrees;
    Rotation(int degrees) {
        this.degrees = degrees;
    }
    public int getDegrees() {
        return this.degrees;
    }
}
