package com.zalsano.nextel.sharing;

/**
 * Callback interface for communication with calling activity
 */
public interface ShareCallbackInterface {
	/**
	 * Show sharing activity web view to user
	 */
	public void showWebView();
	/**
	 * Set sharing service response code and activity access token
	 * 
	 * @param responseCode
	 * @param token
	 */
	public void setResponseCode(int responseCode, String token);
}
