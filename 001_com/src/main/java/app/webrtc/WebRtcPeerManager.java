/*
 * Creates and tracks WebRTC peer connections by remote peer name. Building an instance initializes
 * the shared connection factory once, with WebRtcCallInterface as observer. It also loads the two
 * TURN server addresses from preferences into static fields that createPeerConnection later reads.
 * Four static maps link names, PeerConnectionClient objects and PeerConnection objects in both
 * directions, and WebRtcCallInterface uses them to find whom to signal. Teardown is split between
 * closing a client locally and asking the signalling server to disconnect a peer.
 */
package app.webrtc;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.voip.PeerConfig;

import app.util.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class WebRtcPeerManager {

    /**
     * The name-to-client map is what the get, create and remove methods use. The reverse map and
     * the two connection maps are read by WebRtcCallInterface, and no method in this class writes
     * them.
     */
    public static HashMap<String, PeerConnectionClient> peerConnectionClients = new HashMap<>();
    public static HashMap<PeerConnectionClient, String> peerNames=new HashMap<>();
    public static HashMap<PeerConnection,PeerConnectionClient> connectionByPeer =new HashMap<>();
    public static HashMap<PeerConnectionClient, PeerConnection> peerByClient =new HashMap<>();

    private PeerConnectionClient.PeerConnectionOptions factoryOptions;

    /**
     * Shared by all instances and reloaded by each construction; createPeerConnection needs them
     * set, so an instance must be built first.
     */
    private static String iceServerUrl;
    private static String iceServerUsUrl;
    private Context context;

    public WebRtcPeerManager(Context context)
    {
        this.context = context;
        // The factory is initialized only when none exists, so later instances reuse it and leave
        // factoryOptions null.
        if (PeerConnectionClient.getFactory() == null) {
            LogUtil.logInfo("TVUWebRtcPeerManager","create peerConnectionFactory");
            factoryOptions = new PeerConnectionClient.PeerConnectionOptions(
                    false, false, false, false,
                    640, 480, 30, 1000,
                    "VP8", false, false, 64,
                    "OPUS", false, false, false,
                    false, false, false, true);
            PeerConnectionClient.getFactoryBuilder().initialize(context, factoryOptions, WebRtcCallInterface.getInstance());
        } else {
            LogUtil.logInfo("TVUWebRtcPeerManager","peerConnectionFactory is not null");
        }

        SharedPreferences preferences = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        // Saved values take priority; the string resources are only the defaults.
        iceServerUrl = preferences.getString("ICE_SERVER", context.getString(R.string.ice_server));
        iceServerUsUrl = preferences.getString("ICE_SERVER_US", context.getString(R.string.ice_server_us));
        LogUtil.logInfo("TVUWebRtcPeerManager", "iceServer = " + iceServerUrl + ", iceServerUS = " + iceServerUsUrl);
    }

    public static PeerConnectionClient getPeerConnectionClient(String name)
    {
        // A key mapped to null counts as missing, so getOrCreatePeerConnection creates a new
        // client for it.
        if(peerConnectionClients.containsKey(name)&&peerConnectionClients.get(name)!=null)
        {
            LogUtil.logInfo("TVUWebRtcPeerManager","peerConnectionClient is exist, value = " +peerConnectionClients.get(name)
                    +",its key is :"+name);
            return peerConnectionClients.get(name);
        }
        else
        {
            LogUtil.logInfo("TVUWebRtcPeerManager","peerConnectionClient is not exist");
            return null;
        }
    }

    public static PeerConnectionClient createPeerConnection(String name)
    {
        //构建peerConnectionParameters
        List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        // A missing turn: scheme is prepended, so host:3478 becomes turn:host:3478. Both TURN
        // entries share the same credentials.
        PeerConnection.IceServer server1 = new PeerConnection.IceServer(iceServerUrl.startsWith("turn:") ? iceServerUrl : "turn:" + iceServerUrl, "tvu", "tvu");
        PeerConnection.IceServer server2 = new PeerConnection.IceServer(iceServerUsUrl.startsWith("turn:") ? iceServerUsUrl : "turn:" + iceServerUsUrl, "tvu", "tvu");
        PeerConnection.IceServer stunServer = new PeerConnection.IceServer("stun:stun.l.google.com:19302");
        PeerConnection.IceServer stunServer1 = new PeerConnection.IceServer("stun:stun.sipgate.net");
        // The order is the two TURN servers first, then the two public STUN servers.
        iceServers.add(server1);
        iceServers.add(server2);
        iceServers.add(stunServer);
        iceServers.add(stunServer1);

        PeerConfig peerConnectionParameters = new PeerConfig(iceServers, false, null, null, null, null, null);

        //建立PeerConnection
        LogUtil.logInfo("TVUWebRtcPeerManager","webrtc createPeerConnection");
        PeerConnectionClient.forPeer(name).
                createPeerConnection(null, null, null, peerConnectionParameters);
        // The result is read back from peerConnectionClients rather than taken from the call
        // above, so it reflects whatever that call registered under the name.
        return peerConnectionClients.get(name);
    }

    /**
     * Reuses the client stored for the name if there is one; otherwise creates one, with the same
     * lookup rules as getPeerConnectionClient.
     */
    public static PeerConnectionClient getOrCreatePeerConnection(String name)
    {
        PeerConnectionClient peerConnectionClient;
        peerConnectionClient=getPeerConnectionClient(name);
        if (peerConnectionClient!=null)
        {
            LogUtil.logInfo("TVUWebRtcPeerManager","peerConnClient has former created"+"--->"+name);
            return peerConnectionClient;
        }
        else
        {
            LogUtil.logInfo("TVUWebRtcPeerManager","peerConnClient has not created.");
            peerConnectionClient=createPeerConnection(name);
            return peerConnectionClient;
        }
    }


    public void removePeerConnection(String name)
    {
        // Closes the client before removing it. Only the name-map entry is removed; the other
        // three maps keep theirs.
        if (peerConnectionClients.containsKey(name) && peerConnectionClients.get(name) != null) {
            if(peerConnectionClients.get(name)!=null) {
                LogUtil.logInfo("TVUWebRtcPeerManager","removePeerConnection:"+name);
                peerConnectionClients.get(name).close();
                peerConnectionClients.remove(name);
            }
        }
    }

    /**
     * 根据peerName断开与该peerName的连接
     * @param name
     */
    public void disconnectPeer(String name)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("to", name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        LogUtil.logInfo("TVUWebRtcPeerManager","disconnect request:"+json.toString());
        // Only asks the server, over the voice-call socket, to disconnect the peer. Nothing local
        // is closed, and with no socket nothing is sent.
        if(VoiceCallManager.getSocket()!=null)
            VoiceCallManager.getSocket().emit("disconnectpeer", json.toString());
    }

}
