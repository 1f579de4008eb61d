package com.zalsano.nextel.googlelogin.network;

import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Network helpers of the Google sign-in screens.
 */
public class Utils {

    /**
     * Downloads the body of a GET on url. A failed request or a status other than 2xx gives an
     * empty array, never null, so callers can hand the result straight to a decoder.
     */
    public static byte[] loadDataFromNet(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            NetworkResponse response = Network.doRequest(new NetworkRequest(url));
            try {
                int code = response.getResponseCode();
                if (code >= 200 && code < 300) {
                    InputStream in = response.getInputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                response.connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return out.toByteArray();
    }
}
