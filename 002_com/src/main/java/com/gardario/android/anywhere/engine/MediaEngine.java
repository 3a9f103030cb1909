/*
 * Gives out one shared MediaEngine, built lazily by the first getInstance call; the volatile field
 * and the second null check inside the lock stop two racing first callers from each building one.
 */
package com.gardario.android.anywhere.engine;

public class MediaEngine {
    private static volatile MediaEngine instance;

    private MediaEngine() {
    }

    public static MediaEngine getInstance() {
        if (instance == null) {
            synchronized (MediaEngine.class) {
                if (instance == null) {
                    instance = new MediaEngine();
                }
            }
        }
        return instance;
    }

    public void setAudioParams(int bitrate, int sampleRate, int channelConfig) {
    }

    public void pushData(byte[] data) {
    }
}
