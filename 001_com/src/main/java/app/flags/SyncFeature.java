/*
 * Lazily created singleton using double-checked locking; isEnabled always returns false.
 */
package app.flags;

public class SyncFeature {

    /**
     * volatile, so a thread that sees a non-null reference outside the lock also sees a fully
     * constructed object.
     */
    private static volatile SyncFeature instance;

    private SyncFeature() {
    }

    public static SyncFeature getInstance() {
        if (instance == null) {
            synchronized (SyncFeature.class) {
                if (instance == null) {
                    instance = new SyncFeature();
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return false;
    }
}
