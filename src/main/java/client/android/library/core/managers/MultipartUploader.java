/*
 * Collects form fields and files, then upload builds a multipart body: all field parts first, then
 * each file part, then the closing boundary. The exact byte length is computed before the
 * connection opens, so the body can be streamed in fixed-length mode without holding the files in
 * memory. Files are copied in 8 KB chunks, and progress is reported only when the whole percentage
 * changes. The reply status, its headers and its JSON body are wrapped into one JSONObject.
 */
package client.android.library.core.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends fields and files as one multipart/form-data POST (UTF-8 field text) and returns the
 * reply as {"HEADER":{"code":status, header name: value...}, "BODY":{reply JSON object}}.
 */
public class MultipartUploader {
    private static final String CRLF = "\r\n";

    private final URL url;
    private final HashMap<String, String> headers;
    /**
     * A random UUID with its dashes removed, fixed per instance; every part head and the tail use
     * it.
     */
    private final String boundary = "----MultipartUploader" + UUID.randomUUID().toString().replace("-", "");
    /**
     * Name and value pairs in insertion order. Fields are always written before files, whatever
     * order they were added in.
     */
    private final List<String[]> fields = new ArrayList<String[]>();
    private final List<Object[]> files = new ArrayList<Object[]>();
    private Context context;

    public MultipartUploader(URL url) {
        this(url, null);
    }

    public MultipartUploader(URL url, HashMap<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    public void addField(String name, String value) {
        fields.add(new String[] { name, value });
    }

    public void addFile(String name, File file) {
        files.add(new Object[] { name, file });
    }

    /**
     * Posts the parts. Progress goes to callback.onProgress and, as a percentage in arg1, to
     * progressHandler. A cancelable upload stops with an IOException once the activity is
     * finishing.
     */
    public JSONObject upload(Activity activity, long totalBytes, FileUploadManager.FileUploadCallback callback,
                             boolean cancelable, Handler progressHandler, int timeoutMs) throws IOException, JSONException {
        // The closing delimiter has "--" after the boundary.
        byte[] tail = ("--" + boundary + "--" + CRLF).getBytes("UTF-8");
        // Field parts are encoded up front because their bytes count toward the declared length.
        ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
        for (String[] field : fields) {
            fieldBytes.write(("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + field[0] + "\"" + CRLF
                    + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                    + field[1] + CRLF).getBytes("UTF-8"));
        }
        List<byte[]> fileHeads = new ArrayList<byte[]>();
        // Running total: fields and tail now, then each file's head, size and trailing CRLF below.
        // For example, 100 field bytes, a 40-byte tail and one file with a 120-byte head and 1000
        // bytes give 100+40+120+1000+2 = 1262.
        long length = fieldBytes.size() + tail.length;
        for (Object[] part : files) {
            File file = (File) part[1];
            // Guessed from the file extension; an unknown extension becomes
            // application/octet-stream.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            byte[] head = ("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + part[0] + "\"; filename=\"" + file.getName() + "\"" + CRLF
                    + "Content-Type: " + mimeType + CRLF + CRLF).getBytes("UTF-8");
            fileHeads.add(head);
            // The file's size must not change before it is copied below, because the bytes written
            // must equal the declared length exactly.
            length += head.length + file.length() + CRLF.length();
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        // Fixed-length mode streams the body and requires the exact count computed above.
        conn.setFixedLengthStreamingMode(length);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Set after the caller's headers, so this Content-Type replaces any the caller gave.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try {
            OutputStream out = conn.getOutputStream();
            fieldBytes.writeTo(out);
            long sent = 0;
            int lastPercent = -1;
            byte[] buf = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                File file = (File) files.get(i)[1];
                // fileHeads was filled in the same order as files, so head i belongs to file i.
                out.write(fileHeads.get(i));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buf)) != -1) {
                        // Checked before each chunk is written. Cancelling needs cancelable to be
                        // true and a non-null activity.
                        if (cancelable && activity != null && activity.isFinishing()) {
                            throw new IOException("upload cancelled");
                        }
                        out.write(buf, 0, read);
                        sent += read;
                        // Measured against the caller's totalBytes, not the computed length. For
                        // example, 4096 of 16384 gives 25; with totalBytes 0 or less, every chunk
                        // reports 100.
                        int percent = totalBytes > 0 ? (int) (sent * 100 / totalBytes) : 100;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            if (callback != null) {
                                // Passes total, sent, remaining and percent, with the byte counts
                                // cast to int.
                                callback.onProgress((int) totalBytes, (int) sent, (int) (totalBytes - sent), percent);
                            }
                            if (progressHandler != null) {
                                Message msg = progressHandler.obtainMessage();
                                msg.arg1 = percent;
                                progressHandler.sendMessage(msg);
                            }
                        }
                    }
                } finally {
                    // Closed even when cancellation or a write error throws.
                    in.close();
                }
                // Each file part ends with CRLF, matching the 2 bytes counted per file above.
                out.write(CRLF.getBytes("UTF-8"));
            }
            out.write(tail);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            JSONObject header = new JSONObject();
            header.put("code", code);
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                // The status line has a null key and is skipped. Only the first value of a
                // repeated header is kept.
                if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                    header.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            // Status 400 or higher reads the error stream. When that stream is null, BODY stays
            // empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                int read;
                while ((read = in.read(buf)) != -1) {
                    body.write(buf, 0, read);
                }
                in.close();
            }
            String text = body.toString("UTF-8").trim();

            JSONObject result = new JSONObject();
            result.put("HEADER", header);
            // An empty reply gives an empty BODY object. A non-empty reply that is not a JSON
            // object throws JSONException.
            result.put("BODY", text.length() > 0 ? new JSONObject(text) : new JSONObject());
            return result;
        } finally {
            // Runs whether the upload returns or throws.
            conn.disconnect();
        }
    }
}
