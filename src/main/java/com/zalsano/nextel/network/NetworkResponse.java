package com.zalsano.nextel.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Response of Network.doRequest. The status code is read when the response arrives; the body is
 * read on demand from the connection, from its error stream for codes of 400 and above.
 */
public class NetworkResponse {

    /**
     * The connection the response came on, for reading response headers.
     */
    public HttpURLConnection connection;

    private final int responseCode;

    public NetworkResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.responseCode = connection.getResponseCode();
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The body stream. An error response without a body gives an empty stream.
     */
    public InputStream getInputStream() throws IOException {
        InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return in == null ? new ByteArrayInputStream(new byte[0]) : in;
    }

    /**
     * The whole body as UTF-8 text; "" when there is none. The body stream is closed afterwards;
     * the response headers stay readable through connection.
     */
    public String readResponse() throws IOException {
        InputStream in = getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
