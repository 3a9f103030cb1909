/*
 * Holds one process-wide boolean switch, public and writable, starting false.
 */
package app.flags;

public class FlagHolder {
    public static boolean enabled = false;
}
