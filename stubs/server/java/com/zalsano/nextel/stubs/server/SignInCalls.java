// Stand-in for the sign-in services of LinkedIn, Facebook and Google, which cannot be had here: a plain OAuth 2 sign-in of the phone's user that grants at once, served by the content server under each provider's host name.
package com.zalsano.nextel.stubs.server;

import org.json.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in services' calls, each under the provider's host name, where the app's setting
 * (Network.serviceUrl) sends https://&lt;host&gt;/&lt;path&gt;: {server}/&lt;host&gt;/&lt;path&gt;.
 * The phone's user allows every app at once. The content file may give the access token that each
 * provider gives that user's account (the token a user of the networking module links, see
 * NetworkingCalls): <pre>  "signIn": {"linkedin": "token", "facebook": "token"}</pre>
 * else each sign-in gets a new token.
 * <ul>
 * <li>GET /www.linkedin.com/uas/oauth2/authorization, /www.facebook.com/dialog/oauth
 * ?client_id&amp;redirect_uri&amp;state: the sign-in page: 302 to redirect_uri with a new "code"
 * and the "state".</li>
 * <li>POST /www.linkedin.com/uas/oauth2/accessToken, GET /graph.facebook.com/oauth/access_token
 * ?code&amp;client_id&amp;client_secret&amp;redirect_uri: trades a code, once, for an access token
 * when the client and address are those it was given to: LinkedIn answers
 * {"access_token","expires_in"}, Facebook "access_token=...&amp;expires=..."; else 400. Kept as
 * "signIns" {"provider","clientId"}.</li>
 * <li>POST /www.googleapis.com/oauth2/v4/token?account=&lt;e-mail&gt;&amp;scope=...: a token for a
 * Google account, as the phone's Play services ask for one: {"access_token","expires_in"}.</li>
 * <li>GET /www.googleapis.com/oauth2/v2/userinfo with "Authorization: Bearer &lt;token&gt;": the
 * token's account {"email","name","picture"} (the name is the e-mail's local part); 401 for a
 * token it did not give.</li>
 * </ul>
 */
class SignInCalls implements ContentServer.Extension {

    private static final int EXPIRES = 60 * 24 * 3600;

    private final SecureRandom random = new SecureRandom();
    private ContentServer server;
    /** A code given at sign-in -> its client id and redirect address, until it is traded. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** A Google access token -> the account's e-mail. */
    private final Map<String, String> googleTokens = new HashMap<>();

    @Override
    public void install(ContentServer server) {
        synchronized (this) {
            this.server = server;
            codes.clear();
            googleTokens.clear();
        }
        server.route("/www.linkedin.com/uas/oauth2/authorization", false, this::authorize);
        server.route("/www.facebook.com/dialog/oauth", false, this::authorize);
        server.route("/www.linkedin.com/uas/oauth2/accessToken", false, call -> trade(call, "linkedin"));
        server.route("/graph.facebook.com/oauth/access_token", false, call -> trade(call, "facebook"));
        server.route("/www.googleapis.com/oauth2/v4/token", false, this::googleToken);
        server.route("/www.googleapis.com/oauth2/v2/userinfo", false, this::userInfo);
    }

    @Override
    public void configure(JSONObject config) {
    }

    private void authorize(Call call) throws Exception {
        String[] given = {call.query("client_id"), call.query("redirect_uri")};
        if (given[0] == null || given[0].isEmpty() || given[1] == null || given[1].isEmpty()) {
            throw new Call.BadRequest("no client_id or redirect_uri");
        }
        String code = newToken();
        synchronized (this) {
            codes.put(code, given);
        }
        String state = call.query("state");
        call.redirect(given[1] + (given[1].contains("?") ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
    }

    private void trade(Call call, String provider) throws Exception {
        String[] given;
        synchronized (this) {
            given = codes.remove(String.valueOf(call.query("code")));
        }
        if (given == null || call.query("client_secret") == null
                || !Arrays.equals(given, new String[]{call.query("client_id"), call.query("redirect_uri")})) {
            call.error(400, "invalid_grant");
            return;
        }
        JSONObject accounts = server.content().root.optJSONObject("signIn");
        String token = accounts != null && accounts.has(provider) ? accounts.getString(provider) : newToken();
        server.keep("signIns", new JSONObject().put("provider", provider).put("clientId", given[0]));
        if ("linkedin".equals(provider)) {
            call.json(200, new JSONObject().put("access_token", token).put("expires_in", EXPIRES));
        } else {
            call.text(200, "text/plain; charset=utf-8", "access_token=" + token + "&expires=" + EXPIRES);
        }
    }

    private void googleToken(Call call) throws Exception {
        String account = call.query("account");
        if (account == null || !account.contains("@")) throw new Call.BadRequest("no account");
        String token = newToken();
        synchronized (this) {
            googleTokens.put(token, account);
        }
        call.json(200, new JSONObject().put("access_token", token).put("expires_in", EXPIRES));
    }

    private void userInfo(Call call) throws Exception {
        String bearer = String.valueOf(call.header("Authorization"));
        String email;
        synchronized (this) {
            email = googleTokens.get(bearer.substring(bearer.indexOf(' ') + 1));
        }
        if (email == null) {
            call.error(401, "invalid token");
            return;
        }
        call.json(200, new JSONObject().put("email", email).put("name", email.substring(0, email.indexOf('@')))
                .put("picture", "{server}" + ContentServer.IMAGES + "4285f4.png"));
    }

    private String newToken() {
        return new BigInteger(160, random).toString(36);
    }
}
