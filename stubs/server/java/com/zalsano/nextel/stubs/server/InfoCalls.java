// Replacement for the event content server that cannot be had: the calls of info pages, notifications, push registration and settings.
package com.zalsano.nextel.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The content server's calls for info pages, notifications, push registration and settings.
 * The notifications section of the diff (?section=notifications, the content's
 * "notifications" section), the push registration of the device (POST /devices, kept as
 * "devices") and the favourite messages (kept as "favoriteMessages") are ContentServer's own
 * calls; this class replaces the e-mail call with one that checks what the app sends:
 * <ul>
 * <li>POST {@value ContentServer#SEND_EMAIL} {"name","email","message","recipient"}: 200 and kept
 * as "emails" when every field has text, "email" is an address and "recipient" is the e-mail of a
 * participant of the content (of the event's own "participants" section or of any event's); 400
 * for a missing field or a malformed address, 404 for a recipient who is no participant.</li>
 * </ul>
 * It reads no keys of the content file but the sections.
 */
class InfoCalls implements ContentServer.Extension {

    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private ContentServer server;

    @Override
    public void install(ContentServer server) {
        this.server = server;
        server.route(ContentServer.SEND_EMAIL, true, this::email);
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
        // api.sendEmail is ContentServer's own key; the call behind it is this class's.
    }

    private void email(Call call) throws Exception {
        if (!"POST".equals(call.method())) {
            throw new Call.BadRequest(405, call.method() + " is not served here; use POST");
        }
        JSONObject body = call.jsonBody();
        for (String key : new String[]{"name", "email", "message", "recipient"}) {
            if (body.optString(key).trim().isEmpty()) throw new Call.BadRequest("no " + key);
        }
        if (!ADDRESS.matcher(body.getString("email").trim()).matches()) {
            throw new Call.BadRequest("not an e-mail address: " + body.getString("email"));
        }
        String recipient = body.getString("recipient").trim();
        if (!isParticipant(server.content(), recipient)) {
            call.error(404, "no participant with the e-mail " + recipient);
            return;
        }
        server.keep("emails", new JSONObject().put("name", body.getString("name")).put("email", body.getString("email"))
                .put("message", body.getString("message")).put("recipient", recipient));
        call.json(200, new JSONObject().put("sent", true));
    }

    private static boolean isParticipant(Content c, String email) {
        if (hasEmail(c.sections, email)) return true;
        for (Content.Sections event : c.accounts.values()) {
            if (hasEmail(event, email)) return true;
        }
        return false;
    }

    private static boolean hasEmail(Content.Sections sections, String email) {
        Map<Integer, JSONObject> participants = sections.get("participants");
        if (participants == null) return false;
        for (JSONObject record : participants.values()) {
            JSONObject fields = record.optJSONObject("fields");
            if (fields != null && fields.optString("email").trim().toLowerCase(Locale.ROOT).equals(email.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
