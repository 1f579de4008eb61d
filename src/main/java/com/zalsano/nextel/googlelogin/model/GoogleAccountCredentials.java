package com.zalsano.nextel.googlelogin.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials GoogleRestLoginActivity hands back as JSON under "google_creeds":
 * {"email": ..., "name": ..., "picture": ..., "api_tokens": {"access_token": ..., "token_type": ...}}.
 * Text that is not such JSON, or has no access token, gives null API tokens.
 */
public class GoogleAccountCredentials {

    public static final String KEY_EMAIL = "email";
    public static final String KEY_NAME = "name";
    public static final String KEY_PICTURE = "picture";
    public static final String KEY_API_TOKENS = "api_tokens";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_TOKEN_TYPE = "token_type";

    /**
     * Tokens for calls to Google APIs on the user's behalf.
     */
    public static class ApiTokens {
        private String accessToken;

        private ApiTokens(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    private ApiTokens apiTokens;

    public GoogleAccountCredentials(String json) {
        if (json == null) {
            return;
        }
        try {
            JSONObject tokens = new JSONObject(json).optJSONObject(KEY_API_TOKENS);
            if (tokens != null && tokens.has(KEY_ACCESS_TOKEN)) {
                apiTokens = new ApiTokens(tokens.getString(KEY_ACCESS_TOKEN));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ApiTokens getApiTokens() {
        return apiTokens;
    }
}
