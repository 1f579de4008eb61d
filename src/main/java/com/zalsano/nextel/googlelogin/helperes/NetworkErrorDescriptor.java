/*
 * Carries the details of a failed request (code, error strings, raw body) together with the
 * request itself.
 */
package com.zalsano.nextel.googlelogin.helperes;

import com.zalsano.nextel.network.NetworkRequest;

public class NetworkErrorDescriptor{

    public int responseCode;
    public String error;
    public String errorDescription;
    public String rawResponse;

    private NetworkRequest networkRequest;

    /**
     * The request is set only here.
     */
    public NetworkErrorDescriptor(NetworkRequest networkRequest) {
        this.networkRequest = networkRequest;
    }

    public NetworkRequest getNetworkRequest() {
        return networkRequest;
    }
}
