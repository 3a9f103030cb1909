/*
 * Lazily created singleton, built under a class lock on the first getInstance call; isEnabled
 * always returns false.
 */
package app.lazy;

public class LazyFeature {

    /**
     * volatile, so the unlocked null check never sees a partly constructed instance.
     */
    private static volatile LazyFeature instance;

    private LazyFeature() {
    }

    public static LazyFeature getInstance() {
        if (instance == null) {
            synchronized (LazyFeature.class) {
                if (instance == null) {
                    instance = new LazyFeature();
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return false;
    }
}
