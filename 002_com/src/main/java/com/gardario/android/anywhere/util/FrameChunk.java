/*
 * Plain holder for a byte array, a count and a timestamp.
 */
package com.gardario.android.anywhere.util;

public class FrameChunk {
    public byte[] data;
    public int count;
    public long timestamp;
}
