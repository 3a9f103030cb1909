package com.gardario.android.anywhere.keyboard;

/**
 * Listener for keyboard height changes.
 */
public interface KeyboardHeightListener {

    /**
     * <p>Callback called when the keyboard is opened or closed.</p>
     *
     * @param height      the height of the keyboard in pixels. The height will be equal to zero
     *                    when the keyboard is closed.
     * @param orientation the orientation either: Configuration.ORIENTATION_PORTRAIT
     *                    or Configuration.ORIENTATION_LANDSCAPE
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
