/*
 * Reads the peer ID from the native engine singleton, either in full or as its last eight
 * characters in lower case; the other methods return fixed values.
 */
package com.gardario.android.anywhere.peer;

import com.gardario.android.engine.TVUEngine;

/**
 * Helper class to retrieve the TVU PeerID in full or abbreviated form.
 */

public final class PeerIdHelper {
    public static boolean isPeerEnabled() {
        return false;
    }

    /**
     * Lowercases first and then takes the last 8 characters, so an ID shorter than 8 makes
     * substring throw.
     */
    public static String getShortPeerId() {
        String peerId = TVUEngine.getInstance().native_get_peerID().toLowerCase();
        return peerId.substring(peerId.length() - 8);
    }

    public static String getPeerId() {
        return TVUEngine.getInstance().native_get_peerID();
    }

    public static String getStubPeerId() {
        return "";
    }

    public static String getStubName() {
        return "";
    }
}
