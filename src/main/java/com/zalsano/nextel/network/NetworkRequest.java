package com.zalsano.nextel.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request for Network.doRequest: URL, method, headers and an optional text body.
 */
public class NetworkRequest {

    /**
     * RESET is not an HTTP verb that HttpURLConnection sends; Network sends it as a POST carrying
     * the header X-HTTP-Method-Override: RESET.
     */
    public enum Method {
        GET, POST, PUT, DELETE, RESET
    }

    private final String url;
    private final Method method;
    private final Map<String, String> headers;
    private String data;

    /**
     * A GET without headers.
     */
    public NetworkRequest(String url) {
        this(url, null, Method.GET, null);
    }

    public NetworkRequest(String url, Map<String, String> params, Method method) {
        this(url, params, method, null);
    }

    /**
     * params, when given, are appended to the URL as a URL-encoded query string. The headers map
     * is copied, so later changes to the caller's map do not affect this request.
     */
    public NetworkRequest(String url, Map<String, String> params, Method method, Map<String, String> headers) {
        this.url = appendParams(url, params);
        this.method = method == null ? Method.GET : method;
        this.headers = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
    }

    private static String appendParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.append(separator)
                        .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    public String getUrl() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getData() {
        return data;
    }

    /**
     * Request body, sent as UTF-8 text. Usually a JSON document.
     */
    public void setData(String data) {
        this.data = data;
    }
}
