// Stand-in for the voice-call signalling server (pref VOIP_URL): socket.io (Engine.IO 4, by netty-socketio) on 127.0.0.1.
// "login" {username, passwd} names the connection after its peer id and acks {success}; call_request, call_response,
// offer, answer, ice and disconnectpeer {to, ...} go on as a JSON string to the peer logged in as "to", with "from" set
// to the sender's name in place of "to".
package com.gardario.android.stubs.servers;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class VoiceSignalStub {
    private static final String[] RELAYED = {"call_request", "call_response", "offer", "answer", "ice", "disconnectpeer"};
    private final Map<String, SocketIOClient> peers = new ConcurrentHashMap<>();
    private final SocketIOServer server;
    private final int port;

    VoiceSignalStub() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort(); // netty-socketio does not tell the port it bound, so a free one is chosen first
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("login", Object.class, (client, data, ack) -> {
            String name = json(data).has("username") ? json(data).get("username").getAsString() : "";
            if (!name.isEmpty()) {
                peers.put(name, client);
                client.set("peer", name);
            }
            ack.sendAckData(Map.of("success", !name.isEmpty()));
        });
        for (String event : RELAYED) {
            server.addEventListener(event, Object.class, (client, data, ack) -> {
                JsonObject o = json(data);
                SocketIOClient to = o.has("to") ? peers.get(o.remove("to").getAsString()) : null;
                if (to == null || !client.has("peer")) return;
                o.addProperty("from", client.<String>get("peer"));
                to.sendEvent(event, o.toString());
            });
        }
        server.addDisconnectListener(client -> peers.values().remove(client));
        server.start();
    }

    /** Value for pref VOIP_URL. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Peer ids logged in now. */
    public Set<String> loggedIn() {
        return new TreeSet<>(peers.keySet());
    }

    /** The SDK sends every payload as a JSON string; an object is taken too. */
    private static JsonObject json(Object data) {
        return data instanceof String s ? JsonParser.parseString(s).getAsJsonObject() : StubHttp.GSON.toJsonTree(data).getAsJsonObject();
    }
}
