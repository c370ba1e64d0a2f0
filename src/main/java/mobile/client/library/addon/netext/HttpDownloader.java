/*
 * Downloads one URL to a file on a background thread started by the constructor, and reports the
 * outcome through the supplied listener. The worker builds an Apache HttpClient, turns the headers
 * JSON into request headers, and sends a GET or a POST. For a 200 response it picks a file name
 * from Content-Disposition or the URL path, then streams the body to disk with progress callbacks.
 * The worker and cancel() share the volatile aborted flag and, under lock, the in-flight request.
 * A cancelled worker returns without calling the listener, and the finally block always closes the
 * streams and shuts down the connection manager.
 */
package mobile.client.library.addon.netext;

import android.content.Context;

import app.net.http.TlsSocketFactory;
import app.net.http.FormParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.utils.PathUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloader {
    /**
     * Callbacks run on the download thread, not the caller's. onFailure always gets -1 with the
     * parsed headers JSON or null, and onProgress gets the response content length, which may be
     * -1 or zero when the server sends none.
     */
    public interface DownloadListener {
        void onFailure(int errCode, JSONObject inputParams);
        void onSuccess(int statusCode, JSONObject inputParams, JSONObject responseData);
        void onProgress(long finalSize, long progress);
    }
    /**
     * Set from the "Y" flag. When false, the target is passed through
     * FileNameResolver.getUniqueFile and the resolved name is reported; when true, an existing
     * file of the same name is opened and overwritten.
     */
    private boolean renameOnConflict = false;
    private DownloadListener listener;
    private int timeoutMs = 5000;
    private String url = null;
    private Context context;
    /**
     * Written by cancel() on the caller's thread and polled by the worker between steps, so it
     * must stay volatile.
     */
    protected volatile boolean aborted = false;
    /**
     * Guards activeGet and activePost, so that cancel() never aborts a request while the worker is
     * publishing or clearing it.
     */
    private Object lock = new Object();
    private HttpGet activeGet = null;
    private HttpPost activePost = null;
    /**
     * Acts only when the given url equals the one this instance downloads, compared
     * case-sensitively. The flag is set before aborting, so a worker that has not yet published
     * its request still sees it at its next check.
     */
    public void cancel(String url) {
        if (this.aborted)
            return;
        if (!this.url.equals(url))
            return;
        this.aborted = true;
        synchronized (lock) {
            if (activeGet != null)
                activeGet.abort();
            if (activePost != null)
                activePost.abort();
        }
    }
    /**
     * Starts the download at once, so the listener must be ready. timeoutMs must parse as an int,
     * or NumberFormatException is thrown before any thread starts, and renameOnConflictFlag must
     * not be null.
     */
    public HttpDownloader(Context context, DownloadListener listener,
            final String url,
            final String saveDir,
            final String method,
            final String headers,
            final String body,
            final String charset,
            final String timeoutMs, final String renameOnConflictFlag) {
        this.context = context;
        this.listener = listener;
        this.renameOnConflict = renameOnConflictFlag.equals("Y");
        this.timeoutMs = Integer.parseInt(timeoutMs);
        this.url = url;
        Thread dwn = new Thread() {
            @Override
            public void run() {
                // saveDir is resolved on the worker thread, and the result is used as the folder
                // for the downloaded file.
                String basePath = PathUtils.toAbsolutePath(context, saveDir);
                URI u = null;
                try {
                    u = new URI(url);
                } catch (URISyntaxException e1) {
                    e1.printStackTrace();
                    JSONObject errorObj = null;
                    try {
                        // An unparsable URL fails before any connection is made, and the headers
                        // JSON is handed back as the failure context.
                        if (headers != null && headers.length() > 0)
                            errorObj = new JSONObject(headers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onFailure(-1, errorObj);
                    return;
                }
                // Cancellation exits interrupt the worker's own thread and return inside the try,
                // so the finally block still releases resources, but no listener callback is made.
                if (aborted) {
                    interrupt();
                    return;
                }
                String scheme = u.getScheme();
                // A URL without a scheme is treated as plain http, so no TLS socket factory is
                // registered.
                if(scheme == null)scheme="http";
                boolean isSecure = "https".equalsIgnoreCase(scheme);
                // Only https is registered here, on port 443. The registry is used only by the
                // secure client; the plain client keeps DefaultHttpClient's own defaults.
                SchemeRegistry registry = new SchemeRegistry();
                if(isSecure)
                    registry.register(
                     new Scheme("https", new TlsSocketFactory(), 443));
                
                BasicHttpParams params = new BasicHttpParams();
                // The same millisecond value bounds waiting for a pooled connection, connecting,
                // and each socket read.
                ConnManagerParams.setTimeout(params, HttpDownloader.this.timeoutMs);
                HttpConnectionParams.setConnectionTimeout(params, HttpDownloader.this.timeoutMs);
                HttpConnectionParams.setSoTimeout(params, HttpDownloader.this.timeoutMs);
                HttpConnectionParams.setTcpNoDelay(params, true);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setUseExpectContinue(params, false);
                HttpProtocolParams.setContentCharset(params, charset);
                HttpClient httpclient = null; 
                if(isSecure) {
                    SingleClientConnManager mgr = new SingleClientConnManager(params, registry);
                    httpclient = new DefaultHttpClient(mgr, params);
                } else
                    httpclient = new DefaultHttpClient(params);
                 String targetFileName = null;
                 FormParams formParams = null;
                 BufferedInputStream in = null;
                 BufferedOutputStream out = null;
                try {
                    HttpResponse response = null;
                    formParams = new FormParams(charset);
                    JSONObject headerObj = null;
                    boolean headersContentTypeJSON = false;
                    // Every header value is also copied into formParams, which is later replayed
                    // as request headers. If a JSONException stops the loop, keys already copied
                    // stay and the request still goes out.
                    if (headers != null && headers.length() > 0) {
                        try {
                            headerObj = new JSONObject(headers);

                            Iterator<String> itr = headerObj.keys();
                            while (itr.hasNext()) {
                                String key = itr.next();
                                String value = headerObj.getString(key);
                                formParams.setParam(key, value);
                                // A Content-type of application/json, matched case-insensitively,
                                // switches the POST body from form encoding to a raw JSON entity.
                                if (key.equalsIgnoreCase("Content-type")) {
                                    String header = headerObj.getString(key);
                                    if (header.equalsIgnoreCase("application/json")) {
                                        headersContentTypeJSON = true;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (aborted) {
                        interrupt();
                        return;
                    }
                    // Any method other than POST, case-insensitive, including PUT or DELETE, is
                    // sent as a GET without a body.
                    if (!method.equalsIgnoreCase("POST")) {

                        HttpGet httpGet = new HttpGet(url);
                        // Published under the lock before execute(), so cancel() can abort the
                        // blocking call.
                        synchronized (lock) {
                            activeGet = httpGet;
                        }
                        Enumeration<String> keys = formParams.getKeys();

                        while (keys.hasMoreElements()) {
                            String key = keys.nextElement();
                            String value = (String) formParams.getParam(key);
                            httpGet.addHeader(key, value);
                        }
                         response = httpclient.execute(httpGet);
                    } else {
                        HttpPost httpPost =  new HttpPost(url);
                        synchronized (lock) {
                            activePost = httpPost;
                        }
                        Enumeration<String> keys = formParams.getKeys();
                        while (keys.hasMoreElements()) {
                            String key = keys.nextElement();
                            String value = (String) formParams.getParam(key);
                            httpPost.addHeader(key, value);
                        }
                        if (body != null && body.length() > 0) {
                         
                            try {
                                  // Form mode flattens the body JSON into pairs, e.g.
                                  // {"a":"1","b":"x y"} with UTF-8 becomes a=1&b=x+y.
                                  if(!headersContentTypeJSON){
                                      List< NameValuePair > formPairs = new ArrayList<NameValuePair>();
                                      JSONObject bodyobj = new JSONObject(body);
                                      Iterator < String > bodyitr = bodyobj.keys();
                                      while (bodyitr.hasNext()) {
                                          String key = bodyitr.next();
                                          String value = bodyobj.getString(key);
                                          formPairs.add( new BasicNameValuePair(key, value) );
                                      }
                                      UrlEncodedFormEntity myEntity = new UrlEncodedFormEntity( formPairs, charset );
                                      httpPost.setEntity(myEntity);
                                  }
                                  else {
                                      JSONObject bodyobj = new JSONObject(body);
                                      StringEntity stringEntity = new StringEntity(bodyobj.toString(), charset);
                                      httpPost.setEntity(stringEntity);
                                      // setHeader replaces any Accept or Content-type copied from
                                      // the headers JSON, so exactly one of each is sent.
                                      httpPost.setHeader("Accept", "application/json");
                                      httpPost.setHeader("Content-type", "application/json");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A body that is not valid JSON fails the request before anything
                                // is sent, and the finally block still runs.
                                listener.onFailure(-1, headerObj);
                                return;
                            }
                        }
                        response = httpclient.execute(httpPost);
                    }

                    int statusCode = response.getStatusLine().getStatusCode();
                    JSONObject responseData = new JSONObject();
                    if (aborted) {
                        interrupt();
                        return;
                    }
                    if ( statusCode == 200) {
                        // Example: the value attachment; filename="a/report.pdf" splits into two
                        // parts; quotes are stripped and File.getName keeps only report.pdf.
                        Header cdHeader = response.getFirstHeader("Content-Disposition");
                        String cdFilename = null;
                        if (cdHeader != null) {
                            String[] cdParts = cdHeader.getValue().split("filename=");
                            if (cdParts.length > 1)
                                cdFilename = new File(cdParts[1].replace("filename=", "").replace("\"", "").trim()).getName();
                        }
                        if (cdFilename == null) {
                            String filePath = new URL(url).getPath();
                            String[] split = filePath.split(File.separator);
                            if(split.length > 0)
                                cdFilename = split[split.length - 1];
                            else
                                throw new IOException("No file name in URL");
                        }
                        HttpEntity responseEntity = response.getEntity();
                        long contentLength = responseEntity.getContentLength();
                        in = new BufferedInputStream(responseEntity.getContent());
                        targetFileName = cdFilename;
                        File folder = new File(basePath);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        // The folder and file name are concatenated directly, so basePath must not
                        // end with a separator.
                        File destinationFile = new File(basePath + File.separator + cdFilename);
                        if (!renameOnConflict) {
                            FileNameResolver resolver = new FileNameResolver();
                            destinationFile = resolver.getUniqueFile(destinationFile);
                            targetFileName = destinationFile.getName();
                        } else if (!destinationFile.exists()) {
                            destinationFile.createNewFile();
                        }
                        out = new BufferedOutputStream(new FileOutputStream(destinationFile));
                        // Progress example: with a content length of 10000 and full 4096-byte
                        // reads, progress goes 4096, 8192, then 10000, and the loop stops.
                        byte[] buffer = new byte[4096];
                        long progress = 0;
                        int b = 0;
                        while ((b = in.read(buffer)) > 0) {
                            if (aborted) {
                                interrupt();
                                return;
                            }
                            progress = progress + b;
                            listener.onProgress(contentLength, progress);
                            out.write(buffer, 0, b);
                            // With a known length the loop stops once that many bytes have
                            // arrived, even if the stream has more. With an unknown length (zero
                            // or less) it reads until read() returns end of stream.
                            if (contentLength > progress || contentLength <= 0)
                                continue;
                            break;
                        }
                        out.flush();

                        try {
                            // Uses targetFileName, so the reported paths follow any name chosen by
                            // FileNameResolver.
                            String downloadedFilePath = basePath + File.separator + targetFileName;
                            responseData.put("source", downloadedFilePath);
                            responseData.put("path", PathUtils.toPath(downloadedFilePath));
                            responseData.put("alias", PathUtils.toAlias(downloadedFilePath));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // reported for every status code; responseData is only filled for 200
                    if (aborted) {
                        interrupt();
                    } else {
                        listener.onSuccess(statusCode, headerObj, responseData);
                    }
                } catch (IOException e) {
                    // Covers connection, timeout, and stream errors, including the IOException for
                    // a URL with no file name.
                    JSONObject errorObj = null;
                    if (headers != null && headers.length() > 0) {
                        try {
                            errorObj = new JSONObject(headers);
                        } catch (JSONException je) {
                        }
                    }
                    listener.onFailure(-1, errorObj);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                    // Cleared so that a later cancel() finds nothing to abort once this request is
                    // finished.
                    synchronized (lock) {
                        activePost = null;
                        activeGet = null;
                    }
                    // Shuts down each client built for this download and closes its connections on
                    // every exit path.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        };
        dwn.start();
    }

}
