// Stand-in for the native engine (libtvuengine_jni and libjingle_peerconnection_so) behind
// com.gardario.android.engine.TVUEngine: a Robolectric shadow, registered in robolectric.properties,
// that keeps the engine's state in plain Java and calls back into TVUEngine as the native side does.
package com.gardario.android.stubs.engine;

import android.graphics.ImageFormat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.gardario.android.engine.TVUEngine")
public class ShadowTVUEngine {
    private static final Object LOCK = new Object();
    private static final String PEER_ID = String.format("0x%016X", new SecureRandom().nextLong());
    private static final Map<String, String> receivers = new LinkedHashMap<>(); // name -> peer id
    private static final Map<String, Object[]> config = new HashMap<>();
    private static final List<Message> messages = new ArrayList<>();
    private static final Deque<long[]> sent = new ArrayDeque<>(); // {wall ms, bytes, type} of the last minute
    private static final long[] frames = new long[2], bytes = new long[2]; // [0] audio, [1] video
    private static long ntpOffset, firstSendMs, firstPts, lastPts;
    private static String liveR;
    private static boolean p2pClient, synced = true;
    private static HttpServer server;

    /** One message handed to the message pipe. */
    public static final class Message {
        public final String to;
        public final int type;
        public final String json;

        Message(String to, int type, String json) {
            this.to = to;
            this.type = type;
            this.json = json;
        }
    }

    // ---- hooks for tests and the start command ----

    /** Makes a receiver known to the engine (what pairing with it does). */
    public static void addReceiver(String name, String peerId) {
        synchronized (LOCK) { receivers.put(name, peerId); }
    }

    /** Forgets receivers, live state, sent media, messages and the calls kept for config(); the engine stays set up. */
    public static void reset() {
        synchronized (LOCK) {
            receivers.clear();
            config.clear();
            messages.clear();
            sent.clear();
            frames[0] = frames[1] = bytes[0] = bytes[1] = 0;
            lastPts = 0;
            liveR = null;
            synced = true;
        }
    }

    /** Whether the engine's clock is synchronised (true after reset()); unsynchronised, postNTPOffset answers 0. */
    public static void setClockSynced(boolean on) {
        synchronized (LOCK) { synced = on; }
    }

    /** The receiver now live, or null. */
    public static String liveReceiver() {
        synchronized (LOCK) { return liveR; }
    }

    /** Messages written to the message pipe, oldest first. */
    public static List<Message> msgPipeMessages() {
        synchronized (LOCK) { return new ArrayList<>(messages); }
    }

    /** A message that comes in on the message pipe (e.g. from the Command Center), handed to the SDK as the engine does. */
    public static void receiveMessage(String json, int isMI, int tcmd) {
        ReflectionHelpers.callStaticMethod(engine(), "OnMsgInCallBack", ClassParameter.from(String.class, json),
                ClassParameter.from(int.class, isMI), ClassParameter.from(int.class, tcmd));
    }

    /** Arguments of the last call of a configuration native (e.g. "SetMsgPipeUrl"), or null. */
    public static Object[] config(String nativeName) {
        synchronized (LOCK) { return config.get(nativeName); }
    }

    /** Frames passed to sendFrame, by its type: 0 audio, 1 video. */
    public static long framesSent(int type) {
        synchronized (LOCK) { return frames[type]; }
    }

    private static void keep(String name, Object... args) {
        synchronized (LOCK) { config.put(name, args); }
    }

    // ---- lifecycle ----

    @Implementation
    protected static void __staticInitializer__() { // the static block, without loading the libraries
        ReflectionHelpers.setStaticField(engine(), "fpsForReceiver", -1);
    }

    @Implementation
    protected void setupEngine(Object engineThis) {
        // Offset in microseconds from the monotonic clock of frame timestamps to wall-clock time.
        synchronized (LOCK) { ntpOffset = System.currentTimeMillis() * 1000 - System.nanoTime() / 1000; }
    }

    @Implementation
    protected void finalizeEngine() {
        synchronized (LOCK) {
            ntpOffset = 0;
            liveR = null;
            if (server != null) server.stop(0);
            server = null;
        }
    }

    @Implementation
    protected void startAudio() { keep("audio", true); }

    @Implementation
    protected void stopAudio() { keep("audio", false); }

    @Implementation
    protected void startRecording() { keep("startRecording"); }

