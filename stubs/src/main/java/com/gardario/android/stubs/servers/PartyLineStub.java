// Stand-in for the party-line "uniform API" (base = pref UNIFORMAPI_URL, paths /uniformapi/<partyline[-env]|commentator>/...):
// parties with their members, behaviours (nicknames, talk-back keys, flip), pass codes, audio matrix, mix-audio mutes and
// chat history, kept in memory. An unknown party code is answered with "party does not exist" (82201504).
package com.gardario.android.stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PartyLineStub extends StubHttp {
    static final String OK = "0x0";
    static final String NO_PARTY = "82201504";
    static final String BAD_PASS_CODE = "80520107";

    public static final class Party {
        public final String code;
        public final long createTime = System.currentTimeMillis();
        /** Fields of the create body (title, type, appType, ...) and the settings served on join (channelProfile, ...). */
        public final JsonObject info = new JsonObject();
        /** The "status" object of the join result. */
        public final JsonObject status = new JsonObject();
        public String passCode;
        /** Member id of the owner (owner = true and managerRtils in the join result). */
        public String owner;
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        /** mark (rtil code) -> key -> value */
        public final Map<String, JsonObject> behaviors = new HashMap<>();
        /** rtil code -> rtil codes it does not hear */
        public final Map<Integer, List<Integer>> audioMatrix = new LinkedHashMap<>();
        public final Set<Integer> mixMuted = new LinkedHashSet<>();
        /** member id -> token of generateToken */
        public final Map<String, String> subTokens = new HashMap<>();
        public final List<Chat> chat = new ArrayList<>();

        Party(String code) {
            this.code = code;
        }

        JsonObject behavior(int rtil) {
            return behaviors.computeIfAbsent(String.valueOf(rtil), k -> new JsonObject());
        }

        String behavior(int rtil, String key) {
            return str(behavior(rtil), key);
        }
    }

    public static final class Member {
        public final int rtilCode;
        public final String memberId;
        public int role;
        public String tokenCode;
        public boolean online;
        /** conversation ("group" or the peer's rtil code) -> time it was last read */
        final Map<String, Long> lastRead = new HashMap<>();

        Member(int rtilCode, String memberId) {
            this.rtilCode = rtilCode;
            this.memberId = memberId;
        }
    }

    /** A chat message; to = null for the party's group chat. */
    public record Chat(long time, int from, Integer to, String text) {}

    private final Map<String, Party> parties = new LinkedHashMap<>();
    private int nextCode = 100001, nextRtil = 1001;
    /** What check answers: the env that goes into the path (partyline-<env>) and the cookie tags. */
    public String apiEnv = "", tagKey, tagValue, commentatorTagKey, commentatorTagValue;
    public final String appId = UUID.randomUUID().toString().replace("-", "");

    PartyLineStub() throws IOException {
    }

    /** Value for pref UNIFORMAPI_URL. */
    public String url() {
        return "http://" + hostPort();
    }

    /** A new party; passCode null or empty: none needed. Returns its code. */
    public synchronized String createParty(String title, String passCode) {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        Party p = newParty(body);
        p.passCode = passCode;
        return p.code;
    }

    public synchronized Party party(String code) {
        return parties.get(code);
    }

    /** Records a chat message (as the chat channel would); to = null for the group chat. */
    public synchronized void recordChat(String partyCode, int from, Integer to, String text) {
        parties.get(partyCode).chat.add(new Chat(System.currentTimeMillis(), from, to, text));
    }

    private Party newParty(JsonObject body) {
        Party p = new Party(String.valueOf(nextCode++));
        p.info.addProperty("type", "1");
        p.info.addProperty("channelProfile", "1");
        p.info.addProperty("resolution", "720p");
        p.info.addProperty("channelMode", "0");
        p.info.addProperty("lockName", "false");
        JsonObject quality = new JsonObject();
        quality.addProperty("width", "1280");
        quality.addProperty("height", "720");
        quality.addProperty("bitrate", "1500");
        quality.addProperty("fps", "30");
        p.info.add("joinQuality", quality);
        body.entrySet().forEach(e -> p.info.add(e.getKey(), e.getValue()));
        if ("16".equals(str(p.info, "appType"))) p.info.addProperty("type", "16"); // a party of this app is of type 16
        parties.put(p.code, p);
        return p;
    }

    @Override
    Object answer(String method, String path, String query, String body) {
        if (!path.startsWith("/uniformapi/") || path.contains("/userkkv/")) return null;
        String[] seg = path.split("/");
        String last = seg[seg.length - 1], prev = seg[seg.length - 2];
        if (prev.equals("queryByRtilCode")) {
            for (Party p : parties.values()) {
                Member m = p.members.get(Integer.valueOf(last));
                if (m != null) return reply(OK, "success", Map.of("accountId", m.memberId));
            }
            return reply(OK, "success", null);
        }
        if (prev.equals("onlineMembers")) {
            Party p = parties.get(last);
            if (p == null) return noParty();
            JsonArray list = new JsonArray();
            for (Member m : p.members.values()) {
                if (!m.online) continue;
                JsonObject o = memberJson(p, m);
                o.addProperty("excludeSpeakerCandidate", false);
                list.add(o);
            }
            JsonObject r = new JsonObject();
            r.add(p.code, list);
            return reply(OK, "success", r);
        }
        if (last.equals("check")) return check(query(query, "partyCode"));
        if (last.equals("getAll")) {
            Party p = parties.get(query(query, "partyCode"));
            if (p == null) return noParty();
            JsonArray r = new JsonArray();
            p.audioMatrix.forEach((rtil, muted) -> {
                JsonObject o = new JsonObject();
                o.addProperty("rtilCode", rtil);
                o.add("muteRtilCodes", GSON.toJsonTree(muted));
                r.add(o);
            });
            return reply(OK, "success", r);
        }
        if (last.equals("setList")) {
            JsonArray list = JsonParser.parseString(body).getAsJsonArray();
            for (JsonElement e : list) {
                if (parties.get(str(e.getAsJsonObject(), "annotation")) == null) return noParty();
            }
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                parties.get(str(o, "annotation")).behaviors.computeIfAbsent(str(o, "mark"), k -> new JsonObject())
                        .add(str(o, "key"), o.get("value"));
            }
            return reply(OK, "success", null);
        }
        JsonObject b = obj(body);
        switch (last) {
            case "page": return page(b);
            case "create": return reply(OK, "success", newParty(b).code);
            case "delete":
                for (JsonElement code : b.getAsJsonArray("idList")) parties.remove(code.getAsString());
                return reply(OK, "success", null);
            case "checkInvite": {
                Party p = parties.get(str(b, "partyCode"));
                if (p == null) return noParty();
                if (p.passCode != null && !p.passCode.isEmpty() && !p.passCode.equals(str(b, "invitePassCode")))
                    return reply(BAD_PASS_CODE, "invalid pass code", null);
                return reply(OK, "success", null);
            }
            case "join": case "listForMarkValue": case "getList": case "flipVideo": case "generateToken":
            case "command": case "muteMixAudio": case "unmuteMixAudio":
            case "getChatToken": case "listChatHistory": case "listChatRecord": case "isChannelUnRead":
                break;
            default:
                return null;
        }
        Party p = parties.get(str(b, b.has("annotation") ? "annotation" : "partyCode"));
        if (p == null) return noParty();
        int rtil = num(b, "rtilCode", 0);
        switch (last) {
            case "join": return join(p, b);
            case "listForMarkValue": {
                Map<String, String> r = new LinkedHashMap<>();
                for (String mark : str(b, "mark").split(",")) {
                    String v = str(p.behaviors.getOrDefault(mark.trim(), new JsonObject()), str(b, "key"));
                    if (v != null) r.put(mark.trim(), v);
                }
                return reply(OK, "success", r);
            }
            case "getList": {
                JsonObject r = new JsonObject();
                for (JsonElement mark : b.getAsJsonArray("markList")) {
                    JsonObject all = p.behaviors.get(mark.getAsString()), some = new JsonObject();
                    for (JsonElement key : b.getAsJsonArray("keyList")) {
                        if (all != null && all.has(key.getAsString())) some.add(key.getAsString(), all.get(key.getAsString()));
                    }
                    if (some.size() > 0) r.add(mark.getAsString(), some);
                }
                return reply(OK, "success", r);
            }
            case "flipVideo":
                p.behavior(rtil).add("flipVideo", b.get("degree"));
                return reply(OK, "success", null);
            case "generateToken": {
                String token = UUID.randomUUID().toString().replace("-", "");
                p.subTokens.put(str(b, "memberId"), token);
                return reply(OK, "success", Map.of("tokenCode", token));
            }
            case "command":
                p.members.values().forEach(m -> m.online = false);
                return reply(OK, "success", p.code);
            case "muteMixAudio":
                p.mixMuted.add(rtil);
                return reply(OK, "success", null);
            case "unmuteMixAudio":
                p.mixMuted.remove(rtil);
                return reply(OK, "success", null);
            case "getChatToken": {
                return reply(OK, "success", UUID.randomUUID().toString().replace("-", ""));
            }
            case "listChatHistory": return chatHistory(p, rtil, b);
            case "listChatRecord": {
                List<JsonObject> list = new ArrayList<>();
                for (Member m : p.members.values()) {
                    if (m.rtilCode == rtil) continue;
                    Long read = lastRead(p, rtil, String.valueOf(m.rtilCode));
                    JsonObject o = memberJson(p, m);
                    o.addProperty("lastReadTime", read);
                    o.addProperty("existUnRead", p.chat.stream().anyMatch(c -> c.from == m.rtilCode
                            && c.to != null && c.to == rtil && c.time > read));
                    list.add(o);
                }
                return reply(OK, "success", page(list, b));
            }
            default: { // isChannelUnRead
                long read = lastRead(p, rtil, "group");
                JsonObject r = new JsonObject();
                r.addProperty("lastReadTime", read);
                r.addProperty("existUnRead", p.chat.stream().anyMatch(c -> c.to == null && c.from != rtil && c.time > read));
                return reply(OK, "success", r);
            }
        }
    }

    private JsonObject check(String partyCode) {
        JsonObject r = new JsonObject();
        r.addProperty("apiEnv", apiEnv);
        r.addProperty("tagKey", tagKey);
        r.addProperty("tagValue", tagValue);
        r.addProperty("commentatorTagKey", commentatorTagKey);
        r.addProperty("commentatorTagValue", commentatorTagValue);
        Party p = partyCode == null ? null : parties.get(partyCode);
        if (p != null) r.addProperty("inviteMode", p.passCode == null || p.passCode.isEmpty() ? 1 : 3);
        return reply(OK, "success", r);
    }

    private JsonObject join(Party p, JsonObject b) {
        String memberId = str(b, "memberId");
        // The create call names no member: the device that created its party is the first to join it.
        if (p.owner == null && "16".equals(str(p.info, "appType"))) p.owner = memberId;
        Member m = p.members.values().stream().filter(x -> x.memberId.equals(memberId)).findFirst().orElse(null);
        if (m == null) {
            m = new Member(nextRtil++, memberId);
            p.members.put(m.rtilCode, m);
        }
        m.role = num(b, "role", 0);
        m.online = true;
        m.tokenCode = UUID.randomUUID().toString().replace("-", "");
        if (b.has("behaviors") && b.get("behaviors").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("behaviors")) {
                JsonObject o = e.getAsJsonObject();
                p.behavior(m.rtilCode).add(str(o, "key"), o.get("value"));
            }
        }
        JsonArray managers = new JsonArray();
        p.members.values().stream().filter(x -> x.memberId.equals(p.owner)).forEach(x -> managers.add(x.rtilCode));
        JsonObject r = p.info.deepCopy();
        r.addProperty("partyType", str(p.info, "type"));
        r.addProperty("tokenCode", m.tokenCode);
        r.addProperty("realPartyCode", p.code);
        r.addProperty("rtilCode", String.valueOf(m.rtilCode));
        r.addProperty("appId", appId);
        r.addProperty("id", p.code);
        r.addProperty("role", String.valueOf(m.role));
        r.addProperty("owner", memberId.equals(p.owner));
        r.add("managerRtils", managers);
        r.add("behavior", p.behavior(m.rtilCode).deepCopy());
        r.add("status", p.status.deepCopy());
        return reply(OK, "success", r);
    }

    private JsonObject page(JsonObject b) {
        String type = str(b, "partyType");
        List<JsonObject> list = new ArrayList<>();
        for (Party p : parties.values()) {
            if (type != null && !type.equals(str(p.info, "appType"))) continue;
            JsonObject o = p.info.deepCopy();
            o.addProperty("id", p.code);
            o.addProperty("partyCode", p.code);
            o.addProperty("code", p.code);
            o.addProperty("createTime", p.createTime);
            o.addProperty("deleteFalg", false);
            o.addProperty("appId", appId);
            list.add(o);
        }
        Comparator<JsonObject> byTime = Comparator.comparingLong(o -> o.get("createTime").getAsLong());
        list.sort("asc".equalsIgnoreCase(str(b, "sortDirection")) ? byTime : byTime.reversed());
        return reply(OK, "success", page(list, b));
    }

    private JsonObject chatHistory(Party p, int rtil, JsonObject b) {
        String peer = str(b, "chatRtilCode"); // left out for the group chat
        Integer to = peer == null ? null : Integer.valueOf(peer);
        List<JsonObject> list = new ArrayList<>();
        for (int i = p.chat.size() - 1; i >= 0; i--) { // newest first
            Chat c = p.chat.get(i);
            boolean mine = to == null ? c.to == null
                    : (c.from == rtil && to.equals(c.to)) || (c.from == to && c.to != null && c.to == rtil);
            if (!mine) continue;
            Member sender = p.members.get(c.from);
            JsonObject o = new JsonObject();
            o.addProperty("rtilCode", c.from);
            o.addProperty("nickName", p.behavior(c.from, "nickName"));
            o.addProperty("role", sender == null ? 0 : sender.role);
            o.addProperty("message", c.text);
            o.addProperty("createTime", c.time);
            list.add(o);
        }
        Member me = p.members.get(rtil);
        if (me != null) me.lastRead.put(to == null ? "group" : String.valueOf(to), System.currentTimeMillis());
        return reply(OK, "success", page(list, b));
    }

    private static long lastRead(Party p, int rtil, String conversation) {
        Member m = p.members.get(rtil);
        return m == null ? 0 : m.lastRead.getOrDefault(conversation, 0L);
    }

    private JsonObject memberJson(Party p, Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("rtilCode", m.rtilCode);
        o.addProperty("nickName", p.behavior(m.rtilCode, "nickName"));
        o.addProperty("organization", p.behavior(m.rtilCode, "organization"));
        o.addProperty("role", m.role);
        return o;
    }

    /** {total, hasNextPage, list} of page pageNum (from 1) of pageSize items. */
    private static JsonObject page(List<JsonObject> items, JsonObject b) {
        int size = num(b, "pageSize", 0) > 0 ? num(b, "pageSize", 0) : 10, from = (Math.max(1, num(b, "pageNum", 1)) - 1) * size;
        JsonArray list = new JsonArray();
        items.stream().skip(from).limit(size).forEach(list::add);
        JsonObject r = new JsonObject();
        r.addProperty("total", items.size());
        r.addProperty("hasNextPage", from + size < items.size());
        r.add("list", list);
        return r;
    }

    private static JsonObject noParty() {
        return reply(NO_PARTY, "party does not exist", null);
    }
}
