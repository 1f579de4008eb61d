/*
 * Builds a tweet text from the shared object and the config, runs an OAuth sign-in inside the
 * WebView, then either reports the user's screen name or shares, retweets or uploads an image.
 * post() and getToken() both end in getLoginUrl(), which creates the OAuth client, installs a
 * WebViewClient that watches for the callback URL, and after a short delay loads the authorize
 * page. When the callback page starts loading, its verifier is exchanged for an access token in
 * the background and onSuccess picks the action. Every outcome is reported through
 * activityCallback.setResponseCode, with 111 meaning success and 222 meaning failure.
 */
package com.zalsano.nextel.sharing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.tasks.AsyncTaskCompat;

import java.io.File;
import java.net.URI;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

public class TwitterModel extends ShareModel {

	/**
	 * msgType value that selects the "title link hashtag" format; any other value builds "hashtag
	 * title: fullInfo" instead.
	 */
	public static final int SHARE_NEWS = 1001;

	private OAuthSignpostClient client;
	private String message = "";
	/**
	 * Stays SHARE unless the shared object supplies its own action in the constructor.
	 */
	private TwitterAction action = TwitterAction.SHARE;
	/**
	 * Read only for RETWEET, where it must parse as a long.
	 */
	private String statusId;
	private String twitterKey, twitterSecret;
	
	public enum TwitterAction {
		SHARE, RETWEET, SHARE_IMAGE
	}

	public TwitterModel(ConfigModel config, ObjectToShare objectsToShare,
			WebView webView, Handler handler,
			ShareCallbackInterface callback, int msgType) {
		super(config, objectsToShare, webView, handler, callback);

		twitterKey = config.getTwitterKey();
		twitterSecret = config.getTwitterSecret();
		// Trimmed because onPageStarted matches page URLs against it with contains(), so stray
		// whitespace would stop any match.
		callbackUrl = config.getTwitterSharingCallback();
		if (!TextUtils.isEmpty(callbackUrl)) {
			callbackUrl = callbackUrl.trim();
		}

		if (objectsToShare != null) {
			if (msgType == SHARE_NEWS) {
				message = objectsToShare.getTitle();
				// Each part is added only if the running text plus a space stays under 114
				// characters, the same limit applied when posting. For example, a title of 80 and
				// a link of 30 gives 111, so the link is added; a 5-character hashtag then gives
				// 117, so it is skipped.
				if ((message.length() + objectsToShare.getLinkUrl().length() + 1) < 114) {
					message += " " + objectsToShare.getLinkUrl();
				}

                if ((message.length() + config.getHashTag().length() + 1) < 114) {
                    message += " " + config.getHashTag();
                }
			} else {
				// This branch has no length check; the text is cut to 114 characters only when it
				// is posted.
				message = config.getHashTag();
				message = message + " "
						+ String.format("%s: %s", objectsToShare.getTitle(),
								objectsToShare.getFullInfo());
			}

			// statusId is read only when the shared object names an action; otherwise it stays
			// null.
			if (objectsToShare.getTwitterAction() != null) {
				action = objectsToShare.getTwitterAction();

				statusId = objectsToShare.getTwitterStatusId();
			}
		}
	}

	@Override
	public void post() {
		super.post();

		// Clears the WebView before the authorize page is loaded into it.
		loadUrl("about:blank");
		getLoginUrl();
	}

	@Override
	public void getToken() {
		super.getToken();
		getLoginUrl();
	}

