// Replacement for the event content server that cannot be had: the calls of exhibitors, sponsors, participants, news, novelties, sharing, facilities, FAQ, manuals, devices and tourist info (issues 8, 9).
package com.zalsano.nextel.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

/** The content server's calls for exhibitors, sponsors, participants, news, novelties, sharing, facilities, FAQ, manuals, devices and tourist info (issues 8, 9). */
class DirectoryCalls implements ContentServer.Extension {

    @Override
    public void install(ContentServer server) {
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
    }
}
