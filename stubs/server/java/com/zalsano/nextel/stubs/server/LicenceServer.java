// Replacement for the indoor-positioning SDK's licence server, which cannot be had: a small HTTP
// server on the loopback address that answers the SDK's licence check
// (GET /indoors/rest/auth/license, sent by LicenseRequest through RestClient) and always refuses
// it. Point the SDK at it with the system property nextel.indoorsLicenceServer = getBaseUrl().
package com.zalsano.nextel.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The licence server. Every licence request is refused with 403 and a JSON body naming the API key
 * and the library version it came with; every request is kept (see {@link #getRequests()}).
 * Other paths answer 404.
 */
public class LicenceServer {

    public static final String LICENCE_PATH = "/indoors/rest/auth/license";

    /** One licence request as it arrived. */
    public static final class Request {
        public final String method;
        public final String query;
        public final String apiKey;
        public final String userId;
        public final String sdkVersion;

        Request(String method, String query, String apiKey, String userId, String sdkVersion) {
            this.method = method;
            this.query = query;
            this.apiKey = apiKey;
            this.userId = userId;
            this.sdkVersion = sdkVersion;
        }
    }

    private final int requestedPort;
    private final List<Request> requests = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public LicenceServer(int port) {
        this.requestedPort = port;
    }

    public LicenceServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "licence-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** http://&lt;loopback&gt;:&lt;port&gt;/ */
    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (address.getAddress() instanceof Inet6Address ? "[" + host + "]" : host) + ":" + address.getPort() + "/";
    }

    /** The licence requests received so far, oldest first. */
    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!LICENCE_PATH.equals(path)) {
                send(exchange, 404, error("no such call: " + path));
                return;
            }
            String apiKey = exchange.getRequestHeaders().getFirst("x-indoors-api-key");
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(), apiKey,
                    exchange.getRequestHeaders().getFirst("x-indoors-uid"),
                    exchange.getRequestHeaders().getFirst("x-indoors-version"));
            synchronized (this) {
                requests.add(request);
            }
            JSONObject body = error("licence refused");
            body.put("apiKey", apiKey == null ? JSONObject.NULL : apiKey);
            body.put("libraryVersion", libraryVersion(request.query));
            send(exchange, 403, body);
        } catch (JSONException e) {
            send(exchange, 500, new JSONObject());
        } finally {
            exchange.close();
        }
    }

    private static Object libraryVersion(String query) {
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("library_version=")) {
                    return part.substring("library_version=".length());
                }
            }
        }
        return JSONObject.NULL;
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
