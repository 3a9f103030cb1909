package preview;

/**
 * Receives each frame a camera preview delivers.
 */
public interface FrameListener<T> {
    void onFrame(T frame);
}
