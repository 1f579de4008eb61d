/*
 * Shared HTTP client that runs RestRequest subclasses on an executor. The constructor sets up an
 * Apache DefaultHttpClient with 60-second timeouts and a thread-safe connection pool. It adds a
 * version header and gzip Accept-Encoding to every request, and wraps gzip responses in
 * GzipEntity. In sendRequest, each request builds its HttpRequestBase, gets API key and user id
 * headers, and is executed; a 200 goes to parseResponse and the callback, while other statuses and
 * IO failures go to handleError. The static context is set by the constructor and buildUri and is
 * read when BaseUri first initializes.
 */
package com.norlavik.service.rest;

import android.content.Context;
import android.net.Uri;

import com.norlavik.library.DebugSettings;
import com.norlavik.service.Credentials;
import com.norlavik.session.UserSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {

	private static final Logger logger = LoggerFactory.getLogger(RestClient.class);

	/**
	 * Each constant uses the DebugSettings server URL instead of its own URI whenever that URL is
	 * non-null.
	 */
	public enum BaseUri {

		BASE_URI(Uri.parse("https://api.indoo.rs:443/")), 
		BASE_URI_FALLBACK_80(Uri.parse("http://api.indoo.rs:80/")),
		BASE_URI_FALLBACK_SECURE_80(Uri.parse("https://secureapi.indoo.rs:80/"));

		private final Uri uri;

		/**
		 * Runs once per constant, when the enum is first initialized. The context read here is
		 * whatever RestClient.context holds at that moment, so later changes to context have no
		 * effect.
		 */
		private BaseUri(final Uri uri) {
		        String serverUrl = DebugSettings.getServerUrl(context);
	        if(serverUrl != null) {
	            this.uri = Uri.parse(serverUrl);
            }
            else {
	            this.uri = uri;
            }
		}

		public Uri getUri() {
			return this.uri;
		}
	}

	/**
	 * Static and shared by every RestClient, so the latest constructor or buildUri call wins.
	 * getBaseUrl and BaseUri read it.
	 */
	private static Context context;

	private Executor executor;

	private ObjectMapper objectMapper;

	private final DefaultHttpClient httpClient;

	private final ThreadSafeClientConnManager connectionManager;

	public RestClient(final Executor executor, final Context context) {
		this.executor = executor;
		objectMapper = new ObjectMapper();

		// This assigns the static field through the instance, so it affects all clients.
		this.context = context;
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		SchemeRegistry registry = new SchemeRegistry();
		final X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(verifier);
		registry.register(new Scheme("https", sslSocketFactory, 443));
		// SchemeRegistry keys schemes by name, so this https entry replaces the port-443 one
		// above. A scheme's port is only the default used for a URI that names no port.
		registry.register(new Scheme("https", sslSocketFactory, 80));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		connectionManager = new ThreadSafeClientConnManager(params, registry);
		httpClient = new DefaultHttpClient(connectionManager, params);
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) {
				request.addHeader("x-indoors-version", "android;3.5.0");
			}
		});
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(final HttpRequest request, final HttpContext context) {
				// An Accept-Encoding set by the request itself is kept.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});
		// Checks each Content-Encoding element and wraps the entity at the first gzip match. The
		// return stops it from wrapping twice.
		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(final HttpResponse response, final HttpContext context) {
				final HttpEntity entity = response.getEntity();
				final Header contentEncoding = entity.getContentEncoding();
				if (contentEncoding != null) {
					HeaderElement[] codecs = contentEncoding.getElements();
					for (HeaderElement codec : codecs) {
						if (codec.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipEntity(response.getEntity()));
							return;
						}
					}
				}
			}

		});
	}

	public String getBaseUrl()
	{
		// path() replaces whatever path the base URI carries with the one from DebugSettings.
		String debugPath = DebugSettings.getServerPath("/indoors/rest/", context);
		return BaseUri.BASE_URI.getUri().buildUpon().path(debugPath).toString();
	}

	private void addAuthHeaders(final HttpRequestBase request, Credentials credentials) {
		request.addHeader("x-indoors-api-key", credentials.getApiKey());
		// The user id is turned into a string by concatenation, so a 0 is sent as "0".
		request.addHeader("x-indoors-uid", "" + UserSession.INSTANCE.userId);
	}

	/**
	 * Returns at once, and the work runs on the executor thread. If the executor rejects the task,
	 * this is only logged and the callback is never called.
	 */
	public void sendRequest(final Credentials credentials, final RestRequest<?> request) {
		try {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						HttpRequestBase httpRequest = request.createRequest();
						addAuthHeaders(httpRequest, credentials);
						HttpResponse response = null;
						try {
							response = httpClient.execute(httpRequest);
							// Only 200 counts as success. Any other code, including other 2xx
							// codes, reaches the callback as an HttpResponseException.
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								request.handleResponse(response);
							} else {
								HttpResponseException e = new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
								request.handleError(e);
							}
						} finally {
							// Consuming the entity frees the pooled connection. It runs after
							// handleResponse, so parsing must finish reading the body inside that
							// call.
							if (response != null) {
								try {
									response.getEntity().consumeContent();
								}
								catch (IOException e) {
									logger.error("consume content", e);
								}
							}
						}
					} catch (UnknownHostException e) {
						// UnknownHostException and SocketTimeoutException are IOExceptions, so all
						// three branches end the same way, in handleError.
						request.handleError(e);
					} catch (SocketTimeoutException e) {
						request.handleError(e);
					} catch (IOException e) {
						request.handleError(e);
					}
				}
			});
		} catch (final RejectedExecutionException e) {
			logger.error("check http requests, executor overloaded!", e);
		}
	}

	/**
	 * Also stores the context for BaseUri and getBaseUrl. requestString is appended to the debug
	 * path, so "auth/license" after "/indoors/rest/" gives ".../indoors/rest/auth/license".
	 */
	public static Uri buildUri(final String requestString, Context context) {
		RestClient.context = context;
		BaseUri baseUri = BaseUri.BASE_URI;
        String debugPath = DebugSettings.getServerPath("/indoors/rest/", context);
        return baseUri.getUri().buildUpon().path(debugPath + requestString).build();
	}

	/**
	 * Subclasses supply createRequest and parseResponse. RestClient calls them on its executor
	 * thread, and the parsed value is stored in result before the callback sees it.
	 */
	public static abstract class RestRequest<T> {

		private final ResponseCallback<T> callback;

		private T result;

		public RestRequest(final ResponseCallback<T> callback) {
			this.callback = callback;
		}

		abstract HttpRequestBase createRequest();
        
        abstract T parseResponse(HttpResponse response);

		/**
		 * Any exception from parsing or from onSuccess goes to handleError. A callback that throws
		 * in onSuccess therefore also gets onFailure.
		 */
		private void handleResponse(final HttpResponse response) {
			try {
				result = parseResponse(response);
				if (callback != null) {
					callback.onSuccess(result);
				}
			} catch (final Exception e) {
				handleError(e);
			}
		}

		public void handleError(final Exception exception) {
			logger.warn(exception.getClass().getName() + ": " + exception.getMessage());
			if (callback != null) {
				callback.onFailure(exception);
			}
		}

		/**
		 * notified when the response has been processed and the result can be
		 * used
		 */
		public interface ResponseCallback<T> {

			/**
			 * notify the success or the failure results
			 */
			public void onSuccess(T result);

			public void onFailure(Exception exception);

		}

	}

	/**
	 * Decompresses lazily: each getContent call opens a new GZIPInputStream over the wrapped
	 * stream. The length is -1 because the decompressed size is unknown.
	 */
	private static class GzipEntity extends HttpEntityWrapper {

		public GzipEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() {
			try {
				return new GZIPInputStream(wrappedEntity.getContent());
			} catch (final IOException e) {
				throw sneakyThrow(e);
			}
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
			throw (T) t;
		}

		@Override
		public long getContentLength() {
			return -1;
		}
	}

}
