/*
 * Lazily built singleton whose checks both return false; the nested holder class creates the
 * instance on the first getInstance call.
 */
package app.flags;

public class NamedFeature {
    private NamedFeature() {
    }

    public static NamedFeature getInstance() {
        return InstanceHolder.instance;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isAllowed(String name) {
        // Returns false for every name, null included.
        return false;
    }

    private static class InstanceHolder {
        private static final NamedFeature instance = new NamedFeature();
    }
}
