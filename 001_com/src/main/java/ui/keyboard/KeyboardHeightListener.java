/*
 * Receives a changed keyboard height together with the orientation value.
 */
package ui.keyboard;

public interface KeyboardHeightListener {
    void onKeyboardHeightChanged(int keyboardHeight, int orientation);
}
