// Stand-in for the real tracking server's request handling. The real server also commands vehicles,
// so it is not rebuilt; this is one request to the stand-in and the helpers to answer it.
package standin.server;

import com.google.gson.GsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request: its path, its query and form fields (decoded), its session user, and the reply. */
public final class Call {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    public final StandInServer server;
    public final State state;
    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form;
    final String body;
    final HttpExchange exchange;
    /** The logged-in user (an entry of "users"), or null on the paths that need no session. */
    public JsonObject user;
    boolean answered;

    Call(StandInServer server, HttpExchange exchange) throws IOException {
        this.server = server;
        this.state = server.state();
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        query = fields(exchange.getRequestURI().getRawQuery());
        body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        form = type != null && type.contains("x-www-form-urlencoded") ? fields(body) : new LinkedHashMap<>();
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A form field, else a query parameter, else null. */
    public String param(String name) {
        return form.containsKey(name) ? form.get(name) : query.get(name);
    }

    /** The value of a request cookie, or null. */
    public String cookie(String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    public void header(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    /** 200 {"success":true}. */
    public void ok() throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        json(200, o);
    }

    /** 200 {"success":true,"data":data}. */
    public void ok(JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", data);
        json(200, o);
    }

    /** The given code with {"success":false,"errorMsg":message}. */
    public void fail(int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("errorMsg", message);
        json(code, o);
    }

    public void json(int code, JsonElement json) throws IOException {
        send(code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    public void text(int code, String text) throws IOException {
        send(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int code, String contentType, byte[] bytes) throws IOException {
        answered = true;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "METHOD path?query form", decoded, as kept in {@link StandInServer#requests()}. */
    String line() {
        StringBuilder sb = new StringBuilder(method).append(' ').append(path);
        if (!query.isEmpty()) sb.append('?').append(join(query));
        if (!form.isEmpty()) sb.append(' ').append(join(form));
        else if (!body.isEmpty()) sb.append(' ').append(body);
        return sb.toString();
    }

    private static String join(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        map.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v));
        return sb.toString();
    }
}
