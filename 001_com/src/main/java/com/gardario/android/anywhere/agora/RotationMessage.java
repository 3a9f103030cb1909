/*
 * A mutable holder that pairs a rotation value with a message type, where the type enum has a
 * single constant.
 */
package com.gardario.android.anywhere.agora;

public class RotationMessage {

    private RotationMessageType rotationMessageType ;

    /**
     * Stored exactly as passed; there is no normalising to a 0–359 range.
     */
    private int rotation;

    public RotationMessage(RotationMessageType rotationMessageType, int rotation) {
        this.rotationMessageType = rotationMessageType;
        this.rotation = rotation;
    }

    public RotationMessageType getRotationMessageType() {
        return rotationMessageType;
    }

    public void setRotationMessageType(RotationMessageType rotationMessageType) {
        this.rotationMessageType = rotationMessageType;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public enum RotationMessageType{
        ROTATION_MESSAGE_TYPE
    }
}