    @Implementation
    protected void sendFormatInput(int width, int height, int fps, boolean isScreen) {
        keep("sendFormatInput", width, height, fps, isScreen);
    }

    @Implementation
    protected void setCameraStatus(int status) { keep("setCameraStatus", status); }

    @Implementation
    protected void setEnableStereoEncode(boolean enable) { keep("setEnableStereoEncode", enable); }

    @Implementation
    protected String getPeerID() { return PEER_ID; }

    // ---- configuration ----

    @Implementation
    protected int SetPsUrl(String server, int isSsl) { keep("SetPsUrl", server, isSsl); return 0; }

    @Implementation
    protected int SetMsgPipeUrl(String host, int isRelease) { keep("SetMsgPipeUrl", host, isRelease); return 0; }

    @Implementation
    protected int SetTpdsUrl(String url) { keep("SetTpdsUrl", url); return 0; }

    @Implementation
    protected int SetTpcUrl(String url) { keep("SetTpcUrl", url); return 0; }

    @Implementation
    protected void SetLogLevel(int level) { keep("SetLogLevel", level); }

    @Implementation
    protected void SetModeType(int type) { keep("SetModeType", type); }

    @Implementation
    protected void SetWssCertificatePath(String path, boolean auth) { keep("SetWssCertificatePath", path, auth); }

    @Implementation
    protected void setUserServiceUrl(String url, String host) { keep("setUserServiceUrl", url, host); }

    @Implementation
    protected int setBlobInfo(String tpdsUrl, int hasNewStreamKey) {
        keep("setBlobInfo", tpdsUrl, hasNewStreamKey);
        return 0;
    }

    @Implementation
    protected int setTokenName(String name) { keep("setTokenName", name); return 0; }

    @Implementation
    protected void setTVUPath(String path, String sdcardPath) {
        new java.io.File(sdcardPath).mkdirs(); // the engine's picture folder, where the SDK saves snapshots too
        keep("setTVUPath", path, sdcardPath);
    }

    @Implementation
    protected void setSerial(String serial) { keep("setSerial", serial); }

    @Implementation
    protected void setTInfo(String rm, String vn, String dm, String dn, String ec, int audioInfo) {
        keep("setTInfo", rm, vn, dm, dn, ec, audioInfo);
    }

    @Implementation
    protected void getAndroidVersionName(String versionName) { keep("getAndroidVersionName", versionName); }

    @Implementation
    protected void needMsgpipeWaitMobileInit(int needWait) { keep("needMsgpipeWaitMobileInit", needWait); }

    @Implementation
    protected void changePassword(String password) { keep("changePassword", password); }

    @Implementation
    protected void setDebugInfoToTpds(String info) { keep("setDebugInfoToTpds", info); }

    @Implementation
    protected void setGpsInfo(double longitude, double latitude, float accuracy) {
        keep("setGpsInfo", longitude, latitude, accuracy);
    }

    // ---- receivers and live ----

    @Implementation
    protected String getRList() {
        synchronized (LOCK) { return String.join(",", receivers.keySet()); }
    }

    @Implementation
    protected String getRPeerID(String rName) {
        synchronized (LOCK) { return receivers.getOrDefault(rName, ""); }
    }

    @Implementation
    protected String getRName(String peerId) { return nameOf(peerId); }

    private static String nameOf(String peerId) {
        synchronized (LOCK) {
            for (Map.Entry<String, String> r : receivers.entrySet()) {
                if (r.getValue().equalsIgnoreCase(peerId)) return r.getKey();
            }
            return "";
        }
    }

    /** 0 until the engine is set up or while its clock is not synchronised, else the offset in microseconds. */
    @Implementation
    protected long postNTPOffset() {
        synchronized (LOCK) { return synced ? ntpOffset : 0; }
    }

    @Implementation
    protected long postNTPOffsetNow() {
        synchronized (LOCK) {
            return ntpOffset == 0 ? 0 : System.currentTimeMillis() * 1000 - System.nanoTime() / 1000;
        }
    }

    @Implementation
    protected void startOrStopR(String rName, int power) { live(rName, power); }

