/*
 * Stand-in for JTwitter's OAuthSignpostClient (JTwitter is served by no registry): the OAuth 1.0a
 * sign-in with Twitter, done on the device and granted at once. authorizeUrl() issues a request
 * token and a verifier and answers the app's callback URL carrying both, as the sign-in page
 * would redirect after the user allows access. setAuthorizationCode() trades the verifier for an
 * access token and secret and the account's user id and screen name ("user" + id), all made on
 * the device; a verifier other than the one issued is refused.
 */
package winterwell.jtwitter;

import android.text.TextUtils;

import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;

public class OAuthSignpostClient {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String consumerKey;
    private final String consumerSecret;
    private final String callbackUrl;

    private String requestToken;
    private String verifier;
    private String accessToken;
    private String accessTokenSecret;
    private String screenName;

    public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.callbackUrl = callbackUrl;
    }

    public URI authorizeUrl() {
        if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret)) {
            throw new IllegalStateException("No consumer key and secret");
        }
        requestToken = newToken();
        verifier = newToken();
        return URI.create(callbackUrl + (callbackUrl.contains("?") ? "&" : "?")
                + "oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
    }

    public void setAuthorizationCode(String code) {
        if (verifier == null || !verifier.equals(code)) {
            throw new IllegalStateException("Authorization code not accepted");
        }
        long userId = new BigInteger(62, RANDOM).longValue() + 1;
        accessToken = userId + "-" + newToken();
        accessTokenSecret = newToken();
        screenName = "user" + userId;
        // A request token and its verifier are good for one exchange.
        requestToken = null;
        verifier = null;
    }

    /** The access token and its secret, or null before a sign-in. */
    public String[] getAccessToken() {
        return accessToken == null ? null : new String[] {accessToken, accessTokenSecret};
    }

    String getScreenName() {
        return screenName;
    }

    boolean isAuthorised() {
        return accessToken != null;
    }

    private static String newToken() {
        return new BigInteger(160, RANDOM).toString(36);
    }
}
