/*
 * Eagerly built singleton, created when the class initializes; isEnabled always returns false.
 */
package app.stub;

public class DisabledFeature {
    private static DisabledFeature instance = new DisabledFeature();

    public static DisabledFeature getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return false;
    }
}
