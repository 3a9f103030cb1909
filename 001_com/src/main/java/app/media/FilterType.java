/*
 * Three filter constants with the int values 0, 2 and 3, read through getValue.
 */
package app.media;

public enum  FilterType {
    Filter0(0),
    Filter2(2),
    Filter3(3);

    FilterType(int value) {
        this.value = value;
    }

    private int value;
    public int getValue() {
        return value;
    }
}
