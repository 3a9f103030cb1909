/*
 * Measures frame rate: countFrame is called once per rendered frame and update turns the frames
 * counted since the previous update into fps, plus an average since reset. All methods are
 * synchronized, so counting and updating may run on different threads. For example, 30 frames over
 * 0.5 s gives fps 60.
 */
package app.common;

public class FpsCounter {

    private float fps;
    private float averageFps;
    private int frameCount;
    private int lastFrameCount;
    private long startNanos;
    private long lastNanos;

    public FpsCounter() {
        reset();
    }

    public synchronized FpsCounter reset() {
        // Back-dating the start by 1 ns keeps the first elapsed interval above zero, so the first
        // update never divides by zero.
        lastNanos = startNanos = System.nanoTime() - 1L;
        lastFrameCount = frameCount = 0;
        return this;
    }

    public synchronized void countFrame() {
        ++frameCount;
    }

    public synchronized FpsCounter update() {
        final long nanos = System.nanoTime();
        fps = (frameCount - lastFrameCount) * 1_000_000_000f
            / (nanos - lastNanos);

        lastFrameCount = frameCount;
        lastNanos = nanos;

        averageFps = frameCount * 1_000_000_000f
            / (nanos - startNanos);
        return this;
    }

    /** Return last updated fps */
    public synchronized float getFps() {
        return fps;
    }

    public synchronized float getAverageFps() {
        return averageFps;
    }
}
