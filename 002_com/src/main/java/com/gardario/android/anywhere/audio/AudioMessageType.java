/*
 * Enum of audio message kinds, passed to AudioMessage's constructor; holds one constant.
 */
package com.gardario.android.anywhere.audio;

public enum AudioMessageType {
    AUDIO_MESSAGE_TYPE_CHANGE_AUDIO_CHANNEL_ICON;
}
