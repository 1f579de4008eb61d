// Replacement for the event content server that cannot be had: the calls of beacons, floor maps and indoor navigation (issue 12).
package com.zalsano.nextel.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

/** The content server's calls for beacons, floor maps and indoor navigation (issue 12). */
class IndoorsCalls implements ContentServer.Extension {

    @Override
    public void install(ContentServer server) {
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
    }
}
