/*
 * Four rotation constants, each holding its angle in degrees, from 0 to 270.
 */
package app.media;

public enum Rotation {
    Rotate0(0),
    Rotate90(90),
    Rotate180(180),
    Rotate270(270);

    Rotation(int degress) {
        this.degrees = degress;
    }

    private int degrees;

    public int getDegrees() {
        return degrees;
    }
}
