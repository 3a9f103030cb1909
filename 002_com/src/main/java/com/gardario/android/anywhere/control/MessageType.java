/*
 * Seven control message kinds: screen on and off, zoom, exposure and mic adjustment, and menu show
 * or hide.
 */
package com.gardario.android.anywhere.control;

public enum MessageType {
    MESSAGE_TYPE_TURN_ON_SCREEN,
    MESSAGE_TYPE_TURN_OFF_SCREEN,
    MESSAGE_TYPE_ADJUST_ZOOM,
    MESSAGE_TYPE_ADJUST_EXPOSURE,
    MESSAGE_TYPE_ADJUST_MIC,
    MESSAGE_TYPE_SHOW_MENU,
    MESSAGE_TYPE_HIDE_MENU,
}
