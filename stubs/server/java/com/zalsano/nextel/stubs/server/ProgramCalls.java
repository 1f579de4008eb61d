// Replacement for the event content server that cannot be had: the calls of program, speakers, events, polls, galleries, Twitter feed and auctions (issues 6, 7).
package com.zalsano.nextel.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

/** The content server's calls for program, speakers, events, polls, galleries, Twitter feed and auctions (issues 6, 7). */
class ProgramCalls implements ContentServer.Extension {

    @Override
    public void install(ContentServer server) {
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
    }
}
