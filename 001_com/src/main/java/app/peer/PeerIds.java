/*
 * Reads the peer id from the engine singleton and holds a settable override id in a static field.
 * The default getters return fixed empty or false values.
 */
package app.peer;

import com.gardario.android.engine.TVUEngine;

/**
 * 一个帮助类，用于获取peerId
 */
@SuppressWarnings({"unused"})
public final class PeerIds {

    public static String getPeerIdSuffix() {
        // Lowercases the id and keeps its last 8 characters; an id shorter than 8 characters makes
        // substring throw StringIndexOutOfBoundsException.
        String peerId = TVUEngine.getInstance().native_get_peerID().toLowerCase();
        return peerId.substring(peerId.length() - 8);
    }

    public static String getPeerId() {
        return TVUEngine.getInstance().native_get_peerID();
    }

    public static boolean isDisabled() {
        return false;
    }

    public static String getDefaultToken() {
        return "";
    }

    public static String getDefaultName() {
        return "";
    }

    public static String getDefaultKey() {
        return "";
    }

    public static String getDefaultId() {
        return "";
    }

    /**
     * 可设置peerId
     */
    private static String overridePeerId;

    public static String getOverridePeerId() {
        return overridePeerId;
    }

    public static void setOverridePeerId(String peerId) {
        // Stored in a static field, so the value is shared process-wide and not tied to any
        // instance.
        overridePeerId = peerId;
    }
}
