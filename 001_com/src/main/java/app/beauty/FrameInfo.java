/*
 * Mutable frame record holding a size and a GL texture id, passed between stages.
 */
package app.beauty;

public class FrameInfo {
    public int width;
    public int height;
    public int textureId;
}
