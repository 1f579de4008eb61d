// Replacement for the event content server that cannot be had: one HTTP call as the handlers of
// ContentServer see it (method, path, query, headers, body) and the ways to answer it.
package com.zalsano.nextel.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Call {

    private final HttpExchange exchange;
    private final String base;
    private final String rest;
    private final Map<String, String> query = new LinkedHashMap<>();
    private String body;
    private int status;

    Call(HttpExchange exchange, String base, String prefix) {
        this.exchange = exchange;
        this.base = base;
        String path = exchange.getRequestURI().getPath();
        this.rest = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** The part of the path after the route's prefix, e.g. "5/account" for ".../update/5/account". */
    public String rest() {
        return rest;
    }

    /** A query parameter, URL-decoded; null when absent. */
    public String query(String name) {
        return query.get(name);
    }

    /** A request header (case-insensitive name); null when absent. */
    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public int intHeader(String name, int fallback) {
        String v = header(name);
        if (v == null) return fallback;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The request body as UTF-8 text ("" when there is none). */
    public String body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        return body;
    }

    /** The body as a JSON object; throws BadRequest when it is not one. */
    public JSONObject jsonBody() throws IOException {
        try {
            return new JSONObject(body());
        } catch (JSONException e) {
            throw new BadRequest("body is not a JSON object: " + e.getMessage());
        }
    }

    /** http://<loopback address>:<port> of this server; "{server}" in answers is replaced with it. */
    public String base() {
        return base;
    }

    /** The status answered so far (0 while unanswered). */
    int status() {
        return status;
    }

    /** Answers JSON text (an object or an array); "{server}" in it becomes the server's address. */
    public void json(int status, Object json) throws IOException {
        send(status, "application/json; charset=utf-8",
                json.toString().replace("{server}", base).getBytes(StandardCharsets.UTF_8));
    }

    public void error(int status, String message) throws IOException {
        json(status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    public void text(int status, String contentType, String text) throws IOException {
        send(status, contentType, text.replace("{server}", base).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers a status with no body (204, 304...). */
    public void empty(int status) throws IOException {
        this.status = status;
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** Answers 302, sending the client on to the address. */
    public void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        empty(302);
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        this.status = status;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    /** Thrown by a handler for a request it refuses; answered with the status (400 unless given). */
    public static class BadRequest extends IOException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public BadRequest(String message) {
            this(400, message);
        }

        public BadRequest(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
