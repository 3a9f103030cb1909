// Stand-in for the servers the SDK calls: starts the user service "tvucc" (UserServiceStub), the party-line uniform API
// (PartyLineStub) and the voice-call signalling (VoiceSignalStub) on 127.0.0.1 at ephemeral ports, with one call.
package com.gardario.android.stubs.servers;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubServers {
    public final UserServiceStub userService;
    public final PartyLineStub partyLine;
    public final VoiceSignalStub voice;

    private StubServers(UserServiceStub userService, PartyLineStub partyLine, VoiceSignalStub voice) {
        this.userService = userService;
        this.partyLine = partyLine;
        this.voice = voice;
    }

    /** Starts the three; the user service signs in only this account (appSecret signs, password in clear). */
    public static StubServers start(String appKey, String appSecret, String email, String password) throws IOException {
        StubServers s = new StubServers(new UserServiceStub(appKey, appSecret, email, password), new PartyLineStub(),
                new VoiceSignalStub());
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("label", "Global");
        env.put("PSIP", "127.0.0.1");
        env.put("PSPort", 3970);
        env.put("MSGPipeIP", "127.0.0.1");
        env.put("MSGPipePort", 443);
        env.put("TokenIP", "127.0.0.1");
        env.put("TokenPort", 80);
        env.put("BlobIP", "127.0.0.1");
        env.put("BlobPort", 443);
        env.put("AlertUrl", s.userService.alertUrl());
        env.put("UserUrl", "http://127.0.0.1/userservice");
        env.put("TPCUrl", "http://127.0.0.1/tp/tr/TransferServlet");
        env.put("TVUMe", "http://127.0.0.1/meservice");
        env.put("TPDS", "http://127.0.0.1/tp/servlet/TPDSService");
        env.put("WebRTC", s.voice.url());
        env.put("uniformapi", s.partyLine.url());
        StubHttp.GSON.toJsonTree(env).getAsJsonObject().entrySet().forEach(e -> s.userService.environment().add(e.getKey(), e.getValue()));
        return s;
    }

    /** The CONFIGURATION preferences to write so that the SDK calls the stand-ins. */
    public Map<String, String> prefs() {
        Map<String, String> prefs = new LinkedHashMap<>();
        prefs.put("ALERT_URL", userService.alertUrl());
        prefs.put("UNIFORMAPI_URL", partyLine.url());
        prefs.put("VOIP_URL", voice.url());
        return prefs;
    }
}