    private static void live(String rName, int power) {
        boolean known;
        synchronized (LOCK) {
            known = rName != null && receivers.containsKey(rName);
            if (known && power != 0) liveR = rName;
            else if (known && rName.equals(liveR)) liveR = null;
        }
        if (known) {
            ReflectionHelpers.callStaticMethod(engine(), "postLiveStatus",
                    ClassParameter.from(int.class, power), ClassParameter.from(String.class, rName));
        } else {
            ReflectionHelpers.callStaticMethod(engine(), "postWarningInfo",
                    ClassParameter.from(String.class, "Receiver:" + rName + " is not known"));
        }
    }

    private static Class<?> engine() {
        try {
            return Class.forName("com.gardario.android.engine.TVUEngine", false,
                    ShadowTVUEngine.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The engine's local control port on 127.0.0.1, opened on first use. */
    @Implementation
    protected int getHttpListenPort() {
        synchronized (LOCK) {
            try {
                if (server == null) {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    server.createContext("/T_CMD", ShadowTVUEngine::command);
                    server.start();
                }
                return server.getAddress().getPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** GET /T_CMD?A=LIVE&PEERID=..&FORCE=0 or A=STOPLIVE&PEERID=..: answers {errorcode, info}. */
    private static void command(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) params.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String action = params.getOrDefault("A", ""), name = nameOf(params.getOrDefault("PEERID", ""));
        int code = 0;
        String info = name;
        if (!action.equals("LIVE") && !action.equals("STOPLIVE")) {
            code = 1;
            info = "unknown command " + action;
        } else if (name.isEmpty()) {
            code = 2;
            info = "unknown receiver " + params.get("PEERID");
        } else {
            live(name, action.equals("LIVE") ? 1 : 0);
        }
        byte[] body = ("{\"errorcode\":" + code + ",\"info\":" + JSONObject.quote(info) + "}")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- media and statistics ----

    /** type 0 audio, 1 video, 2 stream header (width in len, height in pts, codec in flag). */
    @Implementation
    protected void sendFrame(ByteBuffer buffer, int len, int offset, long pts, int type, int flag) {
        if (type == 2) {
            keep("videoHeader", len, (int) pts, flag);
            return;
        }
        int t = type == 1 ? 1 : 0;
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            if (frames[0] + frames[1] == 0) firstSendMs = now;
            if (t == 1 && frames[1] == 0) firstPts = pts;
            if (t == 1) lastPts = pts;
            frames[t]++;
            bytes[t] += len;
            sent.add(new long[]{now, len, t});
            while (sent.peekFirst()[0] < now - 60_000) sent.removeFirst();
        }
    }

    /** {total, video, audio} kbit/s over the last {@code seconds} seconds. */
    @Implementation
    protected int[] getOutputSpeed(int seconds) {
        int s = Math.max(1, seconds);
        long from = System.currentTimeMillis() - s * 1000L;
        long[] b = new long[2];
        synchronized (LOCK) {
            for (long[] f : sent) if (f[0] >= from) b[(int) f[2]] += f[1];
        }
        int video = (int) (b[1] * 8 / 1000 / s), audio = (int) (b[0] * 8 / 1000 / s);
        return new int[]{video + audio, video, audio};
    }

    /** kbit/s of everything sent since the first frame. */
    @Implementation
    protected int getMuxRate() {
        synchronized (LOCK) {
            return (int) ((bytes[0] + bytes[1]) * 8 / Math.max(1000, System.currentTimeMillis() - firstSendMs));
        }
    }

    /** How far (ms) the video sent lags behind the wall clock since the first frame. */
    @Implementation
    protected int getLivingDelayTime() {
        synchronized (LOCK) {
            if (frames[1] == 0) return 0;
            return (int) Math.max(0, (System.currentTimeMillis() - firstSendMs) - (lastPts - firstPts));
        }
    }

    @Implementation
    protected long getVFramePts() {
        synchronized (LOCK) { return lastPts; }
    }

    // ---- message pipe ----

    @Implementation
    protected boolean IsMsgPipeConnectSuccess() {
        Object[] url = config("SetMsgPipeUrl");
        return url != null && url[0] != null && !((String) url[0]).isEmpty();
    }

    @Implementation
    protected void writeMsgPipe(String to, int type, String json) {
        synchronized (LOCK) { messages.add(new Message(to, type, json)); }
    }

    // ---- Wi-Fi P2P ----

    @Implementation
    protected void startWiFiP2pServer() { keep("p2pServer", true); }

    @Implementation
    protected void stopWiFiP2pServer() { keep("p2pServer", false); }

    @Implementation
    protected void startWiFiP2pClient(int groupOwnerIp) {
        keep("startWiFiP2pClient", groupOwnerIp);
        synchronized (LOCK) { p2pClient = true; }
    }

    @Implementation
    protected void stopWiFiP2pClient() { synchronized (LOCK) { p2pClient = false; } }

    @Implementation
    protected int haveActiveP2pClient() {
        synchronized (LOCK) { return p2pClient ? 1 : 0; }
    }

    // ---- frame conversions (4:2:0 layouts by RawFrame code or ImageFormat) ----

    private static final int YV12 = 0, I420 = 1, NV21 = 2, NV12 = 3;

    private static int layout(int format) {
        switch (format) {
            case YV12: case ImageFormat.YV12: return YV12;
            case NV21: case ImageFormat.NV21: return NV21;
            case NV12: case ImageFormat.YUV_420_888: return NV12;
            default: return I420;
        }
    }

    /** Index of the U (or V) sample of chroma block (cx, cy) in a w x h frame. */
    private static int chroma(int layout, int w, int h, int cx, int cy, boolean v) {
        int ys = w * h;
        if (layout == NV12 || layout == NV21) return ys + cy * w + cx * 2 + ((layout == NV21) != v ? 1 : 0);
        return ys + cy * (w / 2) + cx + ((layout == YV12) != v ? ys / 4 : 0);
    }

    /** Copies crop (x0, y0, cw, ch) of s into d, turned clockwise by rot, then mirrored / flipped. */
    private static void convert(byte[] s, int sl, int w, int h, int x0, int y0, int cw, int ch,
            byte[] d, int dl, int rot, boolean mirror, boolean flip) {
        boolean turn = rot == 90 || rot == 270;
        int ow = turn ? ch : cw, oh = turn ? cw : ch;
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                int px = ox, py = oy;
                if (rot == 90) { px = oy; py = ch - 1 - ox; }
                if (rot == 180) { px = cw - 1 - ox; py = ch - 1 - oy; }
                if (rot == 270) { px = cw - 1 - oy; py = ox; }
                if (mirror) px = cw - 1 - px;
                if (flip) py = ch - 1 - py;
                px += x0;
                py += y0;
                d[oy * ow + ox] = s[py * w + px];
                if ((ox & 1) == 0 && (oy & 1) == 0) {
                    d[chroma(dl, ow, oh, ox / 2, oy / 2, false)] = s[chroma(sl, w, h, px / 2, py / 2, false)];
                    d[chroma(dl, ow, oh, ox / 2, oy / 2, true)] = s[chroma(sl, w, h, px / 2, py / 2, true)];
                }
            }
        }
    }

    private static void convert(byte[] s, int sl, byte[] d, int dl, int w, int h, int rot, boolean mirror,
            boolean flip) {
        convert(s, sl, w, h, 0, 0, w, h, d, dl, rot, mirror, flip);
    }

    @Implementation
    protected void ConvertNV21ToI420(byte[] src, byte[] dst, int w, int h) {
        convert(src, NV21, dst, I420, w, h, 0, false, false);
    }

    @Implementation
    protected void ConvertI420ToNV12(byte[] src, byte[] dst, int w, int h) {
        convert(src, I420, dst, NV12, w, h, 0, false, false);
    }

    @Implementation
    protected void ConvertYV12ToNV12(byte[] src, byte[] dst, int w, int h) {
        convert(src, YV12, dst, NV12, w, h, 0, false, false);
    }

    @Implementation
    protected void ConvertToI420(byte[] src, byte[] dst, int cropX, int cropY, int w, int h,
            int cropW, int cropH, int rotation, int format) {
        convert(src, layout(format), w, h, cropX, cropY, cropW, cropH, dst, I420, rotation, false, false);
    }

    @Implementation
    protected void ConvertFromI420(byte[] src, byte[] dst, int w, int h, int format) {
        convert(src, I420, dst, layout(format), w, h, 0, false, false);
    }

    @Implementation
    protected void yuvRotateToNV12(byte[] src, byte[] dst, int w, int h, int degree, int format) {
        convert(src, layout(format), dst, NV12, w, h, degree, false, false);
    }

    @Implementation
    protected int I420Mirror(byte[] src, byte[] dst, int w, int h, boolean isYV12) {
        convert(src, isYV12 ? YV12 : I420, dst, I420, w, h, 0, true, false);
        return 0;
    }

    @Implementation
    protected int yuv420spMirror(byte[] src, byte[] dst, int w, int h, boolean isNV21) {
        convert(src, isNV21 ? NV21 : NV12, dst, NV12, w, h, 0, true, false);
        return 0;
    }

    @Implementation
    protected int yuv420spToI420Mirror(byte[] src, byte[] dst, int w, int h, int format) {
        convert(src, layout(format), dst, I420, w, h, 0, true, false);
        return 0;
    }

    @Implementation
    protected void yuv420Invert(byte[] src, byte[] dst, int w, int h, boolean isYV12) {
        convert(src, isYV12 ? YV12 : I420, dst, I420, w, h, 0, false, true);
    }

    @Implementation
    protected void yuv420InvertToNV12(byte[] src, byte[] dst, int w, int h, boolean isYV12) {
        convert(src, isYV12 ? YV12 : I420, dst, NV12, w, h, 0, false, true);
    }

    @Implementation
    protected void yuv420spInvert(byte[] src, byte[] dst, int w, int h, boolean isNV21) {
        convert(src, isNV21 ? NV21 : NV12, dst, NV12, w, h, 0, false, true);
    }

    @Implementation
    protected void yuv420spInvertToI420(byte[] src, byte[] dst, int w, int h, boolean isNV21) {
        convert(src, isNV21 ? NV21 : NV12, dst, I420, w, h, 0, false, true);
    }

    /** Scales each I420 plane; filter 0 takes the nearest sample, any other interpolates. */
    @Implementation
    protected void ScaleI420(byte[] src, byte[] dst, int sw, int sh, int dw, int dh, int filter) {
        scale(src, 0, sw, sh, dst, 0, dw, dh, filter);
        scale(src, sw * sh, sw / 2, sh / 2, dst, dw * dh, dw / 2, dh / 2, filter);
        scale(src, sw * sh * 5 / 4, sw / 2, sh / 2, dst, dw * dh * 5 / 4, dw / 2, dh / 2, filter);
    }

    private static void scale(byte[] s, int so, int sw, int sh, byte[] d, int dof, int dw, int dh, int filter) {
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                if (filter == 0) {
                    d[dof + y * dw + x] = s[so + (int) ((long) y * sh / dh) * sw + (int) ((long) x * sw / dw)];
                    continue;
                }
                float fx = Math.max(0, (x + 0.5f) * sw / dw - 0.5f), fy = Math.max(0, (y + 0.5f) * sh / dh - 0.5f);
                int x1 = (int) fx, y1 = (int) fy, x2 = Math.min(x1 + 1, sw - 1), y2 = Math.min(y1 + 1, sh - 1);
                float ax = fx - x1, ay = fy - y1;
                float top = (s[so + y1 * sw + x1] & 0xff) * (1 - ax) + (s[so + y1 * sw + x2] & 0xff) * ax;
                float bottom = (s[so + y2 * sw + x1] & 0xff) * (1 - ax) + (s[so + y2 * sw + x2] & 0xff) * ax;
                d[dof + y * dw + x] = (byte) Math.round(top * (1 - ay) + bottom * ay);
            }
        }
    }

    /** A frame without picture: every step-th chroma byte of the NV21 frame from offset on equals value. */
    @Implementation
    protected boolean checkSpecialScreen(byte[] data, int w, int h, int offset, int step, int value) {
        int end = Math.min(data.length, w * h * 3 / 2);
        for (int i = w * h + offset; i < end; i += Math.max(1, step)) {
            if ((data[i] & 0xff) != (value & 0xff)) return false;
        }
        return true;
    }

    /** RGBA bytes to BGRA bytes. */
    @Implementation
    protected void rgbToBgr(byte[] rgb, int w, int h, byte[] bgr) {
        for (int i = 0; i < w * h * 4; i += 4) {
            bgr[i] = rgb[i + 2];
            bgr[i + 1] = rgb[i + 1];
            bgr[i + 2] = rgb[i];
            bgr[i + 3] = rgb[i + 3];
        }
    }

    /** BGRA bytes to I420 (BT.601, video range). */
    @Implementation
    protected void bgrToI420(byte[] bgr, int w, int h, byte[] out) {
        int ys = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 4, b = bgr[i] & 0xff, g = bgr[i + 1] & 0xff, r = bgr[i + 2] & 0xff;
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (w / 2) + x / 2;
                    out[ys + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[ys + ys / 4 + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
