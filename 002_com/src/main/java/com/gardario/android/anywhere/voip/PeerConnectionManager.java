/*
 * Tracks WebRTC peer connections by remote peer name and builds new ones. Four static maps, shared
 * with SignalingClient, link names, PeerConnectionClient objects and PeerConnection objects in
 * both directions; SignalingClient follows connection to client to name to address its messages.
 * The constructor must run before createClient, because it loads the two TURN server addresses
 * that createClient reads. It also creates the shared connection factory once, with
 * SignalingClient as the listener for connection events. getOrCreateClient reuses a client found
 * by name and otherwise calls createClient.
 */
package com.gardario.android.anywhere.voip;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.LogUtils;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class PeerConnectionManager {

    /**
     * Keyed by remote peer name; a key mapped to null counts as absent in findClient and
     * removeClient.
     */
    public static HashMap<String, PeerConnectionClient> clientsByName = new HashMap<String, PeerConnectionClient>();

    public static HashMap<PeerConnectionClient, String> namesByClient = new HashMap<PeerConnectionClient, String>();

    public static HashMap<PeerConnection, PeerConnectionClient> clientsByConnection = new HashMap<PeerConnection, PeerConnectionClient>();

    public static HashMap<PeerConnectionClient, PeerConnection> connectionsByClient = new HashMap<PeerConnectionClient, PeerConnection>();

    private static String iceServerUrl;
    /* USA */
    private static String iceServerUsUrl;

    /**
     * Set only when this constructor creates the factory; it stays null when a factory already
     * exists.
     */
    private PeerConnectionClient.PeerConnectionParameters parameters;


    public PeerConnectionManager(Context context) {

        // The factory is process-wide, so only the first manager creates it and later ones reuse
        // it as it is.
        if (PeerConnectionClient.getPeerConnectionFactory() == null) {
            LogUtils.debug("AcmeWebRtcPeerManager", "create peerConnectionFactory");
            parameters = new PeerConnectionClient.PeerConnectionParameters(
                    false, false, false, false,
                    640, 480, 30, 1000, "VP8", false, false, 64, "OPUS",
                    false, false, false, false, false, false, true);


            PeerConnectionClient.getInstance().createPeerConnectionFactory(context, parameters, SignalingClient.getInstance());
        } else {
            LogUtils.debug("AcmeWebRtcPeerManager", "peerConnectionFactory is not null");
        }

        // Values saved in the private CONFIGURATION preferences win over the string resources.
        // Both statics are overwritten on each construction, so createClient uses the addresses
        // loaded by the most recent manager.
        SharedPreferences settings = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        iceServerUrl = settings.getString("ICE_SERVER", context.getString(R.string.ice_server));
        iceServerUsUrl = settings.getString("ICE_SERVER_US", context.getString(R.string.ice_server_us));
        LogUtils.debug("AcmeWebRtcPeerManager", "iceServer = " + iceServerUrl + ", iceServerUS = "+iceServerUsUrl);
    }


    public static PeerConnectionClient findClient(String peerName) {
        if (clientsByName.containsKey(peerName) && clientsByName.get(peerName) != null) {
            LogUtils.debug("AcmeWebRtcPeerManager", "peerConnectionClient is exist, value = " + clientsByName.get(peerName) + ",its key is :" + peerName);
            return clientsByName.get(peerName);
        } else {
            LogUtils.debug("AcmeWebRtcPeerManager", "peerConnectionClient is not exist");
            return null;
        }
    }


    public static PeerConnectionClient createClient(String peerName) {

        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();

        String url = "";
        // Adds the turn: scheme when it is missing, so a stored host:3478 becomes turn:host:3478
        // while turn:host:3478 is kept unchanged; the second address follows the same rule.
        if (iceServerUrl.startsWith("turn:")) {
            url = iceServerUrl;
        } else {
            url = "turn:" + iceServerUrl;
        }
        PeerConnection.IceServer myIceServer = new PeerConnection.IceServer(url, "<turn-username>", "<turn-password>");
        String urlUS = "";
        if (iceServerUsUrl.startsWith("turn:")) {
            urlUS = iceServerUsUrl;
        } else {
            urlUS = "turn:" + iceServerUsUrl;
        }
        PeerConnection.IceServer myIceServer2 = new PeerConnection.IceServer(
                urlUS, "<turn-username>", "<turn-password>");
        PeerConnection.IceServer googleDefaultStunServer = new PeerConnection.IceServer(
                "stun:stun.l.google.com:19302");
        PeerConnection.IceServer sipgateStunServer = new PeerConnection.IceServer(
                "stun:stun.sipgate.net");

        // The two configured TURN servers go first in the list, followed by the two public STUN
        // servers.
        iceServers.add(myIceServer);
        iceServers.add(myIceServer2);
        iceServers.add(googleDefaultStunServer);
        iceServers.add(sipgateStunServer);
        PeerConfig peerConfig = new PeerConfig(iceServers, false,
                null, null, null, null, null);
        LogUtils.debug("AcmeWebRtcPeerManager", "webrtc createPeerConnection");
        PeerConnectionClient.create(peerName).createPeerConnection(null, null, null, peerConfig);

        // The client is not taken from create's return value; this returns null unless the name
        // was entered into clientsByName during creation.
        return clientsByName.get(peerName);
    }


    /**
     * A name mapped to null is treated like a missing one, so a new client is created for it.
     */
    public static PeerConnectionClient getOrCreateClient(String peerName) {
        PeerConnectionClient client = findClient(peerName);

        if (client != null) {
            LogUtils.debug("AcmeWebRtcPeerManager", "peerConnClient has former created--->" + peerName);
            return client;
        }
        LogUtils.debug("AcmeWebRtcPeerManager", "peerConnClient has not created.");

        client = createClient(peerName);

        return client;
    }


    //	将其从client哈希表中移除
    public void removeClient(String peerName) {
        // Closes the client before dropping its name entry. Entries in namesByClient,
        // clientsByConnection and connectionsByClient are left as they are, and an unknown name
        // does nothing.
        if (clientsByName.containsKey(peerName)) {
            if (clientsByName.get(peerName) != null && clientsByName.get(peerName) != null) {
                LogUtils.debug("AcmeWebRtcPeerManager", "removePeerConnection:" + peerName);
                PeerConnectionClient peerConnection = clientsByName.get(peerName);
                peerConnection.close();
                clientsByName.remove(peerName);
            }
        }

    }

    //挂断peerName的通话
    public void disconnectPeer(String peerName) {
        // Sends a disconnectpeer event whose payload is the JSON text {"to": peerName}; when there
        // is no socket, the request is dropped without an error.
        JSONObject json = new JSONObject();
        try {
            json.put("to", peerName);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        LogUtils.debug("AcmeWebRtcPeerManager", "disconnect request:" + json.toString());
        if (WebRtcVoiceCall.getSocket() != null) {
            WebRtcVoiceCall.getSocket().emit("disconnectpeer", json.toString());
        }

    }


}
