/*
 * Uploads form fields and local files to a URL as one multipart request, on an AsyncTask that the
 * constructor starts, so creating an instance begins the upload at once. Headers come as a JSON
 * object string, or as a ParameterMap string if JSON parsing fails, and each value is URL-decoded.
 * Fields come from a JSON object and files from a JSON array, and MultipartUploader sends them.
 * Progress messages go to progressHandler, which moves an optional ProgressDialog.
 * FileUploadCallback gets the result from the worker thread, after finishUpload has dismissed the
 * dialog and dropped the uploader.
 */
package client.android.library.core.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.FileProviderUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadManager {
    private String url;
    private String params;
    private String files;
    /**
     * When true, a dialog shows progress. When false, the outcome is shown as a toast instead, and
     * only if a callback was given.
     */
    private final boolean showProgress;
    /**
     * Applied to the dialog and also passed to upload. The dialog can still be made non-cancelable
     * by configuration in onPreExecute.
     */
    private final boolean cancelable;

    private FileUploadCallback callback = null;
    /**
     * Timeout in milliseconds handed to upload. It stays 30000 unless the constructor's timeout
     * string is non-empty.
     */
    private int timeoutMs = 30000;

    final Activity activity;

    /**
     * onSuccess and onFail are called from doInBackground, on the worker thread, so
     * implementations that touch views must move that work to the UI thread themselves.
     */
    abstract public static class FileUploadCallback {
        abstract public void onSuccess(String header, String body);

        abstract public void onFail(String result);

        abstract public void onProgress(final int total, final int received, final int remain, final int percent);
    }

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper. That
     * thread must have one; it is used to post the result toast back from the worker thread.
     */
    Handler handler = new Handler();

    /**
     * Assigned in doInBackground and cleared by finishUpload, so it is null before the task runs
     * and after it ends.
     */
    MultipartUploader uploader;
    ProgressDialog progressDialog = null;
    /**
     * Passed to upload; arg1 of each message becomes the dialog's progress. Messages that arrive
     * after the dialog is dismissed are dropped by the null check.
     */
    Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.e("test", "progressDialog: " + msg.arg1);
            if (progressDialog != null)
                progressDialog.setProgress(msg.arg1);
        }
    };

    /**
     * headers, params and files are JSON strings, and encoding names the charset used to decode
     * header values. A non-empty timeout that is not a decimal integer makes parseInt throw
     * NumberFormatException out of the constructor, before any task starts.
     */
    @SuppressWarnings("unchecked")
    public FileUploadManager(final String url, final String headers, final String params, final String files, final boolean showProgress
            , final boolean cancelable, final FileUploadCallback fc, Activity activity, final String encoding, String timeout) {
        this.url = url;
        this.params = params;
        this.files = files;
        this.callback = fc;
        this.showProgress = showProgress;
        this.cancelable = cancelable;
        this.activity = activity;

        // For example, "15000" sets timeoutMs to 15000, while null or "" keeps 30000.
        if(timeout != null && !TextUtils.isEmpty(timeout)) {
            timeoutMs = Integer.parseInt(timeout);
        }

        // Runs on THREAD_POOL_EXECUTOR, so this upload runs in parallel with other AsyncTasks
        // rather than waiting behind them on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                boolean success = false;
                String resultHeader = "";
                String resultBody = "";

                // Stays null when no headers are given, and that selects the URL-only
                // MultipartUploader constructor below.
                HashMap<String, String> headers2 = null;
                if (headers != null && !headers.equals("")) {
                    headers2 = new HashMap<String, String>();

                    try {
                        JSONObject headersObj = new JSONObject(headers);
                        Iterator<String> keysObj = headersObj.keys();

                        // Each value is URL-decoded, so {"X-Token":"a%20b"} is stored as X-Token
                        // -> "a b".
                        while(keysObj.hasNext()) {
                            String key = keysObj.next();
                            String value = headersObj.getString(key);
                            headers2.put(key, URLDecoder.decode(value, encoding));
                        }

                    } catch(JSONException ex) {
                        // A header string that is not a JSON object falls back to ParameterMap
                        // parsing. A key whose value fails to decode is skipped, and the rest are
                        // kept.
                        ParameterMap headersMap = new ParameterMap(headers);
                        
                        Set<String> keys = headersMap.keySet();
                        for (String key : keys) {
                            try {
                                String value = URLDecoder.decode((String) headersMap.getValue(key), encoding);
                                Logger.d("HttpHeaders", "HEADERS:[" + key + "]");
                                headers2.put(key, value);
                            } catch (UnsupportedEncodingException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    } catch (UnsupportedEncodingException ex) {
                        // An unsupported encoding on the JSON path ends the loop, keeping only the
                        // headers decoded before it.
                        ex.printStackTrace();
                    }
                }

                try {
                    URL uri = new URL(FileUploadManager.this.url);
                    if(headers2 != null) {
                        FileUploadManager.this.uploader = new MultipartUploader(uri, headers2);
                    } else {
                        FileUploadManager.this.uploader = new MultipartUploader(uri);
                    }

                    FileUploadManager.this.uploader.attachContext(FileUploadManager.this.activity.getApplicationContext());

                    // params must be a JSON object string. A null or malformed value throws here,
                    // and the generic catch turns that into onFail("FILE_UPLOAD_ERROR").
                    JSONObject paramsObj = new JSONObject(FileUploadManager.this.params);
                    Iterator<String> keysObj = paramsObj.keys();

                    while(keysObj.hasNext()) {
                        String key = keysObj.next(), value;
                        value = paramsObj.getString(key);

                        FileUploadManager.this.uploader.addField(key, value);
                    }

                    // Each element must be an object with name, localpath and mimetype. getString
                    // throws if any key is missing, which fails the whole upload.
                    JSONArray filesObj = new JSONArray(FileUploadManager.this.files);
                    long totalBytes = 0;

                    for(int i=0; i < filesObj.length(); i++) {
                        JSONObject fileObj = filesObj.getJSONObject(i);

                        String sFieldName = fileObj.getString("name");
                        String sFilePath = fileObj.getString("localpath");
                        String sMimeType = fileObj.getString("mimetype");
                        File sFile = null;

                        if(sFilePath.startsWith("local://")) {
                            sFilePath = sFilePath.replace("local://", "");
                        } else {
                            sFilePath = PathUtils.resolvePath(activity, sFilePath);
                        }

                        sFile = new File(sFilePath.replace("file://", ""));

                        // File.length() gives 0 for a missing file, so a bad path adds nothing
                        // here instead of throwing. The sum is what upload uses as the total for
                        // progress.
                        totalBytes += sFile.length();

                        // The MIME type is looked up only when the entry says "DEFAULT" or leaves
                        // it empty.
                        if("DEFAULT".equals(sMimeType) || TextUtils.isEmpty(sMimeType)) {


                            // Takes the text after the last dot, lowercased. "Report.DOCX" gives
                            // "docx". With no dot, lastIndexOf is -1 and the whole name is used,
                            // so "README" gives "readme".
                            String fileName = sFile.getName().substring(sFile.getName().lastIndexOf(".")+1,sFile.getName().length()).toLowerCase();
                            Uri mImgUri = FileProviderUtils.getFileUri(activity, sFile.getAbsolutePath());
                            sMimeType = ContentUtil.getMimeType(activity.getApplicationContext(), mImgUri);

                            // Used only when the content lookup returns nothing. A few document
                            // extensions map to fixed types, and everything else becomes
                            // application/octet-stream.
                            if (TextUtils.isEmpty(sMimeType)) {
                                if ("hwp".equals(fileName)) {
                                    sMimeType = "application/hwp";
                                } else if ("doc".equals(fileName) || "docx".equals(fileName)) {
                                    sMimeType = "application/msword";
                                } else if ("xls".equals(fileName) || "xlsx".equals(fileName) || "xlsm".equals(fileName)) {
                                    sMimeType = "application/vnd.ms-excel";
                                } else if ("ppt".equals(fileName) || "pptx".equals(fileName)) {
                                    sMimeType = "application/vnd.ms-powerpoint";
                                } else {
                                    sMimeType = "application/octet-stream";
                                }
                            }
                        }

                        Logger.d("sFile", "mimeType:" + sMimeType);
                        FileUploadManager.this.uploader.addFile(sFieldName, sFile);
                    }


                    // The returned object must hold HEADER and BODY objects. If either is missing,
                    // getJSONObject throws and the upload reports FILE_UPLOAD_ERROR.
                    JSONObject object = FileUploadManager.this.uploader.upload(activity, totalBytes, FileUploadManager.this.callback, FileUploadManager.this.cancelable, FileUploadManager.this.progressHandler, timeoutMs);

                    if (object != null) {
                        DebugLog.verbose(object.toString());
                    } else {
                        DebugLog.debug(" result : " + "none");
                    }

                    JSONObject header=object.getJSONObject("HEADER");
                    JSONObject body=object.getJSONObject("BODY");

                    int responseCode = header.getInt("code");
                    // Only a 200 or 201 code can count as success. Any other code reaches onFail
                    // with an empty string, which sets it apart from the FILE_UPLOAD_ERROR sent
                    // for exceptions.
                    if (responseCode == 200 || responseCode == 201) {
                        resultHeader = header.toString();
                        resultBody = body.toString();
                        success = !TextUtils.isEmpty(resultBody);
                    }
                } catch (MalformedURLException ex) {
                    DebugLog.debug(ex.getMessage());
                    ex.printStackTrace();

                    if (callback != null) {
                        callback.onFail("FILE_UPLOAD_ERROR");
                    }
                    finishUpload();
                    return null;
                } catch (Exception ex) {
                    Logger.e(ex);
                    DebugLog.debug(ex.getMessage());
                    ex.printStackTrace();

                    if (callback != null) {
                        callback.onFail("FILE_UPLOAD_ERROR");
                    }
                    finishUpload();
                    return null;
                }

                // Runs before the callbacks, so the dialog is already dismissed when onSuccess or
                // onFail runs.
                finishUpload();
                if (callback != null) {
                    if (success) {
                        callback.onSuccess(resultHeader, resultBody);
                    } else {
                        callback.onFail("");
                    }

                    // The toast is posted through handler because doInBackground is not on a
                    // Looper thread.
                    if (!showProgress) {
                        final boolean success2 = success;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success2) {
                                    Toast.makeText(AppConfig.getInstance().getContext(), ResourceUtils.getStringRes(activity, "mp_success_file_upload"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AppConfig.getInstance().getContext(), ResourceUtils.getStringRes(activity, "mp_fail_file_upload"), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                DebugLog.debug("전송 완료");
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground, so the dialog exists
                // before any progress message can arrive.
                if (showProgress) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(ResourceUtils.getStringRes(activity, "mp_file_send"));
                    progressDialog.setMessage(ResourceUtils.getStringRes(activity, "mp_file_sending"));
                    progressDialog.show();
                    progressDialog.setCancelable(cancelable);

                    try {
                        // Any value except "true" (case-insensitive) forces the dialog to be
                        // non-cancelable, and that includes a missing value, since
                        // Boolean.valueOf(null) is false. If reading the setting throws, the
                        // earlier setCancelable(cancelable) stands.
                        if (!Boolean.valueOf(ResourceUtils.getConfigValue("FILE_UPLOAD_PROGRESS_CANCELABLE", activity.getApplicationContext()))) {
                            progressDialog.setCancelable(false);
                        }
                    } catch (Exception ex) {

                    }

                    // Cancelling dismisses the dialog and clears the uploader reference through
                    // finishUpload.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishUpload();
                        }
                    });
                } else {
                    Logger.d("HttpBinaryTransManager", ResourceUtils.getStringRes(activity, "mp_start_file_upload"));
                }

                super.onPreExecute();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    /**
     * Can run more than once, for example after a cancel and again when doInBackground ends. Both
     * steps are guarded by null checks, so a repeat does nothing.
     */
    private void finishUpload() {
        if (showProgress) {
            dismissProgress();
        }

        if(uploader != null) {
            uploader  = null;
        }
    }

    /**
     * Clears the field after dismissing, so later progress messages are ignored and repeated calls
     * do nothing.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ex) {
                Logger.e(ex);
            }
        }
    }
}
