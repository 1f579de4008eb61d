// Replacement for the event content server that cannot be had: the calls of program, speakers, events, polls, galleries, Twitter feed and auctions.
package com.zalsano.nextel.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The content server's calls for program, speakers, events, polls, galleries, Twitter feed and
 * auctions. Favourite schedules, event downloads by account code and the device
 * registrations per event are ContentServer's own calls; these are the others:
 * <ul>
 * <li>POST {@value #RATINGS} {"id","rate"}: a rating of a program of the content (any event's too),
 * 0..10, for a program with ratingEnabled; kept as "scheduleRatings" {"id","rate"}. 404 for an
 * unknown program, 400 for a rate out of range, 403 when the program takes no ratings.</li>
 * <li>GET {@value #POLLS}&lt;pollId&gt;/voted/&lt;userId&gt;: {"voted"}, whether a vote of that user id
 * is kept for the poll (the app sends its networking user id, "-1" without one). 404 for an
 * unknown poll.</li>
 * <li>POST {@value #POLLS}&lt;pollId&gt;/votes/&lt;userId&gt; {"answerId"}: 201 and kept as "pollVotes"
 * {"pollId","userId","answerId"}; once a user id: 409 for a second vote. 404 for an unknown poll,
 * 400 for an answer of another poll, 403 outside the poll's startUtc..endUtc.</li>
 * <li>GET {@value #TWEETS}all and {@value #TWEETS}official: {"tweets"}, newest first, of the
 * content's "twitter" key (official: those whose user_name is the account).</li>
 * </ul>
 * Polls and their answers are the content's "polls" and "pollAnswers" sections.
 * The content file's own key for these calls:
 * <pre>
 *   "twitter": {"account": "exampleexpo",
 *               "tweets": [ {"createdate": "MM/dd/yyyy HH:mm:ss", "user_name", "display_name",
 *                            "message_text", "profile_img"} ] }
 * </pre>
 * The official feed is offered (sn.officialTweetSourceURL) only when an account is given.
 */
class ProgramCalls implements ContentServer.Extension {

    static final String RATINGS = ContentServer.V3 + "/schedule-ratings";
    static final String POLLS = ContentServer.V3 + "/polls/";
    static final String TWEETS = ContentServer.V3 + "/tweets/";

    private ContentServer server;

    @Override
    public void install(ContentServer server) {
        this.server = server;
        server.route(RATINGS, true, this::rating);
        server.route(POLLS, true, this::poll);
        server.route(TWEETS, true, this::tweets);
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
        String s = "{server}";
        config.put("api.sendScheduleRatingUrl", s + RATINGS);
        config.put("api.poll.isVoted", s + POLLS + "{pollId}/voted/{id}");
        config.put("api.poll.vote", s + POLLS + "{pollId}/votes/{id}");
        config.put("sn.tweetSourceURL", s + TWEETS + "all");
        if (account(server.content()).isEmpty()) {
            config.remove("sn.officialTweetSourceURL");
        } else {
            config.put("sn.officialTweetSourceURL", s + TWEETS + "official");
        }
    }

    private static void requireMethod(Call call, String method) throws Call.BadRequest {
        if (!method.equals(call.method())) {
            throw new Call.BadRequest(405, call.method() + " is not served here; use " + method);
        }
    }

    /** The records of a section of the content and of every event's content, by id. */
    private static Map<Integer, JSONObject> records(Content c, String title) {
        Map<Integer, JSONObject> out = new LinkedHashMap<>();
        if (c.sections.get(title) != null) out.putAll(c.sections.get(title));
        for (Content.Sections event : c.accounts.values()) {
            if (event.get(title) != null) out.putAll(event.get(title));
        }
        return out;
    }

    private void rating(Call call) throws Exception {
        requireMethod(call, "POST");
        JSONObject body = call.jsonBody();
        if (!body.has("id") || !body.has("rate")) throw new Call.BadRequest("id and rate are needed");
        int id = body.optInt("id");
        int rate = body.optInt("rate", -1);
        JSONObject program = records(server.content(), "schedules").get(id);
        if (program == null) {
            call.error(404, "no program " + id);
            return;
        }
        if (rate < 0 || rate > 10) throw new Call.BadRequest("rate must be 0..10: " + body.opt("rate"));
        if (!program.getJSONObject("fields").optBoolean("ratingEnabled", false)) {
            call.error(403, "program " + id + " takes no ratings");
            return;
        }
        server.keep("scheduleRatings", new JSONObject().put("id", id).put("rate", rate));
        call.json(201, new JSONObject().put("id", id).put("rate", rate));
    }

    private void poll(Call call) throws Exception {
        String[] parts = call.rest().split("/");
        if (parts.length != 3 || !("voted".equals(parts[1]) || "votes".equals(parts[1]))) {
            call.error(404, "no such call: " + call.path());
            return;
        }
        int pollId;
        try {
            pollId = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            throw new Call.BadRequest("poll id is not a number: " + parts[0]);
        }
        final String user = parts[2];
        Content c = server.content();
        JSONObject poll = records(c, "polls").get(pollId);
        if (poll == null) {
            call.error(404, "no poll " + pollId);
            return;
        }
        JSONObject vote = null;
        for (JSONObject v : server.getKept("pollVotes")) {
            if (v.getInt("pollId") == pollId && user.equals(v.getString("userId"))) vote = v;
        }
        if ("voted".equals(parts[1])) {
            requireMethod(call, "GET");
            call.json(200, new JSONObject().put("voted", vote != null));
            return;
        }
        requireMethod(call, "POST");
        JSONObject body = call.jsonBody();
        int answerId = body.optInt("answerId", -1);
        JSONObject answer = records(c, "pollAnswers").get(answerId);
        if (answer == null || answer.getJSONObject("fields").optInt("pollId") != pollId) {
            throw new Call.BadRequest("answer " + body.opt("answerId") + " is not one of poll " + pollId);
        }
        JSONObject fields = poll.getJSONObject("fields");
        Date now = new Date();
        if (now.before(pollDate(fields, "startUtc")) || !now.before(pollDate(fields, "endUtc"))) {
            call.error(403, "poll " + pollId + " is closed");
            return;
        }
        synchronized (this) {
            for (JSONObject v : server.getKept("pollVotes")) {
                if (v.getInt("pollId") == pollId && user.equals(v.getString("userId"))) {
                    call.error(409, "user " + user + " has voted in poll " + pollId);
                    return;
                }
            }
            server.keep("pollVotes", new JSONObject().put("pollId", pollId).put("userId", user).put("answerId", answerId));
        }
        call.json(201, new JSONObject().put("answerId", answerId));
    }

    /** A poll date as the diff carries it ("MM/dd/yyyy HH:mm:ss zz"). */
    private static Date pollDate(JSONObject fields, String key) throws JSONException {
        try {
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss zz", Locale.US).parse(fields.getString(key));
        } catch (ParseException e) {
            throw new JSONException("poll " + key + " is not a date: " + fields.opt(key));
        }
    }

    private static String account(Content c) {
        JSONObject twitter = c.root.optJSONObject("twitter");
        return twitter == null ? "" : twitter.optString("account", "");
    }

    private void tweets(Call call) throws Exception {
        requireMethod(call, "GET");
        Content c = server.content();
        boolean official = "official".equals(call.rest());
        if (!official && !"all".equals(call.rest())) {
            call.error(404, "no tweet feed " + call.rest());
            return;
        }
        String account = account(c);
        if (official && account.isEmpty()) {
            call.error(404, "no official account");
            return;
        }
        JSONObject twitter = c.root.optJSONObject("twitter");
        JSONArray all = twitter == null ? null : twitter.optJSONArray("tweets");
        final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        List<JSONObject> tweets = new ArrayList<>();
        final Map<JSONObject, Long> times = new LinkedHashMap<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject tweet = all.getJSONObject(i);
            if (official && !account.equalsIgnoreCase(tweet.optString("user_name"))) continue;
            try {
                times.put(tweet, format.parse(tweet.getString("createdate")).getTime());
            } catch (ParseException e) {
                throw new JSONException("tweet " + i + ": createdate is not MM/dd/yyyy HH:mm:ss");
            }
            tweets.add(tweet);
        }
        Collections.sort(tweets, Comparator.comparing((JSONObject t) -> times.get(t)).reversed());
        call.json(200, new JSONObject().put("tweets", new JSONArray(tweets)));
    }
}
