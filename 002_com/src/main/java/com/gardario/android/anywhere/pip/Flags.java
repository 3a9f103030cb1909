/*
 * Holds one mutable global boolean, which the static initializer sets to false.
 */
package com.gardario.android.anywhere.pip;

public class Flags {
    public static boolean enabled;

    static {
        Flags.enabled = false;
    }
}
