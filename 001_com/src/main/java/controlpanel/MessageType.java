/*
 * Kinds of message a PanelSetting can carry, adjustments or menu visibility.
 */
package controlpanel;

public enum MessageType {
    MESSAGE_TYPE_ADJUST_ZOOM,
    MESSAGE_TYPE_ADJUST_EXPOSURE,
    MESSAGE_TYPE_ADJUST_MIC,
    MESSAGE_TYPE_SHOW_MENU,
    MESSAGE_TYPE_HIDE_MENU,
}
