/*
 * Stand-in for the indoor-positioning SDK's Credentials (the SDK cannot be had): the API key the
 * app gives the SDK, sent with each request of the SDK's RestClient.
 */
package com.norlavik.service;

public class Credentials {

    private final String apiKey;

    public Credentials(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
