/*
 * Runs an OAuth login in the shared web view, then either returns the access token or posts the
 * shared item to the user's feed. The constructor builds the login URL with a random state. post()
 * or getToken() sets the mode flag in the base class and loads that URL. When the web view reaches
 * the callback URL, processWebViewUrl checks the state and code, and requestAccessToken exchanges
 * the code on a new thread. That thread writes accessToken and resultCode, then either reports to
 * the callback or calls postMessage.
 */
package com.zalsano.nextel.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FacebookModel extends ShareModel
{
	private final String AUTHORIZE_URL = "https://www.facebook.com/dialog/oauth";
	private final String REVOKE_URL = "https://graph.facebook.com/oauth/access_token";
	private final String POST_URL = "https://graph.facebook.com/me/feed";
	
	private String loginUrl;
	private String accessToken;
	private String title;
	private String message;
	private String picture;
	private String website;
	private String facebookKey;
	private String facebookSecret;
	/**
	 * Starts as OK and is only ever set to error during the token exchange; the worker thread
	 * reads it to choose between reporting and posting.
	 */
	private int resultCode;
	private String defaultShareUrl;
	private String state;
	
	public FacebookModel(ConfigModel model, ObjectToShare data, WebView webView, 
			Handler h, ShareCallbackInterface activityCallback) {
		super(model, data, webView, h, activityCallback);
		loginUrl = "about::blank";
		accessToken = null;
		title = null;
		message = null;
		picture = null;
		website = null;
		resultCode = ShareModel.SHARE_RESULT_OK;
		
		// This inherited field is what the base class web view client matches with startsWith, so
		// trimming keeps stray config whitespace from breaking the match.
		callbackUrl = model.getFacebookSharingCallback();
		if (!TextUtils.isEmpty(callbackUrl)) {
			callbackUrl = callbackUrl.trim();
		}
		defaultShareUrl = model.getDefaultShareUrl();
		facebookKey = model.getFacebookKey();
		facebookSecret = model.getFacebookSecret();
		StringBuilder url = new StringBuilder(AUTHORIZE_URL);
		url.append("?client_id=").append(model.getFacebookKey());
		url.append("&redirect_uri=").append(URLEncoder.encode(callbackUrl));
		url.append("&response_type=").append("code");
		url.append("&scope=").append("publish_stream");
		url.append("&display=").append("wap");
		// 130 random bits printed in base 32 give a state of at most 26 characters;
		// processWebViewUrl rejects any callback whose state differs.
		state = new BigInteger(130, new SecureRandom()).toString(32);
		url.append("&state=").append(state);
		loginUrl = url.toString();
		
		// With a link, the title, link and full info are kept apart. Without one, title and info
		// are joined, e.g. "Cafe" and "Open late" give "Cafe: Open late". A null data leaves all
		// of them null.
		if (data != null) {
			if (!TextUtils.isEmpty(data.getLinkUrl())) {
				title = data.getTitle().trim();
				website = data.getLinkUrl().trim();
				message = data.getFullInfo();
			} else {
				message = String.format("%s: %s", data.getTitle(), data.getFullInfo());
			}
			picture = data.getImageUrl();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalsano.nextel.sharing.ShareModel#processWebViewUrl(java.lang.String)
	 */
	@Override
	void processWebViewUrl(String url) {
		Uri uri = Uri.parse(url);
		String accessCode = uri.getQueryParameter("code");
		
		// A missing state parameter also fails here, because equals(null) is false.
		if (!state.equals(uri.getQueryParameter("state"))) {
			if (activityCallback != null) {
				activityCallback.setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
			}
			return;
		}
		
		// When a callback is set, a missing or empty code ends in an error report; otherwise the
		// code goes to the token exchange.
		if (TextUtils.isEmpty(accessCode) && activityCallback != null) {
			activityCallback.setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
		} else {
			requestAccessToken(accessCode);
		}
	}

	/**
	 * The redirect_uri is encoded the same way as in the login URL. The request runs on a new
	 * thread, so the callback methods are invoked off the thread that loaded the page.
	 */
	private void requestAccessToken(String accessCode) {
		final StringBuilder url = new StringBuilder(REVOKE_URL);
		url.append("?client_id=").append(facebookKey);
		url.append("&redirect_uri=").append(URLEncoder.encode(callbackUrl));
		url.append("&client_secret=").append(facebookSecret);
		url.append("&code=").append(accessCode);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				NetworkRequest request = new NetworkRequest(url.toString(), null, NetworkRequest.Method.GET);
				try {
		            NetworkResponse response = Network.doRequest(request);
		            String stringResponse = response.readResponse();
		            // The response is expected in form encoding. The token is the text between the
		            // first '=' and the first '&', e.g. "access_token=abc&expires=60" gives "abc".
		            // With no '&' the token runs to the end of the response.
		            if (stringResponse != null && !stringResponse.contains("access_token")) {
		            	resultCode = ShareModel.SHARE_RESULT_ERROR;
		            }
		            int start = stringResponse.indexOf("=") + 1;
		            int end = stringResponse.indexOf("&");
		            if (end < 0) {
		            	end = stringResponse.length();
		            }
		            accessToken =  stringResponse.substring(start, end);
		        } catch (Exception e) {
		            e.printStackTrace();
		            resultCode = ShareModel.SHARE_RESULT_ERROR;
		        }
				
				// On error, the callback receives whatever token was parsed. In token mode, the
				// result is recomputed from whether the token is non-empty. Otherwise the message
				// is posted on this same worker thread.
				if (resultCode == ShareModel.SHARE_RESULT_ERROR){
					if (activityCallback != null) {
						activityCallback.setResponseCode(resultCode, accessToken);
					}
				}
				else if (getToken) {
					if (activityCallback != null) {
						resultCode = !TextUtils.isEmpty(accessToken) ? ShareModel.SHARE_RESULT_OK : ShareModel.SHARE_RESULT_ERROR;
						activityCallback.setResponseCode(resultCode, accessToken);
					}
				} else {
					postMessage();
				}
			}
		}).start();
	}
	
	/**
	 * Both loads are queued on the handler in order, so the blank page clears any earlier content
	 * before the login page loads.
	 */
	public void post()
	{
		super.post();
		activityCallback.showWebView();
		loadUrl("about:blank");
		loadUrl(loginUrl);
	}
	
	/**
	 * Same flow as post(), but the base call sets getToken so the exchange ends by handing the
	 * token to the callback.
	 */
	public void getToken()
	{
		super.getToken();
		activityCallback.showWebView();
		loadUrl("about:blank");
		loadUrl(loginUrl);
	}
	
	private boolean loginCallback(String url)
	{
		Uri u = Uri.parse(url.replace('#', '?'));
		
		boolean result = true;
		if (u.getQueryParameter("error_reason") != null)
		{
			result = false;
		}
		else
		{
			accessToken = u.getQueryParameter("access_token");
			if (getToken && activityCallback != null)
				activityCallback.setResponseCode(ShareModel.SHARE_RESULT_OK, accessToken);
		}
		return result;
	}
	
	/**
	 * Sends a form-encoded POST with the token and the message stripped of HTML by Html.fromHtml.
	 * With no website, the link falls back to the default share URL with an empty description.
	 * Only the first line of the response is read: a line containing "error", or any exception,
	 * gives an error result. The callback then gets the result with a null token.
	 */
	public void postMessage()
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(POST_URL);
		
		int result;
		try {
			result = ShareModel.SHARE_RESULT_OK;
			
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
	        nameValuePairs.add(new BasicNameValuePair("message",Html.fromHtml(message).toString()));
	        nameValuePairs.add(new BasicNameValuePair("picture",picture));
	        if (!TextUtils.isEmpty(website)) {
	        	nameValuePairs.add(new BasicNameValuePair("link", website));
	        	nameValuePairs.add(new BasicNameValuePair("description",title));
	        } else {
	        	nameValuePairs.add(new BasicNameValuePair("link", defaultShareUrl));
	        	nameValuePairs.add(new BasicNameValuePair("description", ""));
	        }
	        
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	        
	        HttpResponse response = httpclient.execute(httppost);
	        
	        BufferedReader rd = new BufferedReader(
	                new BufferedReader(new InputStreamReader(response.getEntity().getContent())));
	        
	        String line = rd.readLine();
	        rd.close();
	        
	        if (line != null && line.contains("error")) {
	        	result = ShareModel.SHARE_RESULT_ERROR;
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	        result = ShareModel.SHARE_RESULT_ERROR;
	    } finally {
	        httpclient.getConnectionManager().shutdown();
	    }
		if (activityCallback != null) {
			activityCallback.setResponseCode(result, null);
		}
	}
}
