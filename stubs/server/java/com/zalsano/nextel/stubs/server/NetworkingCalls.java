// Replacement for the event content server that cannot be had: the calls of the networking module: login, registration, profiles, messages, chat, invitations, suggest and swipe.
package com.zalsano.nextel.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The content server's calls for the networking module. The networking users are
 * the content file's "users" (ContentServer's external-login users) with their profile fields:
 * <pre>
 *   "users": [ {"id": 2001, "email", "password", "code": "CARLA", "name": "Carla Jansen",
 *               "first-name", "last-name", "insertion", "title", "company", "position", "sector",
 *               "expertise", "phone", "web-site", "address", "logo-id": 3, ...,
 *               "links": {"twitter": "screen name", "linkedin|facebook|google": "token"}} ]
 * </pre>
 * They are read when the server starts; then this class keeps them, with those the app registers,
 * their edits, passwords and account links. A changed file adds the users it did not have; a user
 * it no longer has is gone (the diff deletes it, its messages get 401). Calls
 * (prefix {@value #BASE}, all but images needing the EO-Event-Code):
 * <ul>
 * <li>POST users {"code","deviceId"}: {"id","code"} of the user with that code, else
 * {"error_id":1,"text"}. POST users {"name",...,"image-data":[bytes]}: registers a user, answers
 * {"id","code"} (a new 5-character code). Kept as "networkingLogins" / "networkingRegistrations".</li>
 * <li>POST users/social {"type":1..4,"token"}: {"id","code"} of the user who linked that account
 * (LinkedIn, Twitter screen name, Facebook, Google), else {"error_id":2,"text"}.</li>
 * <li>GET users/&lt;id&gt;: the profile with "code", "qrCodeId" and "qrCodeUrl" (a QR code PNG of
 * the code at images/qr-&lt;id&gt;.png). PUT users/&lt;id&gt;: edits it (the fields of the
 * registration; those left out are cleared), 204. POST users/&lt;id&gt; with X-HTTP-Method-Override:
 * RESET: back to the profile as the file or the registration gave it, links dropped, 204.</li>
 * <li>PUT users/&lt;id&gt;/image {"imageBase64"}: the user's photo ("" removes it), 204.
 * PUT users/&lt;id&gt;/password {"oldPassword","newPassword"}: 204, 403 for a wrong old password.</li>
 * <li>POST users/&lt;id&gt;/linkedin|twitter|facebook|google {"token" (twitter: "screenName"),
 * "rewrite"}: links the account (its profile URL shows in the users), 204; DELETE unlinks, 204
 * (404 when not linked).</li>
 * <li>GET messages/&lt;version&gt;: {"last-version","sections":[mm_messages]} newer than version.
 * POST messages {"author-id","text","tags","parentMessageId"}: 201; 401 (without an error_id) for an
 * author the server does not know (the app then logs out), 400 for an empty text. Kept as "messages".</li>
 * <li>GET private-messages/&lt;userId&gt;/&lt;v&gt;: the user's private messages (sent and received) as
 * mm_private_messages. POST private-messages {"senderId","text","recipientId"}: 201; 401 for an
 * unknown sender. Kept as "privateMessages".</li>
 * <li>GET invitations/&lt;userId&gt;: the invitations that user received. POST
 * invitations/&lt;authorId&gt; {"from","till","invitedIds","location-id"}: one meeting, one invitation
 * per invited user, 201. POST invitation-reviews/&lt;id&gt; {"invitedId","state":1|2}: answers the
 * meeting as a program. GET meetings/&lt;userId&gt;: [privateMeetings] of the accepted meetings of
 * the user (declined ones deleted). Kept as "invitations".</li>
 * <li>GET suggestions/&lt;userId&gt;: [{"id","mark"}] of the users that user has not rated yet, the
 * mark counting profile words they share. POST ratings/&lt;userId&gt; [{"id","state":1|2}]: kept as
 * "ratings"; GET matches/&lt;userId&gt;: ids of the users who liked that user back.</li>
 * </ul>
 * What other attendees did can also come from the content file (see {@link #fromFile}):
 * <pre>
 *   "networking": {"messages": [...], "privateMessages": [...], "invitations": [...], "ratings": [...]}
 * </pre>
 * The diff's networkingUsers section (with the logos of uploaded photos) always lists every user
 * as of now. External login (S-F) is answered from these users too, so a changed password holds.
 */
class NetworkingCalls implements ContentServer.Extension {

    static final String BASE = ContentServer.V3 + "/networking/";
    static final String USERS = BASE + "users";
    static final String MESSAGES = BASE + "messages";
    static final String PRIVATE_MESSAGES = BASE + "private-messages";
    static final String INVITATIONS = BASE + "invitations";
    static final String REVIEWS = BASE + "invitation-reviews";
    static final String MEETINGS = BASE + "meetings";
    static final String SUGGESTIONS = BASE + "suggestions";
    static final String RATINGS = BASE + "ratings";
    static final String MATCHES = BASE + "matches";
    static final String IMAGES = BASE + "images/";

    /** Fields of a user that the diff carries. */
    private static final String[] PUBLIC_FIELDS = {"name", "first-name", "last-name", "insertion", "title",
            "address", "sector", "expertise", "expertiseShort", "phone", "web-site", "position", "company",
            "logo-id", "location-id", "industry", "email", "linkedin-url", "linkedinFullname", "linkedinId",
            "location", "twitter-url", "facebook-url", "googleplusUrl", "description", "twitter-screen-name"};
    /** Fields a registration or an edit sets. */
    private static final String[] EDITABLE = {"name", "email", "company", "position", "first-name", "last-name",
            "insertion", "title", "address", "phone", "web-site", "sector", "expertise"};
    private static final String[] NETWORKS = {"linkedin", "twitter", "facebook", "google"};
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int FIRST_IMAGE_ID = 800001;
    private static final int FIRST_MEETING_ID = 90001;
    private static final int QR_ID_BASE = 700000;

    private final SecureRandom random = new SecureRandom();
    private ContentServer server;
    /** User id -> the user: public fields plus "id", "code", "password", "links" {network: token}. */
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    /** User id -> the user as the file or the registration gave it (what a reset goes back to). */
    private final Map<Integer, JSONObject> originals = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Set<Integer> removedImages = new HashSet<>();
    /** Ids of the content file's users seen so far, and of users gone since. */
    private final Set<Integer> fileUsers = new HashSet<>();
    private final Set<Integer> deletedUsers = new HashSet<>();
    private int nextImageId;
    private int nextMeetingId;

    @Override
    public void install(ContentServer server) {
        synchronized (this) {
            this.server = server;
            users.clear();
            originals.clear();
            images.clear();
            removedImages.clear();
            fileUsers.clear();
            deletedUsers.clear();
            nextImageId = FIRST_IMAGE_ID;
            nextMeetingId = FIRST_MEETING_ID;
        }
        server.route(USERS, true, this::users);
        server.route(MESSAGES, true, this::messages);
        server.route(PRIVATE_MESSAGES, true, this::privateMessages);
        server.route(INVITATIONS, true, this::invitations);
        server.route(REVIEWS, true, this::review);
        server.route(MEETINGS, true, this::meetings);
        server.route(SUGGESTIONS, true, this::suggestions);
        server.route(RATINGS, true, this::ratings);
        server.route(MATCHES, true, this::matches);
        server.route(IMAGES, false, this::image);
        server.route(ContentServer.EXTERNAL_LOGIN, true, this::externalLogin);
        server.liveSection("networkingUsers", this::usersSection);
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
        String s = "{server}";
        config.put("mb.userRegister", s + USERS);
        config.put("mb.userRegister-social", s + USERS + "/social");
        config.put("mb.userEdit", s + USERS + "/{id}");
        config.put("mb.userUpdateImage", s + USERS + "/{id}/image");
        config.put("mb.userUpdatePassword", s + USERS + "/{id}/password");
        config.put("mb.userLinkedin", s + USERS + "/{id}/linkedin");
        config.put("mb.userTwitter", s + USERS + "/{id}/twitter");
        config.put("mb.userFacebook", s + USERS + "/{id}/facebook");
        config.put("mb.userGooglePlus", s + USERS + "/{id}/google");
        config.put("mb.messageGetList", s + MESSAGES + "/{version}");
        config.put("mb.messagePost", s + MESSAGES);
        config.put("mb.privateMessageURL", s + PRIVATE_MESSAGES);
        config.put("api.networkingInvitationsUrl", s + INVITATIONS + "/{userId}");
        config.put("api.networkingInvitationsReview", s + REVIEWS + "/{invitationId}");
        config.put("api.networkingMeetingsUrl", s + MEETINGS + "/{userId}");
        config.put("api.swipeUsersList", s + SUGGESTIONS + "/{userId}");
        config.put("api.swipeRateUsersUrl", s + RATINGS + "/{userId}");
        config.put("api.swipeMatchedUsersUrl", s + MATCHES + "/{userId}");
    }

    // ------------------------------------------------------------------------------------ users

    /**
     * The users as of now, the content file's first: those it adds later join them, and those it
     * no longer has are gone (their sessions are refused, the diff deletes them).
     */
    private synchronized Map<Integer, JSONObject> users() throws JSONException {
        Set<Integer> inFile = new HashSet<>();
        for (JSONObject u : server.content().users) inFile.add(u.getInt("id"));
        for (Integer id : new ArrayList<>(fileUsers)) {
            if (inFile.contains(id)) continue;
            fileUsers.remove(id);
            JSONObject gone = users.remove(id);
            if (gone != null && images.remove(gone.optInt("logo-id", 0)) != null) removedImages.add(gone.optInt("logo-id"));
            deletedUsers.add(id);
        }
        for (JSONObject u : server.content().users) {
            int id = u.getInt("id");
            if (!fileUsers.add(id) || users.containsKey(id)) continue;
            deletedUsers.remove(id);
            JSONObject user = new JSONObject(u.toString());
            if (!user.has("name")) {
                String name = (user.optString("first-name") + " " + user.optString("last-name")).trim();
                if (!name.isEmpty()) user.put("name", name);
            }
            if (user.optJSONObject("links") == null) user.put("links", new JSONObject());
            users.put(id, user);
            originals.put(id, new JSONObject(user.toString()));
        }
        return users;
    }

    private synchronized JSONObject user(int id) throws JSONException {
        return users().get(id);
    }

    private JSONObject user(String id) throws JSONException {
        try {
            return user(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private synchronized Map<String, JSONObject> usersSection() throws JSONException {
        JSONArray updated = new JSONArray();
        JSONArray logos = new JSONArray();
        for (JSONObject user : users().values()) {
            updated.put(new JSONObject().put("fields", publicFields(user)));
            int logo = user.optInt("logo-id", 0);
            if (images.containsKey(logo)) {
                logos.put(new JSONObject().put("fields", new JSONObject().put("id", logo)
                        .put("link", "{server}" + IMAGES + logo + ".jpg")));
            }
        }
        JSONArray removed = new JSONArray();
        for (int id : removedImages) removed.put(id);
        JSONArray gone = new JSONArray();
        for (int id : deletedUsers) gone.put(id);
        Map<String, JSONObject> out = new LinkedHashMap<>();
        out.put("networkingUsers", new JSONObject().put("title", "networkingUsers").put("updated", updated)
                .put("deleted", gone));
        out.put("logos", new JSONObject().put("title", "logos").put("updated", logos).put("deleted", removed));
        return out;
    }

    private static JSONObject publicFields(JSONObject user) throws JSONException {
        JSONObject fields = new JSONObject().put("id", user.getInt("id"));
        for (String key : PUBLIC_FIELDS) {
            if (user.has(key)) fields.put(key, user.get(key));
        }
        return fields;
    }

    private static String displayName(JSONObject user) {
        String last = user.optString("last-name");
        if (last.isEmpty()) return user.optString("name");
        String insertion = user.optString("insertion");
        return last + ", " + (insertion.isEmpty() ? "" : insertion + " ") + user.optString("first-name");
    }

    private void users(Call call) throws Exception {
        String[] path = call.rest().replaceFirst("^/", "").split("/");
        if (path[0].isEmpty()) {
            requireMethod(call, "POST");
            JSONObject body = call.jsonBody();
            if (body.has("code")) {
                loginByCode(call, body);
            } else {
                register(call, body);
            }
            return;
        }
        if ("social".equals(path[0]) && path.length == 1) {
            requireMethod(call, "POST");
            socialLogin(call, call.jsonBody());
            return;
        }
        JSONObject user = user(path[0]);
        if (user == null) {
            failure(call, 404, 4, "no such user: " + path[0]);
            return;
        }
        if (path.length == 1) {
            String method = "POST".equals(call.method()) && call.header("X-HTTP-Method-Override") != null
                    ? call.header("X-HTTP-Method-Override") : call.method();
            switch (method) {
                case "GET":
                    profile(call, user);
                    break;
                case "PUT":
                    edit(call, user, call.jsonBody());
                    break;
                case "RESET":
                    reset(call, user);
                    break;
                default:
                    throw new Call.BadRequest(405, method + " is not served here; use GET, PUT or RESET");
            }
        } else if (path.length == 2 && "image".equals(path[1])) {
            requireMethod(call, "PUT");
            String base64 = call.jsonBody().optString("imageBase64");
            synchronized (this) {
                setImage(user, base64.isEmpty() ? null : Base64.getMimeDecoder().decode(base64));
            }
            server.keep("networkingImages", new JSONObject().put("userId", user.getInt("id")).put("bytes",
                    base64.isEmpty() ? 0 : Base64.getMimeDecoder().decode(base64).length));
            call.empty(204);
        } else if (path.length == 2 && "password".equals(path[1])) {
            requireMethod(call, "PUT");
            changePassword(call, user, call.jsonBody());
        } else if (path.length == 2 && java.util.Arrays.asList(NETWORKS).contains(path[1])) {
            requireMethod(call, "POST", "DELETE");
            link(call, user, path[1]);
        } else {
            call.error(404, "no such call: " + call.path());
        }
    }

    private void loginByCode(Call call, JSONObject body) throws Exception {
        String code = body.optString("code").trim();
        JSONObject found = null;
        synchronized (this) {
            for (JSONObject user : users().values()) {
                if (!user.optString("code").isEmpty() && user.optString("code").equalsIgnoreCase(code)) found = user;
            }
        }
        server.keep("networkingLogins", new JSONObject().put("code", code).put("deviceId", body.optString("deviceId"))
                .put("accepted", found != null));
        if (found == null) {
            failure(call, 404, 1, "no user with this code");
        } else {
            call.json(200, new JSONObject().put("id", found.getInt("id")).put("code", found.getString("code")));
        }
    }

    private void register(Call call, JSONObject body) throws Exception {
        if (body.optString("name").trim().isEmpty()) {
            failure(call, 400, 3, "a name is needed");
            return;
        }
        JSONObject user;
        synchronized (this) {
            int id = 1;
            for (int known : users().keySet()) id = Math.max(id, known + 1);
            user = new JSONObject().put("id", id).put("code", newCode()).put("links", new JSONObject());
            setFields(user, body);
            users.put(id, user);
            originals.put(id, new JSONObject(user.toString()));
        }
        server.keep("networkingRegistrations", publicFields(user).put("code", user.getString("code")));
        call.json(201, new JSONObject().put("id", user.getInt("id")).put("code", user.getString("code")));
    }

    /** Sets every editable field from the body (clearing those it leaves out) and the photo. */
    private void setFields(JSONObject user, JSONObject body) throws JSONException {
        for (String key : EDITABLE) {
            String value = body.optString(key).trim();
            if (value.isEmpty()) user.remove(key);
            else user.put(key, value);
        }
        JSONArray bytes = body.optJSONArray("image-data");
        byte[] image = null;
        if (bytes != null) {
            image = new byte[bytes.length()];
            for (int i = 0; i < image.length; i++) image[i] = (byte) bytes.getInt(i);
        }
        setImage(user, image);
    }

    private void setImage(JSONObject user, byte[] image) throws JSONException {
        int old = user.optInt("logo-id", 0);
        if (images.remove(old) != null) removedImages.add(old);
        if (image == null || image.length == 0) {
            user.remove("logo-id");
        } else {
            int id = nextImageId++;
            images.put(id, image);
            user.put("logo-id", id);
        }
    }

    private String newCode() throws JSONException {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 5; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            boolean used = false;
            for (JSONObject user : users().values()) used |= code.toString().equalsIgnoreCase(user.optString("code"));
            if (!used) return code.toString();
        }
    }

    private void socialLogin(Call call, JSONObject body) throws Exception {
        int type = body.optInt("type");
        String token = body.optString("token");
        JSONObject found = null;
        if (type >= 1 && type <= NETWORKS.length && !token.isEmpty() && !"null".equals(token)) {
            synchronized (this) {
                for (JSONObject user : users().values()) {
                    if (token.equals(user.getJSONObject("links").optString(NETWORKS[type - 1]))) found = user;
                }
            }
        }
        server.keep("networkingLogins", new JSONObject().put("type", type).put("deviceId", body.optString("deviceId"))
                .put("accepted", found != null));
        if (found == null) {
            failure(call, 404, 2, "no user has linked this account");
        } else {
            call.json(200, new JSONObject().put("id", found.getInt("id")).put("code", found.optString("code")));
        }
    }

    private void profile(Call call, JSONObject user) throws Exception {
        JSONObject out = publicFields(user);
        synchronized (this) {
            out.put("code", user.optString("code"));
            if (!user.optString("code").isEmpty()) {
                out.put("qrCodeId", QR_ID_BASE + user.getInt("id"));
                out.put("qrCodeUrl", "{server}" + IMAGES + "qr-" + user.getInt("id") + ".png");
            }
        }
        call.json(200, out);
    }

    private void edit(Call call, JSONObject user, JSONObject body) throws Exception {
        if (body.optString("name").trim().isEmpty()) {
            failure(call, 400, 3, "a name is needed");
            return;
        }
        synchronized (this) {
            setFields(user, body);
        }
        server.keep("networkingEdits", publicFields(user));
        call.empty(204);
    }

    private void reset(Call call, JSONObject user) throws Exception {
        int id = user.getInt("id");
        synchronized (this) {
            JSONObject original = new JSONObject(originals.get(id).toString());
            original.put("password", user.opt("password"));
            int logo = user.optInt("logo-id", 0);
            if (logo != original.optInt("logo-id", 0) && images.remove(logo) != null) removedImages.add(logo);
            users.put(id, original);
        }
        server.keep("networkingResets", new JSONObject().put("userId", id));
        call.empty(204);
    }

    private void changePassword(Call call, JSONObject user, JSONObject body) throws Exception {
        String newPassword = body.optString("newPassword");
        synchronized (this) {
            if (!user.has("password") || !user.getString("password").equals(body.optString("oldPassword"))) {
                failure(call, 403, 5, "the old password is wrong");
                return;
            }
            if (newPassword.isEmpty()) {
                failure(call, 400, 6, "a new password is needed");
                return;
            }
            user.put("password", newPassword);
        }
        server.keep("passwordChanges", new JSONObject().put("userId", user.getInt("id")));
        call.empty(204);
    }

    private void link(Call call, JSONObject user, String network) throws Exception {
        synchronized (this) {
            JSONObject links = user.getJSONObject("links");
            if ("DELETE".equals(call.method())) {
                if (links.remove(network) == null) {
                    failure(call, 404, 7, "no " + network + " account is linked");
                    return;
                }
                for (String key : profileKeys(network)) user.remove(key);
            } else {
                JSONObject body = call.jsonBody();
                String token = body.optString("twitter".equals(network) ? "screenName" : "token");
                if (token.isEmpty() || "null".equals(token)) {
                    failure(call, 400, 8, "no account given");
                    return;
                }
                links.put(network, token);
                String account = "twitter".equals(network) ? token : Integer.toHexString(token.hashCode());
                switch (network) {
                    case "linkedin":
                        user.put("linkedin-url", "https://www.linkedin.com/in/" + account);
                        user.put("linkedinId", account);
                        user.put("linkedinFullname", user.optString("name"));
                        break;
                    case "twitter":
                        user.put("twitter-url", "https://twitter.com/" + account);
                        user.put("twitter-screen-name", account);
                        break;
                    case "facebook":
                        user.put("facebook-url", "https://www.facebook.com/" + account);
                        break;
                    default:
                        user.put("googleplusUrl", "https://plus.google.com/" + account);
                        break;
                }
            }
        }
        server.keep("accountLinks", new JSONObject().put("userId", user.getInt("id")).put("network", network)
                .put("linked", !"DELETE".equals(call.method())));
        call.empty(204);
    }

    private static String[] profileKeys(String network) {
        switch (network) {
            case "linkedin":
                return new String[]{"linkedin-url", "linkedinId", "linkedinFullname"};
            case "twitter":
                return new String[]{"twitter-url", "twitter-screen-name"};
            case "facebook":
                return new String[]{"facebook-url"};
            default:
                return new String[]{"googleplusUrl"};
        }
    }

    private void externalLogin(Call call) throws Exception {
        requireMethod(call, "POST");
        JSONObject body = call.jsonBody();
        JSONObject found = null;
        synchronized (this) {
            for (JSONObject user : users().values()) {
                if (user.optString("email").equalsIgnoreCase(body.optString("email").trim())
                        && user.has("password") && user.getString("password").equals(body.optString("password"))) {
                    found = user;
                }
            }
        }
        server.keep("logins", new JSONObject().put("email", body.optString("email")).put("deviceId", body.optString("deviceId"))
                .put("accepted", found != null));
        if (found != null) {
            call.json(200, new JSONObject().put("id", found.getInt("id")));
        } else {
            // The app reads only the body: no id (or a negative one) is its "wrong login".
            call.json(200, new JSONObject().put("id", -1).put("error", "wrong e-mail or password"));
        }
    }

    private void image(Call call) throws Exception {
        requireMethod(call, "GET");
        String name = call.rest();
        byte[] bytes = null;
        String type = "image/jpeg";
        synchronized (this) {
            if (name.matches("qr-\\d+\\.png")) {
                JSONObject user = user(name.substring(3, name.length() - 4));
                if (user != null && !user.optString("code").isEmpty()) {
                    bytes = Qr.png(user.getString("code"), 8);
                    type = "image/png";
                }
            } else if (name.matches("\\d+\\.jpg")) {
                bytes = images.get(Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        if (bytes == null) {
            call.error(404, "no image " + name);
        } else {
            call.send(200, type, bytes);
        }
    }

    // --------------------------------------------------------------------------------- messages

    private void messages(Call call) throws Exception {
        fromFile();
        String rest = call.rest().replaceFirst("^/", "");
        if ("GET".equals(call.method())) {
            int since = intOf(rest, "version");
            JSONArray updated = new JSONArray();
            int last = 0;
            for (JSONObject m : server.getKept("messages")) {
                last = Math.max(last, m.getInt("id"));
                if (m.getInt("id") > since) updated.put(new JSONObject().put("fields", m));
            }
            JSONObject section = new JSONObject().put("title", "mm_messages").put("updated", updated).put("deleted", new JSONArray());
            call.json(200, new JSONObject().put("last-version", Math.max(last, since)).put("sections", new JSONArray().put(section)));
            return;
        }
        requireMethod(call, "POST");
        if (!rest.isEmpty()) {
            call.error(404, "no such call: " + call.path());
            return;
        }
        JSONObject body = call.jsonBody();
        JSONObject author = user(body.optString("author-id"));
        if (author == null) {
            refused(call);
            return;
        }
        String text = body.optString("text").trim();
        if (text.isEmpty()) {
            failure(call, 400, 10, "the message is empty");
            return;
        }
        JSONArray tags = new JSONArray();
        JSONArray tagIds = body.optJSONArray("tags");
        for (int i = 0; tagIds != null && i < tagIds.length(); i++) {
            tags.put(new JSONObject().put("id", tagIds.getInt(i)).put("order", i + 1));
        }
        long now = System.currentTimeMillis();
        JSONObject message;
        synchronized (this) {
            message = new JSONObject().put("id", nextId("messages")).put("text", text).put("type", 1)
                    .put("created-at", now).put("modifid-at", now).put("author-id", author.getInt("id"))
                    .put("author-name", displayName(author)).put("foreign-author", "")
                    .put("logo-id", author.optInt("logo-id", -1))
                    .put("parentMessageId", body.optInt("parentMessageId", -1)).put("tags", tags);
            server.keep("messages", message);
        }
        call.json(201, message);
    }

    private void privateMessages(Call call) throws Exception {
        fromFile();
        String[] path = call.rest().replaceFirst("^/", "").split("/");
        if ("GET".equals(call.method())) {
            int userId = intOf(path[0], "user id");
            JSONArray updated = new JSONArray();
            int last = 0;
            for (JSONObject m : server.getKept("privateMessages")) {
                if (m.getInt("author-id") == userId || m.getInt("recipient-id") == userId) {
                    updated.put(new JSONObject().put("fields", m));
                    last = Math.max(last, m.getInt("id"));
                }
            }
            JSONObject section = new JSONObject().put("title", "mm_private_messages").put("updated", updated).put("deleted", new JSONArray());
            call.json(200, new JSONObject().put("last-version", last).put("sections", new JSONArray().put(section)));
            return;
        }
        requireMethod(call, "POST");
        JSONObject body = call.jsonBody();
        JSONObject sender = user(body.optString("senderId"));
        if (sender == null) {
            refused(call);
            return;
        }
        JSONObject recipient = user(body.optString("recipientId"));
        if (recipient == null) {
            failure(call, 404, 4, "no such user: " + body.optString("recipientId"));
            return;
        }
        String text = body.optString("text").trim();
        if (text.isEmpty()) {
            failure(call, 400, 10, "the message is empty");
            return;
        }
        JSONObject message;
        synchronized (this) {
            message = new JSONObject().put("id", nextId("privateMessages")).put("text", text).put("type", 1)
                    .put("created-at", System.currentTimeMillis()).put("foreign-author", "")
                    .put("author-id", sender.getInt("id")).put("author-name", displayName(sender))
                    .put("recipient-id", recipient.getInt("id")).put("recipient-name", displayName(recipient))
                    .put("logo-id", sender.optInt("logo-id", -1)).put("parentMessageId", -1);
            server.keep("privateMessages", message);
        }
        call.json(201, message);
    }

    /**
     * Keeps, once each, what the content file's "networking" key says other attendees did: public
     * messages {"id","author-id","text"}, private messages {"id","author-id","recipient-id","text"},
     * invitations {"id","authorId","invitedId","from","till","location-id"} and ratings
     * {"userId","otherId","state"}, as if sent from their phones (an id already kept is skipped).
     */
    private synchronized void fromFile() throws JSONException {
        JSONObject file = server.content().root.optJSONObject("networking");
        if (file == null) return;
        JSONArray list = file.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            JSONObject author = user(m.getInt("author-id"));
            if (author == null || kept("messages", m.getInt("id"))) continue;
            server.keep("messages", new JSONObject().put("id", m.getInt("id")).put("text", m.getString("text")).put("type", 1)
                    .put("created-at", System.currentTimeMillis()).put("modifid-at", System.currentTimeMillis())
                    .put("author-id", author.getInt("id")).put("author-name", displayName(author)).put("foreign-author", "")
                    .put("logo-id", author.optInt("logo-id", -1)).put("parentMessageId", m.optInt("parentMessageId", -1))
                    .put("tags", new JSONArray()));
        }
        list = file.optJSONArray("privateMessages");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            JSONObject author = user(m.getInt("author-id"));
            JSONObject recipient = user(m.getInt("recipient-id"));
            if (author == null || recipient == null || kept("privateMessages", m.getInt("id"))) continue;
            server.keep("privateMessages", new JSONObject().put("id", m.getInt("id")).put("text", m.getString("text"))
                    .put("type", 1).put("created-at", System.currentTimeMillis()).put("foreign-author", "")
                    .put("author-id", author.getInt("id")).put("author-name", displayName(author))
                    .put("recipient-id", recipient.getInt("id")).put("recipient-name", displayName(recipient))
                    .put("logo-id", author.optInt("logo-id", -1)).put("parentMessageId", -1));
        }
        list = file.optJSONArray("invitations");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject inv = list.getJSONObject(i);
            JSONObject author = user(inv.getInt("authorId"));
            if (author == null || user(inv.getInt("invitedId")) == null || kept("invitations", inv.getInt("id"))) continue;
            server.keep("invitations", new JSONObject().put("id", inv.getInt("id")).put("authorId", author.getInt("id"))
                    .put("invitedId", inv.getInt("invitedId")).put("meetingId", nextMeetingId).put("state", 0)
                    .put("meeting", new JSONObject().put("meetingId", nextMeetingId++).put("location-id", inv.optInt("location-id", 0))
                            .put("title", "Meeting with " + author.optString("name"))
                            .put("from", inv.getString("from")).put("till", inv.getString("till"))));
        }
        list = file.optJSONArray("ratings");
        for (int i = 0; list != null && i < list.length(); i++) {
            final JSONObject r = list.getJSONObject(i);
            if (ratingsOf(r.getInt("userId")).containsKey(r.getInt("otherId"))) continue;
            server.keep("ratings", new JSONObject().put("userId", r.getInt("userId")).put("otherId", r.getInt("otherId"))
                    .put("state", r.getInt("state")));
        }
    }

    private boolean kept(String kind, int id) throws JSONException {
        for (JSONObject k : server.getKept(kind)) {
            if (k.getInt("id") == id) return true;
        }
        return false;
    }

    private int nextId(String kind) throws JSONException {
        int id = 0;
        for (JSONObject m : server.getKept(kind)) id = Math.max(id, m.getInt("id"));
        return id + 1;
    }

    // ------------------------------------------------------------------ invitations and meetings

    private void invitations(Call call) throws Exception {
        fromFile();
        int userId = intOf(call.rest().replaceFirst("^/", ""), "user id");
        if ("GET".equals(call.method())) {
            JSONArray out = new JSONArray();
            for (JSONObject inv : server.getKept("invitations")) {
                if (inv.getInt("invitedId") == userId) out.put(inv);
            }
            call.json(200, out);
            return;
        }
        requireMethod(call, "POST");
        JSONObject author = user(userId);
        if (author == null) {
            failure(call, 401, 9, "unknown user: log in again");
            return;
        }
        JSONObject body = call.jsonBody();
        Date from = date(body.optString("from"));
        Date till = date(body.optString("till"));
        JSONArray invited = body.optJSONArray("invitedIds");
        if (from == null || till == null || !till.after(from)) {
            failure(call, 400, 11, "from and till must be MM/dd/yyyy HH:mm:ss, till after from");
            return;
        }
        if (invited == null || invited.length() == 0) {
            failure(call, 400, 12, "nobody is invited");
            return;
        }
        List<JSONObject> made = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < invited.length(); i++) {
                JSONObject guest = user(invited.getInt(i));
                if (guest == null || guest.getInt("id") == userId) {
                    failure(call, 404, 4, "no such user to invite: " + invited.get(i));
                    return;
                }
            }
            int meetingId = nextMeetingId++;
            int nextInvitation = nextId("invitations");
            for (int i = 0; i < invited.length(); i++) {
                JSONObject meeting = new JSONObject().put("meetingId", meetingId)
                        .put("location-id", body.optInt("location-id", 0))
                        .put("title", "Meeting with " + author.optString("name"))
                        .put("from", body.getString("from")).put("till", body.getString("till"));
                JSONObject inv = new JSONObject().put("id", nextInvitation + i).put("authorId", userId)
                        .put("invitedId", invited.getInt(i)).put("meetingId", meetingId).put("state", 0)
                        .put("meeting", meeting);
                server.keep("invitations", inv);
                made.add(inv);
            }
        }
        call.json(201, new JSONArray(made));
    }

    private void review(Call call) throws Exception {
        fromFile();
        requireMethod(call, "POST");
        int id = intOf(call.rest().replaceFirst("^/", ""), "invitation id");
        JSONObject body = call.jsonBody();
        int state = body.optInt("state");
        JSONObject invitation = null;
        for (JSONObject inv : server.getKept("invitations")) {
            if (inv.getInt("id") == id) invitation = inv;
        }
        if (invitation == null) {
            failure(call, 404, 13, "no such invitation");
            return;
        }
        if (invitation.getInt("invitedId") != body.optInt("invitedId")) {
            failure(call, 403, 14, "the invitation is not for this user");
            return;
        }
        if (state != 1 && state != 2) {
            failure(call, 400, 15, "state must be 1 (accept) or 2 (decline)");
            return;
        }
        JSONObject answered = new JSONObject(invitation.toString()).put("state", state);
        server.keepReplacing("invitations", "id", answered);
        call.json(200, program(answered, answered.getInt("invitedId")));
    }

    /** The meeting of an invitation as a program of the user's own, titled for that user. */
    private JSONObject program(JSONObject invitation, int forUser) throws JSONException {
        JSONObject meeting = invitation.getJSONObject("meeting");
        int other = invitation.getInt("authorId") == forUser ? invitation.getInt("invitedId") : invitation.getInt("authorId");
        JSONObject otherUser = user(other);
        String title = "Meeting with " + (otherUser == null ? "?" : otherUser.optString("name"));
        JSONArray localization = new JSONArray();
        for (String locale : new String[]{"en", "nl", "fr"}) {
            localization.put(new JSONObject().put("locale", locale).put("field", "title").put("value", title));
        }
        JSONObject program = new JSONObject().put("id", meeting.getInt("meetingId"))
                .put("start-time", meeting.getString("from")).put("end-time", meeting.getString("till"))
                .put("isPrivate", true).put("general", false).put("localization", localization)
                .put("users", new JSONArray().put(new JSONObject().put("id", other).put("order", 1)));
        if (meeting.optInt("location-id") > 0) program.put("location-id", meeting.getInt("location-id"));
        return program;
    }

    private void meetings(Call call) throws Exception {
        fromFile();
        requireMethod(call, "GET");
        int userId = intOf(call.rest().replaceFirst("^/", ""), "user id");
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (JSONObject inv : server.getKept("invitations")) {
            if (inv.getInt("authorId") != userId && inv.getInt("invitedId") != userId) continue;
            if (inv.getInt("state") == 1) {
                updated.put(new JSONObject().put("fields", program(inv, userId)));
            } else if (inv.getInt("state") == 2 && inv.getInt("invitedId") == userId) {
                deleted.put(inv.getInt("meetingId"));
            }
        }
        call.json(200, new JSONArray().put(new JSONObject().put("title", "privateMeetings").put("updated", updated)
                .put("deleted", deleted)));
    }

    private static Date date(String text) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------- suggest and swipe

    private void suggestions(Call call) throws Exception {
        fromFile();
        requireMethod(call, "GET");
        int userId = intOf(call.rest().replaceFirst("^/", ""), "user id");
        JSONArray out = new JSONArray();
        JSONObject me = user(userId);
        if (me != null) {
            Map<Integer, Integer> rated = ratingsOf(userId);
            for (JSONObject other : users().values()) {
                int id = other.getInt("id");
                if (id == userId || rated.containsKey(id)) continue;
                out.put(new JSONObject().put("id", id).put("mark", sharedWords(me, other)));
            }
        }
        call.json(200, out);
    }

    /** How many words of sector, expertise, industry, company and position two users share. */
    private static int sharedWords(JSONObject a, JSONObject b) {
        Set<String> words = words(a);
        words.retainAll(words(b));
        return words.size();
    }

    private static Set<String> words(JSONObject user) {
        Set<String> out = new HashSet<>();
        for (String key : new String[]{"sector", "expertise", "industry", "company", "position"}) {
            for (String w : user.optString(key).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (w.length() > 2) out.add(w);
            }
        }
        return out;
    }

    /** Other user id -> state (1 liked, 2 disliked) of the ratings a user gave. */
    private Map<Integer, Integer> ratingsOf(int userId) throws JSONException {
        Map<Integer, Integer> out = new HashMap<>();
        for (JSONObject r : server.getKept("ratings")) {
            if (r.getInt("userId") == userId) out.put(r.getInt("otherId"), r.getInt("state"));
        }
        return out;
    }

    private void ratings(Call call) throws Exception {
        fromFile();
        requireMethod(call, "POST");
        int userId = intOf(call.rest().replaceFirst("^/", ""), "user id");
        if (user(userId) == null) {
            failure(call, 401, 9, "unknown user: log in again");
            return;
        }
        JSONArray body;
        try {
            body = new JSONArray(call.body());
        } catch (JSONException e) {
            throw new Call.BadRequest("body is not a JSON array: " + e.getMessage());
        }
        for (int i = 0; i < body.length(); i++) {
            JSONObject r = body.getJSONObject(i);
            if (user(r.optInt("id")) == null || (r.optInt("state") != 1 && r.optInt("state") != 2)) {
                failure(call, 400, 16, "a rating needs a known user id and state 1 or 2: " + r);
                return;
            }
        }
        synchronized (this) {
            for (int i = 0; i < body.length(); i++) {
                JSONObject r = body.getJSONObject(i);
                final int other = r.getInt("id");
                server.removeKept("ratings", k -> k.optInt("userId") == userId && k.optInt("otherId") == other);
                server.keep("ratings", new JSONObject().put("userId", userId).put("otherId", other).put("state", r.getInt("state")));
            }
        }
        call.json(200, new JSONObject().put("stored", body.length()));
    }

    private void matches(Call call) throws Exception {
        fromFile();
        requireMethod(call, "GET");
        int userId = intOf(call.rest().replaceFirst("^/", ""), "user id");
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, Integer> r : ratingsOf(userId).entrySet()) {
            if (r.getValue() == 1 && Integer.valueOf(1).equals(ratingsOf(r.getKey()).get(userId))) out.put(r.getKey().intValue());
        }
        call.json(200, out);
    }

    // ------------------------------------------------------------------------------- helpers

    private static void requireMethod(Call call, String... methods) throws Call.BadRequest {
        if (!java.util.Arrays.asList(methods).contains(call.method())) {
            throw new Call.BadRequest(405, call.method() + " is not served here; use " + java.util.Arrays.toString(methods));
        }
    }

    private static int intOf(String text, String what) throws Call.BadRequest {
        try {
            return Integer.parseInt(text.split("/")[0].trim());
        } catch (NumberFormatException e) {
            throw new Call.BadRequest(what + " is not a number: " + text);
        }
    }

    /** A session the server does not know: 401 without an error_id, the app's "log in again". */
    private static void refused(Call call) throws IOException {
        try {
            call.json(401, new JSONObject().put("request_id", Long.toHexString(System.nanoTime()))
                    .put("text", "unknown user: log in again"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The app's error answer: {"error_id","request_id","text"}. */
    private static void failure(Call call, int status, int errorId, String text) throws IOException {
        try {
            call.json(status, new JSONObject().put("error_id", errorId).put("request_id", Long.toHexString(System.nanoTime()))
                    .put("text", text));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * A QR code (ISO 18004) of a short text: version 2 (25 x 25 modules), error correction level
     * L, byte mode, mask pattern 0; up to 32 bytes.
     */
    static final class Qr {
        private static final int SIZE = 25;
        private static final int DATA_CODEWORDS = 34;
        private static final int EC_CODEWORDS = 10;

        private Qr() {
        }

        static byte[] png(String text, int scale) throws IOException {
            boolean[][] m = matrix(text.getBytes(StandardCharsets.ISO_8859_1));
            int quiet = 4;
            int px = (SIZE + 2 * quiet) * scale;
            BufferedImage image = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < px; y++) {
                for (int x = 0; x < px; x++) {
                    int mx = x / scale - quiet;
                    int my = y / scale - quiet;
                    boolean dark = mx >= 0 && my >= 0 && mx < SIZE && my < SIZE && m[my][mx];
                    image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        /** Dark modules, [row][column]. */
        static boolean[][] matrix(byte[] data) {
            if (data.length > DATA_CODEWORDS - 2) throw new IllegalArgumentException("too long for a version 2 QR code");
            // Data bits: mode 0100, 8-bit count, the bytes, terminator, padding.
            int[] codewords = new int[DATA_CODEWORDS + EC_CODEWORDS];
            BitWriter bits = new BitWriter(codewords);
            bits.put(0b0100, 4);
            bits.put(data.length, 8);
            for (byte b : data) bits.put(b & 0xFF, 8);
            bits.put(0, Math.min(4, DATA_CODEWORDS * 8 - bits.length));
            while (bits.length % 8 != 0) bits.put(0, 1);
            for (int pad = 0; bits.length < DATA_CODEWORDS * 8; pad ^= 1) bits.put(pad == 0 ? 0xEC : 0x11, 8);
            int[] ec = reedSolomon(codewords, DATA_CODEWORDS, EC_CODEWORDS);
            System.arraycopy(ec, 0, codewords, DATA_CODEWORDS, EC_CODEWORDS);

            boolean[][] dark = new boolean[SIZE][SIZE];
            boolean[][] function = new boolean[SIZE][SIZE];
            finder(dark, function, 0, 0);
            finder(dark, function, SIZE - 7, 0);
            finder(dark, function, 0, SIZE - 7);
            for (int i = 8; i < SIZE - 8; i++) {
                set(dark, function, 6, i, i % 2 == 0);
                set(dark, function, i, 6, i % 2 == 0);
            }
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    set(dark, function, 18 + dy, 18 + dx, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                }
            }
            set(dark, function, SIZE - 8, 8, true);
            // Format information: level L (01), mask 0 (000), BCH(15,5), XOR 101010000010010.
            int format = formatBits(0b01000);
            for (int i = 0; i < 15; i++) {
                boolean bit = ((format >> i) & 1) != 0;
                // Around the top-left finder.
                if (i < 6) set(dark, function, i, 8, bit);
                else if (i < 8) set(dark, function, i + 1, 8, bit);
                else if (i == 8) set(dark, function, 8, 7, bit);
                else set(dark, function, 8, 14 - i, bit);
                // Beside the other two finders.
                if (i < 8) set(dark, function, 8, SIZE - 1 - i, bit);
                else set(dark, function, SIZE - 15 + i, 8, bit);
            }
            // Data in two-column zigzags from the bottom right, mask 0: (row + column) even.
            int bit = 0;
            int total = codewords.length * 8;
            boolean upward = true;
            for (int right = SIZE - 1; right > 0; right -= 2) {
                if (right == 6) right = 5;
                for (int step = 0; step < SIZE; step++) {
                    int row = upward ? SIZE - 1 - step : step;
                    for (int c = 0; c < 2; c++) {
                        int col = right - c;
                        if (function[row][col]) continue;
                        boolean on = bit < total && ((codewords[bit / 8] >> (7 - bit % 8)) & 1) != 0;
                        bit++;
                        // Mask pattern 0 is applied to every code here, and the format bits above
                        // name that mask. The ISO 18004 encoding procedure instead scores all
                        // eight masks with its penalty rules and keeps the lowest. A reader still
                        // decodes the result, because it takes the mask from the format
                        // information.
                        dark[row][col] = on ^ ((row + col) % 2 == 0);
                    }
                }
                upward = !upward;
            }
            return dark;
        }

        private static void set(boolean[][] dark, boolean[][] function, int row, int col, boolean on) {
            dark[row][col] = on;
            function[row][col] = true;
        }

        private static void finder(boolean[][] dark, boolean[][] function, int top, int left) {
            for (int dy = -1; dy <= 7; dy++) {
                for (int dx = -1; dx <= 7; dx++) {
                    int r = top + dy;
                    int c = left + dx;
                    if (r < 0 || c < 0 || r >= SIZE || c >= SIZE) continue;
                    boolean inside = dy >= 0 && dy <= 6 && dx >= 0 && dx <= 6;
                    int ring = Math.max(Math.abs(dx - 3), Math.abs(dy - 3));
                    set(dark, function, r, c, inside && ring != 2);
                }
            }
        }

        static int formatBits(int fiveBits) {
            int rem = fiveBits << 10;
            for (int i = 14; i >= 10; i--) {
                if (((rem >> i) & 1) != 0) rem ^= 0b10100110111 << (i - 10);
            }
            return ((fiveBits << 10) | rem) ^ 0b101010000010010;
        }

        /** The error correction codewords of the first n data codewords (GF(256), 0x11D). */
        static int[] reedSolomon(int[] data, int n, int degree) {
            int[] exp = new int[512];
            int[] log = new int[256];
            int x = 1;
            for (int i = 0; i < 255; i++) {
                exp[i] = x;
                log[x] = i;
                x <<= 1;
                if (x >= 256) x ^= 0x11D;
            }
            for (int i = 255; i < 512; i++) exp[i] = exp[i - 255];
            // Generator polynomial (x - a^0)(x - a^1)...(x - a^(degree-1)), highest term first.
            int[] gen = new int[degree + 1];
            gen[0] = 1;
            for (int i = 0; i < degree; i++) {
                for (int j = i + 1; j > 0; j--) {
                    gen[j] ^= gen[j - 1] == 0 ? 0 : exp[log[gen[j - 1]] + i];
                }
            }
            int[] rem = new int[degree];
            for (int i = 0; i < n; i++) {
                int factor = data[i] ^ rem[0];
                System.arraycopy(rem, 1, rem, 0, degree - 1);
                rem[degree - 1] = 0;
                if (factor != 0) {
                    for (int j = 0; j < degree; j++) {
                        if (gen[j + 1] != 0) rem[j] ^= exp[log[gen[j + 1]] + log[factor]];
                    }
                }
            }
            return rem;
        }

        private static final class BitWriter {
            final int[] bytes;
            int length;

            BitWriter(int[] bytes) {
                this.bytes = bytes;
            }

            void put(int value, int count) {
                for (int i = count - 1; i >= 0; i--) {
                    if (((value >> i) & 1) != 0) bytes[length / 8] |= 0x80 >> (length % 8);
                    length++;
                }
            }
        }
    }
}
