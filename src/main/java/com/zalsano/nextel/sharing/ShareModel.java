package com.zalsano.nextel.sharing;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.nextel.models.mainmodels.ConfigModel;

import java.util.HashMap;

/**
 * Parent class for social networks sharing models
 */
public abstract class ShareModel {
	/**
	 * Result codes passed to ShareCallbackInterface.setResponseCode().
	 */
	public static final int SHARE_RESULT_OK = 111;
	public static final int SHARE_RESULT_ERROR = 222;
	public static final int SHARE_RESULT_DUPLICATE = 333;
	protected ConfigModel configModel;
	protected ObjectToShare data;
	protected WebView webView;
	protected Handler h;
	protected ShareCallbackInterface activityCallback;
	protected String callbackUrl;
	/**
	 * Set by post() and getToken(). Subclasses read it to choose between returning the token and
	 * posting.
	 */
	protected boolean getToken;
	
	/*
	 * Constructor for subclasses
	 */
	protected ShareModel(ConfigModel configModel, ObjectToShare data, WebView webView, 
			Handler h, ShareCallbackInterface activityCallback)
	{
		this.configModel = configModel;
		this.data = data;
		this.webView = webView;
		this.h = h;
		this.activityCallback = activityCallback;
		
		// callbackUrl is read only when a URL loads, so subclasses may assign it after this
		// constructor. It must be non-null by then, or startsWith() throws.
		this.webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean result = true;
				// Returning true keeps the WebView from loading the callback URL; the subclass
				// handles it instead.
				if (url.startsWith(callbackUrl)) {
					processWebViewUrl(url);
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}
		});
	}
	
	protected void loadUrl(final String url, String userAgent)
	{
		final HashMap<String, String> header = new HashMap<String, String>();
		header.put("User-agent", userAgent);
		// Loads are posted to h so the WebView is used on the thread that owns it.
		h.post(new Runnable() {
			
			@Override
			public void run() {
				webView.loadUrl(url, header);
			}
		});
	}
	
	protected void loadUrl(final String url)
	{
		h.post(new Runnable() {
			
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}
	
	/**
	 * Start share message into the network
	 * Launches webView.
	 */
	public void post()
	{
		getToken = false;
	}
	
	/**
	 * Requests user token for this network.
	 * Response is set as parameter of 
	 * {@code com.zalsano.nextel.sharing.ShareCallbackInterface.setResponseCode(int responseCode, String token)}
	 * method on success or error.
	 * 
	 * Launches webView.
	 */
	public void getToken()
	{
		getToken = true;
	}
	
	/**
	 * 
	 * @return network login webView 
	 */
	public WebView getWebView()
	{
		return webView;
	}
	
	/**
	 * Method is called by WebViewClient when back url from network has been invoked.
	 * @param url
	 */
	abstract void processWebViewUrl(String url);	
}
