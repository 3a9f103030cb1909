/*
 * Callbacks for a panel opening, reporting a float progress, and closing.
 */
package controlpanel;

public interface PanelListener {
    void onOpen();

    void onProgress(float value);

    void onClose();
}
