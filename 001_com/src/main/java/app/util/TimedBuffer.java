/*
 * A plain holder for a byte array with its timestamp and pixel size.
 */
package app.util;

public class TimedBuffer {
    public byte[] data;
    public long   timestamp;
    public int    width;
    public int    height;
}
