package com.zalsano.nextel.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a server request made by a task: a status plus named response values such as
 * "error_code", "error_string", "id" or "code". A new result has status OK; tasks set ERROR or
 * NEED_AUTH when the request fails.
 */
public class RequestResult {

    public enum Status {
        OK, ERROR, NEED_AUTH
    }

    private Status status = Status.OK;

    private Map<String, String> response = new HashMap<>();

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setResponse(String key, String value) {
        response.put(key, value);
    }

    /**
     * The value stored under key, or null when none was set.
     */
    public String getValue(String key) {
        return response.get(key);
    }
}
