/*
 * Value object whose constructor takes a type and code but keeps neither.
 */
package com.gardario.android.anywhere.audio;

public class AudioMessage {

    public AudioMessage(AudioMessageType type, int iRet) {
    }
}
