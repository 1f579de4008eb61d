package com.zalsano.nextel.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.zalsano.nextel.network.Network;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The phone's Google Play services give the app sign-in tokens for the Google accounts on the
 * phone: the real Play Services library asks them, and they ask Google's sign-in (its stand-in in
 * the content server, where the phone's network sends Google's address) for a token of the
 * account. An account that is not on the phone is refused. The start command's phone has them; a
 * test names this shadow in its @Config, with the package com.google.android.gms.auth
 * instrumented, where it needs them.
 */
@Implements(value = GoogleAuthUtil.class, isInAndroidSdk = false)
public class PlayServicesAuth {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        boolean onPhone = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            onPhone |= account.name.equals(accountName);
        }
        if (!onPhone) throw new GoogleAuthException("BadUsername");
        HttpURLConnection c = (HttpURLConnection) new URL(Network.serviceUrl("https://www.googleapis.com/oauth2/v4/token")
                + "?account=" + URLEncoder.encode(accountName, "UTF-8") + "&scope=" + URLEncoder.encode(scope, "UTF-8")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " from Google's sign-in");
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("access_token");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
