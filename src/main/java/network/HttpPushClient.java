/*
 * Sends a form-encoded POST to an HTTP or HTTPS URL and returns the response body as a string.
 * postRequest builds the URL-encoded body from the parameter map, logs it, opens a connection for
 * the URL's scheme, writes the body with a fixed length and reads the reply through readResponse,
 * which walks redirects with followRedirects. The privateSslSocketFactory field is cleared at the
 * start of every postRequest, may be filled by installTrustAllSsl when a stored flag is set, and
 * is reapplied to HTTPS connections opened while following redirects. Because that field lives on
 * the instance, calls on one instance share it.
 */
package network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.PushLog;
import app.push.util.PushHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPushClient {

	private static final String TAG = "b";
	/**
	 * Connect timeout in milliseconds, default 10000 (10 s); it is passed only to
	 * setConnectTimeout, and no read timeout is set anywhere here.
	 */
	private int timeoutMillis = 10000;
	/**
	 * Socket factory for HTTPS connections of the current request; null means the platform default
	 * is used.
	 */
	private SSLSocketFactory privateSslSocketFactory;

	public HttpPushClient() {}

	/**
	 * Returns the stream of the final non-redirect response: while the status is a redirect it
	 * resolves Location against the current URL, disconnects, opens the target and loops, so the
	 * caller gets the body of the last hop.
	 */
	private InputStream followRedirects( URLConnection urlConnection ) throws IOException {

        InputStream inputStream = null;
        boolean redirect = false;
        int redirects = 0;

        do {
            // Turning off automatic following lets this loop apply its own limit and scheme check;
            // for each connection opened here for a redirect target it is set before that
            // connection is used.
            if ( urlConnection instanceof HttpURLConnection ) {
                ( (HttpURLConnection) urlConnection ).setInstanceFollowRedirects( false );
            }
            inputStream = urlConnection.getInputStream();

            redirect = false;
            if ( urlConnection instanceof HttpURLConnection ) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                int status = httpURLConnection.getResponseCode();

                // Counts 300, 301, 302, 303, 305 and 307 as redirects; 304 Not Modified and 306
                // are excluded, and 308 falls outside the range, so its body is returned as is.
                if ( status >= 300 && status <= 307 && status != 306 && status != HttpURLConnection.HTTP_NOT_MODIFIED ) {
                    URL base = httpURLConnection.getURL();
                    String location = httpURLConnection.getHeaderField( "Location" );
                    URL target = null;

                    if ( location != null ) {
                        target = new URL( base, location );
                    }

                    // The old connection is released before either throwing or opening the next
                    // one.
                    httpURLConnection.disconnect();

                    redirect = true;

                    // Throws when Location is missing, the target is not http or https, or five
                    // redirects were already followed, so a sixth redirect response fails;
                    // SecurityException is unchecked and passes through the IOException handlers
                    // in postRequest to its caller.
                    if ( target == null || (!target.getProtocol().equals( "http" ) && !target.getProtocol().equals( "https" )) || redirects >= 5 ) {
                        throw new SecurityException( "illegal URL redirect" );
                    }

                    urlConnection = target.openConnection();
                    // Reapplies the same socket factory so an HTTPS redirect target is connected
                    // the same way as the first request.
                    if ( urlConnection instanceof HttpsURLConnection && privateSslSocketFactory != null ) {
                        ( (HttpsURLConnection) urlConnection ).setSSLSocketFactory( privateSslSocketFactory );
                    }
                    redirects++;
                }
            }

        } while ( redirect );

        return inputStream;
    }

    /**
     * Decodes the stream as UTF-8 whatever the server declares and joins lines without separators,
     * so "a\nb" becomes "ab"; closing the reader closes the stream, while disconnecting is left to
     * the caller.
     */
    private String readResponse( HttpURLConnection connection ) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = new BufferedReader( new InputStreamReader( followRedirects( connection ), "UTF-8" ) );
        String line;
        while ( ( line = reader.readLine() ) != null ) {
            sb.append( line );
        }
        reader.close();
        return sb.toString();
    }

    // Create a trust manager that does not validate certificate chains
	private void installTrustAllSsl() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}

			public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {}

			public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {}
		} };

		// Build the socket factory with the all-trusting trust manager for this client's connections
		try {
			SSLContext sc = SSLContext.getInstance( "TLS" );
			sc.init( null, trustAllCerts, new java.security.SecureRandom() );
			// If building the context fails, the field stays null and the connection falls back to
			// the default factory.
			privateSslSocketFactory = sc.getSocketFactory();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}


	/**
	 * Requires a non-null params map; throws IllegalArgumentException for a malformed URL and
	 * IOException carrying the status code when the body cannot be read, and returns "" without
	 * sending anything when the scheme is neither http nor https.
	 */
	public String postRequest(final String urlString, Map<String, String> params, Context context ) throws IOException {

        // The SDK level decides below whether "Connection: close" is sent.
        final int deviceLevel = Build.VERSION.SDK_INT;

        PushLog.verbose("VERSION ","[ 5.1.1.51 | 2020.11.02 | "+Build.MODEL+" | LEVEL = " + String.valueOf(deviceLevel)+" ]");

        HttpsURLConnection httpsTrustManagerConnection = null;
        HttpURLConnection httpConnection = null;
        // Clearing the factory first keeps one from an earlier call from being reused when the
        // stored flag is now off.
        privateSslSocketFactory = null;

		URL url = null;
		StringBuilder bodyBuilder = new StringBuilder();
		try {
			url = new URL( urlString );

			Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
			// constructs the POST body using the parameters
			while ( iterator.hasNext() ) {
				Map.Entry<String, String> param = iterator.next();
				// Keys and values are URL-encoded, e.g. {"a b": "x&y"} gives "a+b=x%26y"; a null
				// value becomes the text "null" through String.valueOf.
				bodyBuilder.append( java.net.URLEncoder.encode( param.getKey(), "UTF-8" ) ).append( '=' ).append( java.net.URLEncoder.encode( String.valueOf( param.getValue() ), "UTF-8" ) );
				// '&' goes only between pairs, so an empty map gives an empty body of length 0.
				if ( iterator.hasNext() ) {
					bodyBuilder.append( '&' );
				}
			}
		} catch ( MalformedURLException e ) {
			throw new IllegalArgumentException( "[PushNetworkManager] INVALID URL:: " + urlString );
		}
		String body = bodyBuilder.toString();
		// URLEncoder output is ASCII, so the byte count equals the body length and matches the
		// fixed streaming length set on the connection.
		byte[] bytes = body.getBytes();

        try {
            System.out.print("\n");
            PushLog.info("REQ", "\n---------------------------------------------REQUEST START-----------------------------------------------------");
            // If the parameters cannot be formatted as indented JSON, the raw encoded body is
            // logged instead.
            DebugLog.logRequest(true, new JSONObject(params).toString(2) + "' to " + url + " timeout " + timeoutMillis);
            PushLog.info("REQ", "\n---------------------------------------------REQUEST END ------------------------------------------------------");
        } catch (JSONException e) {
            DebugLog.trace(body + "to " + url + " timeout " + timeoutMillis);
        }

        String resultString = "";
		if (url.getProtocol().equals("http")) {
			try {
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setDoOutput( true );
				httpConnection.setUseCaches( false );
				httpConnection.setConnectTimeout( timeoutMillis );
				// Sends a Content-Length of exactly bytes.length and streams without buffering;
				// writing any other number of bytes would fail the request.
				httpConnection.setFixedLengthStreamingMode( bytes.length );
				httpConnection.setRequestMethod( "POST" );
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				// HONEYCOMB_MR2 is API 13, so from API 14 on the connection is not kept alive
				// after the reply.
				if ( deviceLevel > Build.VERSION_CODES.HONEYCOMB_MR2 ) {
					httpConnection.setRequestProperty( "Connection", "close" );
				}
				// post the request
				OutputStream out = httpConnection.getOutputStream();
				out.write( bytes );
				out.close();

				// handle the response
				int status = httpConnection.getResponseCode();
				// The status was read before the body so an IOException from an error response can
				// be rethrown with it, e.g. a 500 reply gives "Post failed with error code 500".
				try {
                    resultString = readResponse( httpConnection );
                    System.out.print("\n");
                    PushLog.debug("RES", "\n---------------------------------------------RESPONSE START------------------------------------------------------");
                    DebugLog.logResponse(true, urlString);
                    // A non-JSON reply throws here after resultString is already set, so it is
                    // only logged by the catch below and still returned.
                    DebugLog.logResponse( true, new JSONObject( resultString ).toString( 1 ) );
                    PushLog.debug("RES", "\n---------------------------------------------RESPONSE END  ------------------------------------------------------");
				}
				catch ( IOException e ) {
					throw new IOException( "[PushNetworkManager] Post failed with error code " + status );
				}
					catch (JSONException j) {
					PushLog.info(TAG, "[PushNetworkManager] Receive DATA: " + resultString);
				}
			} finally {
				// Runs on success and on every exception, releasing the connection either way.
				if ( httpConnection != null ) {
					httpConnection.disconnect();
				}
			}
		} else if (url.getProtocol().equalsIgnoreCase("https")) {
			try {

                // The trust-all factory is installed only when a context is given and the stored
                // KEY_IS_PRIVATE_SSL flag is true.
                if(context != null && PushHelper.getStoredBoolean("KEY_IS_PRIVATE_SSL", context, false)) {
                    installTrustAllSsl();
                }

                // Tell the URLConnection to use a SocketFactory from our SSLContext
                httpsTrustManagerConnection = (HttpsURLConnection) url.openConnection();
                if ( privateSslSocketFactory != null ) {
                    httpsTrustManagerConnection.setSSLSocketFactory( privateSslSocketFactory );
                }

                final String hostname = PushHelper.readString("KEY_OPENSSL_HOSTNAME", context, "");
                // A custom verifier is set only when the stored comma list is non-empty and
                // contains the request host as a substring; otherwise the connection keeps its
                // default verifier.
                if ( !TextUtils.isEmpty(hostname) && hostname.contains(url.getHost())) {
                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String host, SSLSession session) {
                            boolean result = false;
                            String[] hosts = hostname.trim().split(",");
                            for(int i=0; i<hosts.length; i++) {
                                try {
                                    DebugLog.trace("check host : " +host+"vs "+hosts[i]+" = "+  host.contains(hosts[i]));
                                    // Each entry is trimmed and compared to the host
                                    // case-insensitively and in full, so for a stored "a.com,
                                    // b.com" the host "B.com" matches the second entry; blank
                                    // entries are skipped.
                                    if(hosts[i].trim().length() > 0 && host.equalsIgnoreCase(hosts[i].trim())) {
                                        return true;
                                    }
                                } catch (Exception e) {

                                }
                            }
                            // No entry matched, so the connection is rejected.
                            return result;
                        }
                    };
                    httpsTrustManagerConnection.setHostnameVerifier(hostnameVerifier);
                }


                httpsTrustManagerConnection.setDoOutput( true );
                httpsTrustManagerConnection.setUseCaches( false );
                httpsTrustManagerConnection.setConnectTimeout( timeoutMillis );
                httpsTrustManagerConnection.setFixedLengthStreamingMode( bytes.length );
                httpsTrustManagerConnection.setRequestMethod( "POST" );
                httpsTrustManagerConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8" );
                if ( deviceLevel > Build.VERSION_CODES.HONEYCOMB_MR2 ) {
                    httpsTrustManagerConnection.setRequestProperty( "Connection", "close" );
                }

                // post the request
                OutputStream out = httpsTrustManagerConnection.getOutputStream();
                out.write( bytes );
                out.close();

                // handle the response
                int status = httpsTrustManagerConnection.getResponseCode();

                try {
                    resultString = readResponse( httpsTrustManagerConnection );
                }
                catch ( IOException e ) {
                    throw new IOException( "[PushNetworkManager] Post failed with error code " + status );
                }

                // Parsing here is only for logging; a non-JSON reply is traced raw and
                // resultString is returned unchanged.
                try {
                    JSONObject jsonObject = new JSONObject(resultString);
                    PushLog.info(TAG, "[PushNetworkManager] Receive DATA: " + jsonObject.toString(1));
                } catch (Exception e) {
                    DebugLog.trace("Receive DATA: " + resultString);
                }
            } finally {
                if ( httpsTrustManagerConnection != null ) {
                    httpsTrustManagerConnection.disconnect();
                }
            }
        }

        return resultString;
    }

    /**
     * Affects only connections opened by later postRequest calls; URLConnection treats 0 as no
     * timeout and rejects negative values when the connection is set up.
     */
    public void setTimeoutMillis( int timeoutMillis ) {
        this.timeoutMillis = timeoutMillis;
    }
}
