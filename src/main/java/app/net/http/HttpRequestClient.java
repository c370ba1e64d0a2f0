/*
 * Wraps one Apache HttpClient, built over a pooled thread-safe connection manager, and sends GET,
 * POST, PUT, PATCH and DELETE requests on behalf of callers. The constructor must run first: it
 * fixes timeouts, user agent and charset, registers a socket scheme taken from a sample URL, and
 * installs an optional redirect handler plus gzip request and response interceptors. Each request
 * method builds its request, copies the header params, adds a JSESSIONID cookie when one exists
 * and attaches a body, then queues a RequestRunnable on a single-thread executor. Every request
 * shares one HttpContext, and with it any cookie store set through setCookieStore. Calling
 * shutdown stops the executor and the pool.
 */
package app.net.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class HttpRequestClient {
	/**
	 * Single worker thread, so queued requests run one at a time in the order the request methods
	 * were called.
	 */
	private ExecutorService	executor	= null;
	private DefaultHttpClient	httpClient	= null;
	/**
	 * One context passed to every RequestRunnable, so attributes set on it, such as the cookie
	 * store, apply to all later requests.
	 */
	private HttpContext			httpContext	= null;
	private String				charset		= "UTF-8";
	/**
	 * Total pool cap; the constructor also caps each route at 20 connections.
	 */
	private int		maxConnections	= 300;
	/**
	 * Milliseconds; one value serves as the pool wait, the connect timeout and the socket read
	 * timeout.
	 */
	private int		timeout			= 5000;
	public static boolean verboseLogging = false;

	private static boolean	followRedirects	= true;

	/**
	 * uriStr is used only to choose the scheme, port and socket factory to register, not as a
	 * request target; a null charset keeps UTF-8.
	 */
	public HttpRequestClient(String userAgent, int timeout, String charset, String uriStr, boolean trustallSSLCert,boolean verboseLogging,boolean followRedirects) {
		this.verboseLogging = verboseLogging;
		this.followRedirects =  followRedirects;
		if (userAgent == null) {
			userAgent = "Morpheus Platform";
		}

		if (charset != null) {
			this.charset = charset;
		}

		this.timeout = timeout;
		Logger.debug("NETWORK_PROCESSING", "socketTimeout: "+ this.timeout);

		// Prepare parameters.
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setTimeout(params, this.timeout);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
		ConnManagerParams.setMaxTotalConnections(params, maxConnections);
		HttpConnectionParams.setConnectionTimeout(params, this.timeout);
		HttpConnectionParams.setSoTimeout(params, this.timeout);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(params, userAgent);
		// With expect-continue off, request bodies go out at once instead of waiting for a 100
		// response.
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpProtocolParams.setContentCharset(params, this.charset);

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		// 팩토리 등록.
		URL url = null;
		try {
			url = new URL(uriStr);
			int port = url.getPort();
			if (port < 0) {
				if (url.getProtocol().equals("http")) {
					port = 80;
				} else {
					port = 443;
				}
			}

			SocketFactory socketFactory = ResourceUtils.getSocketFactory(url, trustallSSLCert);

			// On this path only the one scheme named by the URL's protocol is registered, with its
			// computed default port.
			schemeRegistry.register(new Scheme(url.getProtocol(), socketFactory,port));
		} catch (MalformedURLException e) {
			e.printStackTrace();

			// URL형식을 알수 없는 경우
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", ResourceUtils.getSocketFactory(url, trustallSSLCert),443));
		}

		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

		executor = Executors.newSingleThreadExecutor();
		// The synchronized wrapper lets attributes written from a caller thread be read safely by
		// the executor thread.
		httpContext = new SyncBasicHttpContext(new BasicHttpContext());

		httpClient = new DefaultHttpClient(manager, params);

		// When false, no handler is set here and DefaultHttpClient keeps its built-in redirect
		// handling.
		if(followRedirects){
			httpClient.setRedirectHandler(new RedirectHandler() {
				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context) {
					// Walks every header and keeps the last one named exactly "Location"
					// (case-sensitive); a malformed value returns null, and a status that isn't a
					// redirect leaves the result null.
					URI result = null;
					Log.e("HttpClient", "getLocationURI");
					if (isRedirectRequested(response, context)) {
						Header []headers = response.getAllHeaders();
						for (Header header : headers) {
							Log.e("HttpClient", "Key : " + header.getName() + " ," +  "Value : " + header.getValue());
							try {
								if(header.getName().equals("Location"))
									result = new URI(header.getValue());
							} catch (Exception e) {
								Log.e("HttpClient", "getLocationURI error.");
								return null;
							}
						}
					}
					return result;
				}

				@Override
				public boolean isRedirectRequested(HttpResponse response,HttpContext context) {
					// Any other status, including 302 and 303, returns false, so the response
					// reaches the handler unchanged.
					int responseCode = response.getStatusLine().getStatusCode();
					Logger.debug("HttpClient", "isRedirectRequested responseCode : " + responseCode);

					// only 307 (temporary redirect) and 301 (moved permanently) are followed
					if(responseCode==307 || responseCode==301){
						return true;
					}else{
						return false;
					}
				}
			});
		}

		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request,final HttpContext context) {
				// A caller-supplied Accept-Encoding is left alone; only requests without one
				// advertise gzip.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});

		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response,final HttpContext context) {
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}
				// The encoding header may list several codecs; the first element named gzip in any
				// letter case makes the entity decompress on read, and any other encoding is
				// passed through raw.
				final Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					final HeaderElement[] codecs = ceheader.getElements();
					for (final HeaderElement codec : codecs) {
						if (codec.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipResponseEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		});
		Logger.info("NETWORK_PROCESSING", "// Network connection pool creation is success!!");
	}
	
	/**
	 * Changes the live parameters of the existing client, so later requests use the new timeout;
	 * it also turns on circular redirects, which the constructor leaves unset.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		HttpParams params = httpClient.getParams();
		ConnManagerParams.setTimeout(params, this.timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
	}

	/**
	 * Stored in the shared context, so the store applies to every request sent after this call.
	 */
	public void setCookieStore(final CookieStore cookieStore) {
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * Not synchronized, unlike the other request methods; if no FormParams is given one is built
	 * from the raw query string, and otherwise the string's pairs are merged into the given one.
	 */
	public void get(String url, final FormParams header, FormParams parameters,final String parameterString, final ResponseHandler responseHandler) {
		if( parameters == null ){
			parameters = new FormParams(parameterString, charset);
		}
		else{
			if( parameterString != null ){
				parameters.parseQuery(parameterString);
			}
		}
		
		if (parameters != null) {
			String paramString = parameters.toQueryString();
			if ((paramString != null) && (paramString.length() > 0)) {
				url += "?" + paramString;
			}
		}

		HttpGet requestGet = new HttpGet(url);
		if (header != null) {
			Enumeration<String> elements = header.getKeys();
			String key = "";
			while (elements.hasMoreElements()) {
				key = elements.nextElement();
				// Header values are cast to String, so each value stored in the header params must
				// be a String.
				requestGet.addHeader(key, (String) header.getParam(key));
			}
		}
		
		executor.execute(new RequestRunnable(httpClient, httpContext,requestGet, responseHandler));
	}

	/**
	 * Sends DELETE with an optional body by using DeleteRequest, which keeps HttpPost's entity
	 * support.
	 */
	public synchronized void delete(final String url,final FormParams header,final FormParams parameters,final String parameterString,final ResponseHandler responseHandler) {
		DebugLog.info("target url : " + url);
		
		HttpPost httppost = new DeleteRequest(url);
		
		if (header != null) {
			Enumeration<String> elements = header.getKeys();
			String key = "";
			while (elements.hasMoreElements()) {
				key = elements.nextElement();
				httppost.addHeader(key, (String) header.getParam(key));
			}
		}
		// setHeader replaces any Cookie header copied from the header params above, so the stored
		// session cookie takes precedence.
		String cookie = ResourceUtils.getCookie("JSESSIONID", true);
		if(TextUtils.isEmpty(cookie) == false){
			httppost.setHeader("Cookie", cookie);
		}
		try {
			HttpEntity entity = null;
			// post json
			if (parameters != null) {
				entity = parameters.toHttpEntity();
				if(entity != null)
					httppost.setEntity(entity);
			// xml or etc
			} else {
				if (parameterString != null && parameterString.trim().equals("") == false) {
					httppost.setEntity(new StringEntity(parameterString, charset));
				}
			}
			Logger.info("NETWORK_PROCESSING","// Request Last String[" + parameterString + "]");
		} catch (Exception e) {
			e.printStackTrace();
			if (responseHandler != null)
				responseHandler.postError(e);
			return;
		}
		executor.execute(new RequestRunnable(httpClient, httpContext, httppost,responseHandler));
		Logger.verbose("NETWORK_PROCESSING","////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
	}
	
	// HttpPost that reports DELETE as its method, so a body can be attached
	class DeleteRequest extends HttpPost{
       public DeleteRequest(String url) {
           super(url);
       }
       public String getMethod(){ return "DELETE"; }
    }
	
	
	/**
	 * Same flow as put and delete but with POST, and without logging the request string.
	 */
	public synchronized void postQuiet(final String url, final FormParams header, final FormParams parameters, final String parameterString, final ResponseHandler responseHandler) {
				
		DebugLog.info("target url : " + url);
		
		HttpPost httppost = new HttpPost(url);	
		
		if (header != null) {
			Enumeration<String> elements = header.getKeys();
			String key = "";
			while (elements.hasMoreElements()) {
				key = elements.nextElement();
				httppost.addHeader(key, (String) header.getParam(key));
			}
		}
		String cookie = ResourceUtils.getCookie("JSESSIONID", true);
		if(TextUtils.isEmpty(cookie) == false){
			httppost.setHeader("Cookie", cookie);
		}
		try {
			HttpEntity entity = null;
			// post json
			if (parameters != null) {
				entity = parameters.toHttpEntity();
				if(entity != null)
					httppost.setEntity(entity);
			// xml or etc
			} else {
				if ( parameterString != null && parameterString.trim().equals("") == false ) {
					httppost.setEntity(new StringEntity(parameterString, charset));
				}
			}
		} catch (Exception e) {
			// The error goes to the handler and nothing is queued, so no RequestRunnable runs for
			// this call.
			Logger.error(e);
			if (responseHandler != null)
				responseHandler.postError(e);
			return;
		}
		executor.execute(new RequestRunnable(httpClient, httpContext, httppost, responseHandler));
		
		Logger.verbose("NETWORK_PROCESSING","////////////////////////////////////////////////////////////////////////////////");
	}

	/**
	 * Builds a PUT with the same header, cookie and body rules as delete.
	 */
	public synchronized void put(final String url, final FormParams header,final FormParams parameters, final String parameterString,final ResponseHandler responseHandler) {
		DebugLog.info("target url : " + url);

		HttpPut httpput = new HttpPut(url);

		if (header != null) {
			Enumeration<String> elements = header.getKeys();
			String key = "";
			while (elements.hasMoreElements()) {
				key = elements.nextElement();
				httpput.addHeader(key, (String) header.getParam(key));
			}
		}
		String cookie = ResourceUtils.getCookie("JSESSIONID", true);
		if(TextUtils.isEmpty(cookie) == false){
			httpput.setHeader("Cookie", cookie);
		}
		try {
			HttpEntity entity = null;
			// post json
			if (parameters != null) {
				entity = parameters.toHttpEntity();
				if(entity != null)
					httpput.setEntity(entity);
			// xml or etc
			} else {
				if (parameterString != null && parameterString.trim().equals("") == false) {
					httpput.setEntity(new StringEntity(parameterString, charset));
				} 
			}
			Logger.info("NETWORK_PROCESSING","// Request Last String[" + parameterString + "]");
		} catch (Exception e) {
			e.printStackTrace();
			if (responseHandler != null)
				responseHandler.postError(e);
			return;
		}
		executor.execute(new RequestRunnable(httpClient, httpContext, httpput,responseHandler));
		Logger.verbose("NETWORK_PROCESSING","////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
	}
	
	/**
	 * Applied by the response interceptor; each getContent call wraps a fresh stream from the
	 * underlying entity in a GZIPInputStream.
	 */
	private static class GzipResponseEntity extends HttpEntityWrapper {
		public GzipResponseEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException { 
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		/**
		 * The decompressed size is not known ahead of time, so -1 reports an unknown length rather
		 * than the compressed byte count.
		 */
		@Override
		public long getContentLength() { return -1; }
	}

	/**
	 * The executor is stopped first, interrupting any running request, and then the pool is
	 * closed; with httpClient set to null, later request methods hand a null client to
	 * RequestRunnable, so the instance cannot be reused.
	 */
	public void shutdown() {
		executor.shutdownNow();
		httpClient.getConnectionManager().shutdown();
		httpClient = null;
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}


	/**
	 * Builds a PATCH with the same rules as put, and also logs each header key and value at debug
	 * level.
	 */
	public synchronized void patch(final String url,final FormParams header,final FormParams parameters,final String parameterString,final ResponseHandler responseHandler) {
		DebugLog.info("target url : " + url);
		HttpPatch httppatch = new HttpPatch(url);

		if (header != null) {
			Enumeration<String> elements = header.getKeys();
			String key = "";
			while (elements.hasMoreElements()) {
				key = elements.nextElement();
				httppatch.addHeader(key, (String) header.getParam(key));
				
				DebugLog.debug(key+": "+(String) header.getParam(key));
			}
		}
		String cookie = ResourceUtils.getCookie("JSESSIONID", true);
		if(TextUtils.isEmpty(cookie) == false){
			// As in the other methods, the stored session cookie overrides any Cookie header
			// copied from the header params.
			httppatch.setHeader("Cookie", cookie);
		}
		try {
			HttpEntity entity = null;
			// post json
			if (parameters != null) {
				entity = parameters.toHttpEntity();
				if(entity != null)
					httppatch.setEntity(entity);
					// xml or etc
			} else {
				if (parameterString != null && parameterString.trim().equals("") == false) {
					httppatch.setEntity(new StringEntity(parameterString, charset));
				}
			}
			DebugLog.verbose("// Request Last String[" + parameterString + "]");
		} catch (Exception e) {
				Logger.error(e);
				if (responseHandler != null)
					responseHandler.postError(e);
				return;
		}
		executor.execute(new RequestRunnable(httpClient, httpContext, httppatch,responseHandler));
	}
}
