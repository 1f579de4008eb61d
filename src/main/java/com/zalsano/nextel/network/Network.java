package com.zalsano.nextel.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP access over java.net.HttpURLConnection.
 */
public class Network {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static final String SERVICE_HOST = "https://api.conference-app.example";
    private static final String[] PROVIDER_HOSTS = {"https://www.linkedin.com", "https://www.facebook.com",
            "https://graph.facebook.com", "https://www.googleapis.com"};

    public static final String METHOD_OVERRIDE_HEADER = "X-HTTP-Method-Override";

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends the request and waits for the status line. Any status, 304 and 4xx/5xx included, is
     * returned in the response for the caller to check; only a failed connection throws.
     */
    public static NetworkResponse doRequest(NetworkRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl(request.getUrl())).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);

        NetworkRequest.Method method = request.getMethod();
        if (method == NetworkRequest.Method.RESET) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty(METHOD_OVERRIDE_HEADER, method.name());
        } else {
            connection.setRequestMethod(method.name());
        }

        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        String data = request.getData();
        boolean sendsBody = data != null && method != NetworkRequest.Method.GET;
        // POST, PUT and RESET always carry a body, an empty one when no data is set, so the
        // request has a Content-Length.
        if (sendsBody || method == NetworkRequest.Method.POST || method == NetworkRequest.Method.PUT
                || method == NetworkRequest.Method.RESET) {
            byte[] body = sendsBody ? data.getBytes("UTF-8") : new byte[0];
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }

        return new NetworkResponse(connection);
    }

    /**
     * Downloads the response body into target, creating its folder when needed. A status other
     * than 2xx throws IOException and leaves no file behind.
     */
    /**
     * The one setting that points the app's service host (the host of the configurations URL)
     * at another machine, such as a test host: the system property nextel.serviceHost, e.g.
     * "http://127.0.0.1:8080". The sign-in providers' hosts that the code names go there too,
     * under their host name: https://www.linkedin.com/uas/... becomes
     * http://127.0.0.1:8080/www.linkedin.com/uas/... Unset, every URL stands as it is.
     */
    public static String serviceUrl(String url) {
        String host = System.getProperty("nextel.serviceHost");
        if (host == null) {
            return url;
        }
        if (url.startsWith(SERVICE_HOST)) {
            return host + url.substring(SERVICE_HOST.length());
        }
        for (String provider : PROVIDER_HOSTS) {
            if (url.startsWith(provider + "/")) {
                return host + url.substring("https:/".length());
            }
        }
        return url;
    }

    public static void downloadImage(File target, NetworkRequest request) throws IOException {
        download(target, request);
    }

    /**
     * Same as downloadImage, for any kind of file.
     */
    public static void downloadFile(File target, NetworkRequest request) throws IOException {
        download(target, request);
    }

    private static void download(File target, NetworkRequest request) throws IOException {
        NetworkResponse response = doRequest(request);
        int code = response.getResponseCode();
        if (code < 200 || code >= 300) {
            response.connection.disconnect();
            throw new IOException("HTTP " + code + " for " + request.getUrl());
        }

        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            response.connection.disconnect();
            throw new IOException("Cannot create folder " + parent);
        }

        InputStream in = response.getInputStream();
        OutputStream out = null;
        boolean done = false;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            done = true;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
            response.connection.disconnect();
            if (!done) {
                target.delete();
            }
        }
    }
}
