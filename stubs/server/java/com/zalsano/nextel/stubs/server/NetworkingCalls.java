// Replacement for the event content server that cannot be had: the calls of the networking module: login, registration, profiles, messages, chat, invitations, suggest and swipe (issues 10, 11).
package com.zalsano.nextel.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

/** The content server's calls for the networking module: login, registration, profiles, messages, chat, invitations, suggest and swipe (issues 10, 11). */
class NetworkingCalls implements ContentServer.Extension {

    @Override
    public void install(ContentServer server) {
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
    }
}
