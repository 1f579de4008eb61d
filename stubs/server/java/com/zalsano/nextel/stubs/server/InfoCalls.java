// Replacement for the event content server that cannot be had: the calls of info pages, notifications, push registration and settings (issue 5).
package com.zalsano.nextel.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

/** The content server's calls for info pages, notifications, push registration and settings (issue 5). */
class InfoCalls implements ContentServer.Extension {

    @Override
    public void install(ContentServer server) {
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
    }
}
