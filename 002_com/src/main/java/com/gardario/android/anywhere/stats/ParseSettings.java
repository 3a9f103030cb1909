/*
 * One shared instance hands out a fresh Values object on each newSettings call, so callers never
 * share settings. The default frameRate uses integer division, so 1000 / 30 gives 33.
 */
package com.gardario.android.anywhere.stats;

public class ParseSettings {
    public static class Values {
        public long timestamp = 0;
        public int frameRate = 1000 / 30;
        public long delayNanos = 0;
        public int renderDelay = 0;
    }

    private final static ParseSettings INSTANCE = new ParseSettings();

    public static ParseSettings getInstance() {
        return INSTANCE;
    }

    public Values newSettings() {
        return new Values();
    }

    private ParseSettings() {
    }
}
