/*
 * Lazily created singleton using double-checked locking; the volatile field makes the built
 * instance visible to other threads. Both flags return false unconditionally.
 */
package media.engine;

public class FeatureFlags {

    private static volatile FeatureFlags instance;

    private FeatureFlags() {}

    public static FeatureFlags getInstance() {
        if (instance == null) {
            synchronized (FeatureFlags.class) {
                if (instance == null) {
                    instance = new FeatureFlags();
                }
            }
        }
        return instance;
    }

    public boolean isDebugMode() {
        return false;
    }

    public boolean isMuted() {
        return false;
    }
}
