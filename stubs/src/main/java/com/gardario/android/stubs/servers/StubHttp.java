// Not a stand-in itself: the part shared by the HTTP stand-ins of this package. A JDK HttpServer on 127.0.0.1 at an
// ephemeral port answers each request with the JSON that the subclass makes of it (one request at a time).
package com.gardario.android.stubs.servers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import static java.nio.charset.StandardCharsets.UTF_8;

abstract class StubHttp {
    static final Gson GSON = new Gson();
    private final HttpServer server;

    StubHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** "127.0.0.1:port" of this server. */
    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The answer to one request, made into JSON; null for a path this server does not know (404). */
    abstract Object answer(String method, String path, String query, String body);

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Object answer;
            synchronized (this) {
                answer = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body);
            }
            if (answer == null) status = 404;
            out = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(UTF_8);
        } catch (RuntimeException e) { // a body that is not the JSON asked for
            status = 400;
            out = String.valueOf(e).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The envelope every service here answers with: {errorCode, errorInfo, result}. */
    static JsonObject reply(String code, Object info, Object result) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.add("errorInfo", GSON.toJsonTree(info));
        o.add("result", GSON.toJsonTree(result));
        return o;
    }

    static JsonObject obj(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key, int otherwise) {
        String s = str(o, key);
        return s == null || s.isEmpty() ? otherwise : Integer.parseInt(s);
    }

    static String query(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), UTF_8);
            }
        }
        return null;
    }
}
