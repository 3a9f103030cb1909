/*
 * Receives a control MessageType or a float zoom level from its callers.
 */
package com.gardario.android.anywhere.control;

public class RemoteControlHandler {

    public void handleMessage(MessageType messageType) {
    }

    public void setZoomLevel(float zoomLevel) {
    }
}
