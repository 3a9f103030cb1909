// Stand-in for the Command-Center user service "tvucc" (base = pref ALERT_URL cut after "tvucc"): sign-in sessions
// for the one account it is started with, pack-token pairing of that account, device names, pushes to external RTMP URLs,
// QR pairing with the codes it issues, and the environment it serves at token_enviroment.action.
package com.gardario.android.stubs.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class UserServiceStub extends StubHttp {
    static final String OK = "0x0";
    static final String DENIED = "0x80100001";   // wrong appkey, signature or account
    static final String NO_SESSION = "0x80100002";
    // codes that the pairing parsers know
    static final String PAIR_INVALID = "0x01", PAIR_ALREADY = "0x02", PAIR_PARAMS = "0x04", PAIR_REPEATED = "0x05";

    /** One push to an external URL: pack (tid), receiver (rid) and the decoded URL. */
    public record Push(String tid, String rid, String url) {}

    private final String appKey, appSecret, email, passwordHash;
    private final Set<String> sessions = new LinkedHashSet<>();
    private final Map<String, Set<String>> packTokens = new HashMap<>(); // pack -> receivers
    private final Map<String, String> packNames = new HashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    private final Map<String, String> pairCodes = new LinkedHashMap<>(); // code -> peer id paired with it (null: free)
    private final Map<String, JsonObject> devices = new HashMap<>(); // peer id -> body of its pairing
    private final JsonObject environment = new JsonObject();

    UserServiceStub(String appKey, String appSecret, String email, String password) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.email = email;
        this.passwordHash = hex("SHA-512", password);
    }

    /** Value for pref ALERT_URL. */
    public String alertUrl() {
        return "http://" + hostPort() + "/tvucc/newAlertPage.jsp";
    }

    public synchronized Set<String> sessions() {
        return new LinkedHashSet<>(sessions);
    }

    /** Pack peer id -> receiver ids paired with it (whatever session paired them). */
    public synchronized Map<String, Set<String>> packTokens() {
        Map<String, Set<String>> copy = new HashMap<>();
        packTokens.forEach((k, v) -> copy.put(k, new LinkedHashSet<>(v)));
        return copy;
    }

    public synchronized String packName(String packId) {
        return packNames.get(packId);
    }

    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }

    /** A new code for token_pair.action (what the QR code carries). */
    public synchronized String issuePairCode() {
        String code;
        do code = String.valueOf(ThreadLocalRandom.current().nextInt(10000000, 100000000)); while (pairCodes.containsKey(code));
        pairCodes.put(code, null);
        return code;
    }

    /** The peer id paired with this code, or null. */
    public synchronized String pairedWith(String code) {
        return pairCodes.get(code);
    }

    /** The pairing body a device sent ("device.name", "tokenDevice.phone", ...), or null. */
    public synchronized JsonObject pairedDevice(String peerId) {
        JsonObject d = devices.get(peerId);
        return d == null ? null : d.deepCopy();
    }

    /** The configuration served by token_enviroment.action (SuperTokenInfo keys); change it in place. */
    public JsonObject environment() {
        return environment;
    }

    @Override
    Object answer(String method, String path, String query, String body) {
        String op = path.substring(path.lastIndexOf('/') + 1);
        switch (op) {
            case "token_enviroment.action":
                return reply(OK, environment, null);
            case "token_pair.action":
                return pair(obj(body));
            case "accessSession": {
                JsonObject b = obj(body);
                if (!signed(b) || !email.equals(str(b, "email")) || !passwordHash.equals(str(b, "password")))
                    return reply(DENIED, "access denied", null);
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                return reply(OK, "success", session);
            }
            case "addPackToken": case "removePackToken": case "modifyPackName":
            case "startPushExternalUrl": case "stopPushExternalUrl":
                break;
            default:
                return null;
        }
        JsonObject b = obj(body);
        if (!signed(b)) return reply(DENIED, "access denied", null);
        String session = str(b, "session");
        if (!sessions.contains(session)) return reply(NO_SESSION, "session does not exist", null);
        switch (op) {
            case "addPackToken": case "removePackToken": {
                Set<String> receivers = packTokens.computeIfAbsent(str(b, "packId"), p -> new LinkedHashSet<>());
                for (JsonElement r : b.getAsJsonArray("receiverIds")) {
                    if (op.equals("addPackToken")) receivers.add(r.getAsString());
                    else receivers.remove(r.getAsString());
                }
                return reply(OK, "success", null);
            }
            case "modifyPackName":
                packNames.put(str(b, "packId"), str(b, "name"));
                return reply(OK, "success", null);
            default: {
                Push push = new Push(str(b, "tid"), str(b, "rid"),
                        new String(Base64.getMimeDecoder().decode(str(b, "rtmpUrl")), UTF_8));
                if (op.equals("startPushExternalUrl")) pushes.add(push);
                else if (!pushes.remove(push)) return reply(PAIR_PARAMS, "no such push", null);
                return reply(OK, "success", null);
            }
        }
    }

    private JsonObject pair(JsonObject b) {
        String peerId = str(b, "device.peerId"), code = str(b, "tokenCode.code");
        if (peerId == null || peerId.isEmpty() || code == null || code.isEmpty())
            return reply(PAIR_PARAMS, "parameter error", null);
        if (!pairCodes.containsKey(code)) return reply(PAIR_INVALID, "token invalid", null);
        String paired = pairCodes.get(code);
        if (peerId.equals(paired)) return reply(PAIR_ALREADY, "already paired", null);
        if (paired != null) return reply(PAIR_REPEATED, "code already used", null);
        pairCodes.put(code, peerId);
        devices.put(peerId, b);
        return reply(OK, "success", null);
    }

    private boolean signed(JsonObject b) {
        return appKey.equals(str(b, "appkey")) && hex("MD5", appSecret + str(b, "timestamp")).equals(str(b, "signature"));
    }

    static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
