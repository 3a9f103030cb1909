/*
 * Process-wide mutable scale and offset, shared through static fields.
 */
package app.ui;

public class ScaleValues {
    public static float scale = 1.0f;
    public static float offset = 0;
}
