/*
 * Mutable record passed between stages: a texture id and that frame's pixel size.
 */
package com.gardario.android.anywhere.beauty;

public class FrameData {
    public int textureId;
    public int width;
    public int height;
}