	public void getLoginUrl() {
		// A new client is made for each login; the page listener and the delayed task below both
		// read this field, so it must be set before either runs.
		client = new OAuthSignpostClient(twitterKey, twitterSecret, callbackUrl);
		
		activityCallback.showWebView();

		getWebView().setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Called for every page start; only the redirect to the callback URL is handled,
				// and contains() lets it carry a query string.
				if (url.contains(callbackUrl)) {
					Uri uri = Uri.parse(url);
					final String verifier = uri
							.getQueryParameter("oauth_verifier");
					// A callback without oauth_verifier ends the flow with code 222.
					if (verifier == null) {
						onFail();
					} else {
						AsyncTaskCompat<Void, Void, String[]> task = new AsyncTaskCompat<Void, Void, String[]>() {
							
							private boolean failed;

							@Override
							protected String[] doInBackground(Void... params) {
								try {
									// The verifier has to be set before getAccessToken; both calls
									// run on the background thread.
									client.setAuthorizationCode(verifier);
									return client.getAccessToken();
								} catch (Exception e) {
									// Flag set on the worker thread and read in onPostExecute, so
									// the failure is reported on the main thread.
									failed = true;
									return null;
								}

							}

							@Override
							protected void onPostExecute(String[] result) {
								if (failed) {
									onFail();
									return;
								}
								// The now authorized client is wrapped in a Twitter instance with
								// a null name.
								onSuccess(new Twitter(null, client));									
							}							
						};						
						task.execute();						
					}
				}
			}
		});

		Handler h = new Handler();
		// The authorize URL is requested 10 ms later, after the WebViewClient above is in place.
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {					
					AsyncTaskCompat<Void, Void, URI> task = new AsyncTaskCompat<Void, Void, URI>() {

						@Override
						protected URI doInBackground(Void... params) {
							URI uri = null;
							try {
								uri = client.authorizeUrl();
							} catch (Exception e) {
								// On failure onFail reports 222 and null is returned, so
								// onPostExecute loads nothing.
								onFail();
							}
							
							return uri;
						}

						@Override
						protected void onPostExecute(URI result) {
							if (result != null) {
								getWebView().loadUrl(result.toString());
							}
						}
						
					};
					
					task.execute();
					
				} catch (Exception e) {
					onFail();
				}
			}
		}, 10);

	}

	/**
	 * Left empty because URLs are handled by the WebViewClient set in getLoginUrl.
	 */
	@Override
	void processWebViewUrl(String url) {

	}

	/**********************************************************
	 * SHARING
	 *********************************************************/

	/**
	 * On logged in, returns the screen name or performs the chosen action.
	 */
	private void onSuccess(final Twitter twitter) {
		try {
			// getToken is inherited state; in token mode nothing is posted and only the screen
			// name is sent back with code 111.
			if (getToken) {
				AsyncTaskCompat<Void, Void, String> task = new AsyncTaskCompat<Void, Void, String>() {

                    private boolean failed;

                    @Override
                    protected String doInBackground(Void... voids) {
                        try {
                            return twitter.getScreenName();
                        } catch (Exception e) {
                            failed = true;
                            return null;
                        }
                    }

					@Override
					protected void onPostExecute(String result) {
						if (failed) {
							onFail();
							return;
						}
						// Code 111 carries the screen name as its payload.
						activityCallback.setResponseCode(
								111,
								result);
					}
					
				};
				
				task.execute();			
			} else {
				switch (action) {
                    case SHARE:
                        AsyncTaskCompat<Void, Void, Boolean> task = new AsyncTaskCompat<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                boolean success = true;
                                try {
                                    // Cuts the text to at most 114 characters; for example, a
                                    // 130-character non-news message is posted as its first 114.
                                    twitter.updateStatus(
                                            message.substring(0,
                                                    Math.min(message
                                                            .length(), 114)));
                                } catch (Exception e) {
                                    success = false;
                                }
                                return success;
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                activityCallback.setResponseCode(success ? 111 : 222, null);
                            }

                        };

                        task.execute();
                        break;
                    case RETWEET:
                        AsyncTaskCompat<Void, Void, Boolean> taskRetweet = new AsyncTaskCompat<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                boolean success = true;
                                try {
                                    String mystatus = statusId;
                                    // A null or non-numeric statusId throws here, is caught, and
                                    // gives 222.
                                    twitter.retweet(twitter.getStatus(Long.valueOf(Long.parseLong(mystatus))));
                                } catch (Exception e) {
                                    success = false;
                                }
                                return success;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                activityCallback.setResponseCode(result ? 111 : 222, null);
                            }

                        };

                        taskRetweet.execute();
                        break;
                    case SHARE_IMAGE:
                        AsyncTaskCompat<Void, Void, Boolean> taskMedia = new AsyncTaskCompat<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                boolean success = true;
                                try {
                                    // The image is posted with empty text, read from the path of
                                    // data's image Uri.
                                    twitter.updateStatusWithMedia("",
                                            null,
                                            new File(data.getImageUri().getPath()));
                                } catch (Exception e) {
                                    success = false;
                                }
                                return success;
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                activityCallback.setResponseCode(success ? 111 : 222, null);
                            }

                        };

                        taskMedia.execute();
                        break;
                }
			}
		} catch (Exception e) {
			// Catches exceptions thrown while building or starting a task; failures inside the
			// tasks are reported by the tasks themselves.
			onFail();
		}
	}

	/**
	 * Reports the failure to the activity.
	 */
	private void onFail() {
		// 222 is the failure code, sent with no payload.
		activityCallback.setResponseCode(222, null);		
	}

}
