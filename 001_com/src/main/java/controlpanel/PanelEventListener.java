package controlpanel;

/**
 * Told about each touch or change inside a settings panel.
 */
public interface PanelEventListener {
    void onPanelEvent();
}
