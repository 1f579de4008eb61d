// Replacement for the event content server that cannot be had: the event content read from the
// content file (format in ContentServer's header comment), indexed for the server's answers.
package com.zalsano.nextel.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Content {

    /** Flat S1 keys (all but the server's own URLs). */
    public final JSONObject config;
    /** Whether the configuration offers the external login (needs users too). */
    public final boolean externalLogin;
    /** {"id", "email", "password", "favoriteSchedules"} each. */
    public final List<JSONObject> users;
    /** The event's own content: section title -> records by id. */
    public final Sections sections;
    /** Every event as written in the file (with its "sections"). */
    public final List<JSONObject> events;
    /** Account code (trimmed, lower case) -> that event's content. */
    public final Map<String, Sections> accounts;
    /** Account codes (trimmed, lower case) of the public events. */
    public final List<String> publicCodes;
    /** The S10 look-and-feel object. */
    public final JSONObject decor;
    /** File name -> {"type","text"} or {"pdf":[lines]}; served under /files/. */
    public final JSONObject files;
    /** The whole file, for the top-level keys that the areas' calls read (see their classes). */
    public final JSONObject root;

    private Content(JSONObject root) throws JSONException {
        config = root.optJSONObject("config") != null ? root.getJSONObject("config") : new JSONObject();
        externalLogin = root.optBoolean("externalLogin", false);
        List<JSONObject> userList = new ArrayList<>();
        JSONArray jUsers = root.optJSONArray("users");
        for (int i = 0; jUsers != null && i < jUsers.length(); i++) {
            JSONObject user = jUsers.getJSONObject(i);
            user.getInt("id");
            user.getString("email");
            user.getString("password");
            userList.add(user);
        }
        users = Collections.unmodifiableList(userList);
        sections = Sections.parse(root.optJSONObject("sections"), null);

        List<JSONObject> eventList = new ArrayList<>();
        Map<String, Sections> accountMap = new LinkedHashMap<>();
        List<String> publicList = new ArrayList<>();
        JSONArray jEvents = root.optJSONArray("events");
        for (int i = 0; jEvents != null && i < jEvents.length(); i++) {
            JSONObject event = jEvents.getJSONObject(i);
            String code = normalizeCode(event.getString("code"));
            if (accountMap.containsKey(code)) {
                throw new JSONException("two events with account code " + code);
            }
            accountMap.put(code, Sections.parse(event.optJSONObject("sections"), event.getInt("id")));
            if (event.optBoolean("public", false)) {
                publicList.add(code);
            }
            eventList.add(event);
        }
        events = Collections.unmodifiableList(eventList);
        accounts = Collections.unmodifiableMap(accountMap);
        publicCodes = Collections.unmodifiableList(publicList);
        decor = root.optJSONObject("decor") != null ? root.getJSONObject("decor") : new JSONObject();
        files = root.optJSONObject("files") != null ? root.getJSONObject("files") : new JSONObject();
        this.root = root;
    }

    static Content load(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            return new Content(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    static String normalizeCode(String code) {
        return code.trim().toLowerCase(Locale.ROOT);
    }

    /** The code of the event with this account code as the file writes it; null for none. */
    public String canonicalCode(String code) {
        for (JSONObject event : events) {
            String own = event.optString("code");
            if (normalizeCode(own).equals(normalizeCode(code))) return own;
        }
        return null;
    }

    public JSONObject userByEmail(String email) {
        for (JSONObject user : users) {
            if (user.optString("email").equalsIgnoreCase(email == null ? "" : email.trim())) return user;
        }
        return null;
    }

    public JSONObject userById(int id) {
        for (JSONObject user : users) {
            if (user.optInt("id") == id) return user;
        }
        return null;
    }

    /** The S11 entries: each public event without its content and its "public" flag. */
    public JSONArray publicEvents() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject event : events) {
            if (!event.optBoolean("public", false)) continue;
            JSONObject entry = new JSONObject();
            Iterator<String> keys = event.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"sections".equals(key) && !"public".equals(key)) entry.put(key, event.get(key));
            }
            out.put(entry);
        }
        return out;
    }

    /**
     * Section title -> records by id, in file order. The id is fields.id, or fields.serverId for
     * beacons. Records of an event's content get fields.accountId = the event's id when they have
     * none, as the app takes the event id from it.
     */
    public static final class Sections extends LinkedHashMap<String, LinkedHashMap<Integer, JSONObject>> {
        private static final long serialVersionUID = 1L;

        static String idKey(String title) {
            return "beacons".equals(title) ? "serverId" : "id";
        }

        static Sections parse(JSONObject json, Integer accountId) throws JSONException {
            Sections out = new Sections();
            if (json == null) return out;
            Iterator<String> titles = json.keys();
            while (titles.hasNext()) {
                String title = titles.next();
                JSONArray records = json.getJSONArray(title);
                LinkedHashMap<Integer, JSONObject> byId = new LinkedHashMap<>();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    JSONObject fields = record.getJSONObject("fields");
                    if (accountId != null && !fields.has("accountId")) {
                        fields.put("accountId", accountId.intValue());
                    }
                    int id;
                    try {
                        id = fields.getInt(idKey(title));
                    } catch (JSONException e) {
                        throw new JSONException("section " + title + ", record " + i + ": no " + idKey(title));
                    }
                    if (byId.put(id, record) != null) {
                        throw new JSONException("section " + title + ": id " + id + " twice");
                    }
                }
                out.put(title, byId);
            }
            return out;
        }

        boolean sameAs(Sections other) {
            if (other == null || !keySet().equals(other.keySet())) return false;
            for (Map.Entry<String, LinkedHashMap<Integer, JSONObject>> e : entrySet()) {
                LinkedHashMap<Integer, JSONObject> mine = e.getValue();
                LinkedHashMap<Integer, JSONObject> theirs = other.get(e.getKey());
                if (!mine.keySet().equals(theirs.keySet())) return false;
                for (Map.Entry<Integer, JSONObject> r : mine.entrySet()) {
                    if (!r.getValue().toString().equals(theirs.get(r.getKey()).toString())) return false;
                }
            }
            return true;
        }
    }
}
