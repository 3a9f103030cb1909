/*
 * Provides a single feature check that always reports false.
 */
package flags;

public class FeatureFlags {

    public static boolean isEnabled() {
        return false;
    }

}
