// Replacement for the event content server that cannot be had: the content versions it has served
// (one per change of the content file's sections) and the diffs between them.
package com.zalsano.nextel.stubs.server;

import com.zalsano.nextel.stubs.server.Content.Sections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Versions {

    /** The sections of one version: the event's own and those of each account code. */
    static final class Snapshot {
        final int version;
        final Sections main;
        final Map<String, Sections> accounts;

        Snapshot(int version, Content content) {
            this.version = version;
            this.main = content.sections;
            this.accounts = content.accounts;
        }

        boolean sameData(Content content) {
            if (!main.sameAs(content.sections) || !accounts.keySet().equals(content.accounts.keySet())) {
                return false;
            }
            for (Map.Entry<String, Sections> e : accounts.entrySet()) {
                if (!e.getValue().sameAs(content.accounts.get(e.getKey()))) return false;
            }
            return true;
        }
    }

    private final List<Snapshot> history = new ArrayList<>();

    /** Adds the content as the next version when its sections differ from the latest; true if added. */
    boolean add(Content content) {
        if (!history.isEmpty() && latestSnapshot().sameData(content)) {
            return false;
        }
        history.add(new Snapshot(history.size() + 1, content));
        return true;
    }

    int latest() {
        return history.size();
    }

    Snapshot latestSnapshot() {
        return history.get(history.size() - 1);
    }

    /**
     * What a diff "since version v" starts from: null (= everything) for 0 or a version this
     * server never gave out, else that version's snapshot.
     */
    Snapshot since(int version) {
        if (version <= 0 || version > history.size()) return null;
        return history.get(version - 1);
    }

    /**
     * One {"title","updated","deleted"} object per title: the records of "to" that are new or
     * changed against "from" (all of them when from is null) and the ids of "from" that "to" no
     * longer has. Titles are those named in "only" when it is not null, else every title of
     * either side except those in "exclude".
     */
    static Map<String, JSONObject> diff(Sections from, Sections to, Collection<String> only,
                                        Collection<String> exclude) throws JSONException {
        Set<String> titles = new LinkedHashSet<>();
        if (only != null) {
            titles.addAll(only);
        } else {
            titles.addAll(to.keySet());
            if (from != null) titles.addAll(from.keySet());
            if (exclude != null) titles.removeAll(exclude);
        }
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (String title : titles) {
            Map<Integer, JSONObject> now = to.containsKey(title) ? to.get(title) : new LinkedHashMap<Integer, JSONObject>();
            Map<Integer, JSONObject> then = from == null ? null : from.get(title);
            JSONArray updated = new JSONArray();
            JSONArray deleted = new JSONArray();
            for (Map.Entry<Integer, JSONObject> r : now.entrySet()) {
                JSONObject old = then == null ? null : then.get(r.getKey());
                if (old == null || !old.toString().equals(r.getValue().toString())) {
                    updated.put(r.getValue());
                }
            }
            if (then != null) {
                for (Integer id : then.keySet()) {
                    if (!now.containsKey(id)) deleted.put(id.intValue());
                }
            }
            out.put(title, new JSONObject().put("title", title).put("updated", updated).put("deleted", deleted));
        }
        return out;
    }

    /** Adds the second diff's records to the first, title by title. */
    static void merge(Map<String, JSONObject> into, Map<String, JSONObject> more) throws JSONException {
        for (Map.Entry<String, JSONObject> e : more.entrySet()) {
            JSONObject have = into.get(e.getKey());
            if (have == null) {
                into.put(e.getKey(), e.getValue());
                continue;
            }
            for (String key : new String[]{"updated", "deleted"}) {
                JSONArray add = e.getValue().getJSONArray(key);
                for (int i = 0; i < add.length(); i++) have.getJSONArray(key).put(add.get(i));
            }
        }
    }

    static JSONArray toArray(Map<String, JSONObject> sections) {
        JSONArray out = new JSONArray();
        for (JSONObject s : sections.values()) out.put(s);
        return out;
    }
}
