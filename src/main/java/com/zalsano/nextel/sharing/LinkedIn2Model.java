/*
 * Obtains an OAuth2 access token in the web view; it does no posting. getToken() loads the
 * authorization URL. processWebViewUrl then checks the returned state and code, and
 * requestAccessToken exchanges the code with a POST on a new thread. The access_token from the
 * JSON reply goes to the callback, with OK only when it is non-empty.
 */
package com.zalsano.nextel.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;

public class LinkedIn2Model extends ShareModel
{
	private static final String CODE_BASE_URL = "https://www.linkedin.com/uas/oauth2/authorization?response_type=code";
	private static final String TOKEN_BASE_URL = "https://www.linkedin.com/uas/oauth2/accessToken?grant_type=authorization_code";
	private static final String STATE = "dsa67sd8";
	private String apiKey;
	private String apiSecret;
	private String codeUrl;
	private String state;
	
	public LinkedIn2Model(ConfigModel model, WebView webView, Handler h,
			ShareCallbackInterface callback) {
		super(model, null, webView, h, callback);
		apiKey = model.getLinkedinKey();
		apiSecret = model.getLinkedinSecret();
		callbackUrl = model.getLinkedinSharingCallback();
		if (!TextUtils.isEmpty(callbackUrl)) {
			callbackUrl = callbackUrl.trim();
		}
		this.h = h;
		this.webView = webView;
		// The fixed prefix is followed by 130 random bits in base 32, so each instance expects its
		// own state on the callback.
		state = STATE + new BigInteger(130, new SecureRandom()).toString(32);
		// The callback URL is inserted unencoded, and the token request reuses the same value.
		codeUrl = String.format("%s&client_id=%s&state=%s&redirect_uri=%s", CODE_BASE_URL, 
				apiKey, state, callbackUrl);
	}


	public void getToken() {
		super.getToken();
		loadUrl(codeUrl);
	}

	/* (non-Javadoc)
	 * @see com.zalsano.nextel.sharing.ShareModel#processWebViewUrl(java.lang.String)
	 */
	@Override
	void processWebViewUrl(String url) {
		// Replacing '#' with '?' lets parameters that come back in the fragment be read as query
		// parameters.
		Uri uri = Uri.parse(url.replace('#', '?'));
		String accessCode = uri.getQueryParameter("code");
		
		if (!state.equals(uri.getQueryParameter("state"))) {
			if (activityCallback != null) {
				activityCallback.setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
			}
			return;
		}
		
		// A missing or empty code with a callback set reports an error and stops before any
		// network call.
		if (TextUtils.isEmpty(accessCode) && activityCallback != null) {
			activityCallback.setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
			return;
		}
		requestAccessToken(accessCode);
	}


	private void requestAccessToken(String accessCode) {
		final String url = String.format("%s&code=%s&redirect_uri=%s&client_id=%s&client_secret=%s",
				TOKEN_BASE_URL, accessCode, callbackUrl, apiKey, apiSecret);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST);
				String token = null;
				try {
		            NetworkResponse response = Network.doRequest(request);
		            String stringResponse = response.readResponse();
		            // optString returns an empty string when access_token is absent; a failed
		            // request or bad JSON leaves token null, and both cases are reported as errors
		            // below.
		            token = new JSONObject(stringResponse).optString("access_token");
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
				
				if (activityCallback != null) {
					int responseCode = TextUtils.isEmpty(token) ? ShareModel.SHARE_RESULT_ERROR : ShareModel.SHARE_RESULT_OK;
					activityCallback.setResponseCode(responseCode, token);
				}
			}
		}).start();
	}

}
