package m.client.android.library.core.bridge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.CallUtils;
import mobile.client.android.library.core.common.NetworkMessages;
import mobile.client.android.library.core.common.ParameterMap;
import client.android.library.core.control.NativeInterface;
import m.client.android.library.core.customview.MPWebView;
import client.android.library.core.managers.ActivityStack;
import client.android.library.core.managers.AssetCopier;
import client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.managers.download.DownloadManager;
import m.client.android.library.core.utils.CryptoUtils;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.DeviceUtils;
import m.client.android.library.core.utils.FileProviderUtils;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ManifestUtils;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.StringUtils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * callerObject, webView, commHandle, mHandler, progressDialog and the progress helpers used below
 * are not declared here and come from NativeInterface; the bridge methods read and change them
 * rather than keeping copies of their own.
 */
public class InterfaceJavascript extends NativeInterface{

    /**
     * Stays null until the first wn2AppsInstall(String, String) call creates it, and
     * showDownloadStatus and downloadReceiver query it, so the receiver must only fire after that
     * call has run.
     */
    DownloadManager downloadManager;
    /**
     * Holds the id returned by enqueue for the most recent download, and both status queries
     * filter on it; a second install request overwrites it, so only the latest download is
     * tracked.
     */
    long downloadId = 0;
    /**
     * Static, so one cached object is shared by every instance; wn2InfoDevice replaces it before
     * filling it, and if a call fails before that point the object from an earlier call, possibly
     * from another instance, is what gets returned.
     */
    static JSONObject deviceInfo;
    /**
     * The download target file name under the external files directory; wn2AppsInstall overwrites
     * it when given a non-blank name, and the value then persists for the receiver and for later
     * downloads.
     */
    String apkFileName = "installApp.apk";

    public InterfaceJavascript(AbstractActivity activity, WebView webView) {
        super(activity, webView);
    }

    /**
     * Reads the row for downloadId and reacts by status: pauses, pending and running only toast, a
     * failure dismisses progress, unregisters the receiver and shows an error dialog, and success
     * dismisses progress and unregisters. downloadReceiver calls this first and then runs its own
     * query, so on success the receiver is already unregistered while its current onReceive still
     * goes on to start the installer.
     */
    private void showDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        // When the query returns no row, for example after the record was removed, nothing is
        // shown, yet the cursor is still closed below.
        if (cursor.moveToFirst()) {
            // Columns are looked up by their names "status" and "reason", and the values are
            // compared with the android.app.DownloadManager constants in the switches below.
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int reason = cursor.getInt(cursor.getColumnIndex("reason"));

            switch (status) {
                case android.app.DownloadManager.STATUS_PAUSED: {
                    String pausedReason;
                    switch (reason) {
                        case android.app.DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            pausedReason = "PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case android.app.DownloadManager.PAUSED_UNKNOWN:
                            pausedReason = "PAUSED_UNKNOWN";
                            break;
                        case android.app.DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            pausedReason = "PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case android.app.DownloadManager.PAUSED_WAITING_TO_RETRY:
                            pausedReason = "PAUSED_WAITING_TO_RETRY";
                            break;
                        // Unrecognised pause reasons leave an empty string, so the toast reads
                        // just "PAUSED: ".
                        default:
                            pausedReason = "";
                    }

                    Toast.makeText(callerObject, "PAUSED: " + pausedReason, Toast.LENGTH_LONG).show();
                    break;
                }
                case android.app.DownloadManager.STATUS_FAILED: {
                    String failedReason;
                    switch (reason) {
                        case android.app.DownloadManager.ERROR_CANNOT_RESUME:
                            failedReason = "ERROR_CANNOT_RESUME";
                            break;
                        case android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            failedReason = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case android.app.DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            failedReason = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                        case android.app.DownloadManager.ERROR_FILE_ERROR:
                            failedReason = "ERROR_FILE_ERROR";
                            break;
                        case android.app.DownloadManager.ERROR_HTTP_DATA_ERROR:
                            failedReason = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            failedReason = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case android.app.DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            failedReason = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case android.app.DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            failedReason = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case android.app.DownloadManager.ERROR_UNKNOWN:
                            failedReason = "ERROR_UNKNOWN";
                            break;
                        default:
                            // Failure codes outside the named cases are shown as their decimal
                            // number inside the brackets of the dialog message.
                            failedReason = String.valueOf(reason);
                            break;
                    }

                    // Dismissing progress and unregistering here stops later broadcasts from
                    // reaching the receiver; wn2AppsInstall registers it again on the next
                    // request.
                    progressClear();
                    callerObject.unregisterReceiver(downloadReceiver);
                        // The dialog uses ContentUtil.getDialogContext rather than the activity
                        // directly, and its message joins the shared network-error text, a retry
                        // prompt and the failure reason, so an error such as
                        // ERROR_INSUFFICIENT_SPACE ends up as "ERROR [ERROR_INSUFFICIENT_SPACE]".
                        new AlertDialog.Builder(ContentUtil.getDialogContext(callerObject)).setTitle("다운로드 오류")
                            .setMessage(NetworkMessages.ErrorMessages.networkError + "다시 시도 하시기 바랍니다.\nERROR [" + failedReason + "]")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
                            })
                            .show();
                    break;
                }
                case android.app.DownloadManager.STATUS_PENDING:
                    Toast.makeText(callerObject, "PENDING", Toast.LENGTH_LONG).show();
                    break;
                case android.app.DownloadManager.STATUS_RUNNING:
                    Toast.makeText(callerObject, "RUNNING", Toast.LENGTH_LONG).show();
                    break;
                case android.app.DownloadManager.STATUS_SUCCESSFUL: {
                    // progressClearDirect rather than progressClear is used on success; the
                    // receiver calls it again right after this method returns.
                    progressClearDirect();
                    callerObject.unregisterReceiver(downloadReceiver);
                    break;
                }
            }
        }
        cursor.close();
    }

    /**
     * Opens an SMS composer for phoneNumber, which wnSendSms passes as a semicolon-joined list
     * such as "111;222;". On API 19 and above the default SMS package decides the route: if its
     * name contains "talk" the text is shared with ACTION_SEND to that package and the numbers are
     * not passed on; any other default package, or none, gets a smsto: URI with the sms_body
     * extra.
     */
    @TargetApi(19)
    private void sendSmsIntent(String phoneNumber, String message) {
        Intent sendIntent;
        // Telephony.Sms.getDefaultSmsPackage only exists from API 19, so older devices go straight
        // to the smsto: intent in the else branch.
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(callerObject.getApplicationContext());
            if (defaultSmsPkg != null && defaultSmsPkg.contains("talk")) {
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                if (defaultSmsPkg != null) {
                    sendIntent.setPackage(defaultSmsPkg);
                    callerObject.startActivityForResult(sendIntent, 61462);
                }
            } else { // SEND SMS
                sendIntent = new Intent( Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                sendIntent.putExtra("sms_body", message);
                callerObject.startActivityForResult(sendIntent, 61462);
            }
        } else {
            sendIntent = new Intent( Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
            sendIntent.putExtra("sms_body", message);
            callerObject.startActivityForResult(sendIntent, 61462);
        }
    }

    /**
     * Returns the first of up to 10 recent tasks whose base intent targets packageName, or null
     * when none matches. A NullPointerException, for example from a task whose base intent has no
     * component, ends the scan and leaves the result null unless a match was found earlier.
     */
    private ActivityManager.RecentTaskInfo findRecentTask(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RecentTaskInfo findTaskInfo = null;

        try {
            // The second argument 0 passes no filter flags; the list is whatever ActivityManager
            // reports for this caller.
            @SuppressLint("NewApi") List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(10, 0);
            for (ActivityManager.RecentTaskInfo aTaskInfo : recentTasks) {
                // Matches on the package of the base intent's component only, so any task of that
                // app counts, whatever activity it started with.
                if (aTaskInfo.baseIntent.getComponent().getPackageName().equals(packageName)) {
                    findTaskInfo = aTaskInfo;
                    break;
                }
            }
        }
        catch(NullPointerException e) {
        }

        return findTaskInfo;
    }

    /**
     * Builds the JSON entry for one page of the activity stack, selected by position or by name. A
     * numeric sIndex such as "2" is looked up with getActivityAt and, when present, described by
     * buildActivityInfo with that position. A non-numeric value such as "main.html" makes parseInt
     * throw, and the catch searches by name instead. When nothing is found the result is
     * {"status":"NOT_FOUND"}, plus removedIndex when the value was numeric.
     */
    private JSONObject removePageFromStack( String sIndex ){
        JSONObject j = new JSONObject();
        int pos = 0;

        // A null index returns NOT_FOUND at once, without touching the stack.
        if( sIndex == null ) {
            try {
                j.put("status", "NOT_FOUND");
            } catch (Exception e) {

            }

            return j;
        }

        // status is put before parsing, so a name that fails to parse still yields NOT_FOUND if
        // the name search below also finds nothing.
        try{
            j.put("status", "NOT_FOUND");
            pos = Integer.parseInt(sIndex);
            j.put("removedIndex", pos);
            Activity a = ActivityStack.getInstance().getActivityAt(pos);
            if(a != null) {
                j = ResourceUtils.buildActivityInfo(a, pos, "");
            }
        }catch(Exception e){
            // The name search starts at the top entry (size - 1) and resolves the name against the
            // current web view's file path; a hit is reported with position -1 and the name that
            // was given.
            MainActivity ma = ((MainActivity) callerObject);
            int startPos = ActivityStack.getInstance().size() - 1;
            Activity a = ActivityStack.getInstance().findActivityBefore(sIndex, ma.getWebView().getFilePath(), startPos);
            if(a != null){
                j = ResourceUtils.buildActivityInfo(a, -1, sIndex);
            }
        }

        return j;
    }

    /**
     * Switches the current web view to a hardware layer when the URL contains "youtube" or
     * "video"; other URLs leave the layer type as it is. The work runs on the UI thread because it
     * changes a view.
     */
    @SuppressLint("NewApi")
    @TargetApi(11)
    @JavascriptInterface
    public void checkYouTube(final String url) {
        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                if(url.contains("youtube") || url.contains("video")){
                    MPWebView ws = ((MainActivity) callerObject).getOrCreateWebView();
                    ws.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
        });
    }

    public AbstractActivity getCallerObject(){
        return callerObject;
    }

    /**
     * A null page is ignored; otherwise the HTML text is only written to the log under the tag
     * "HTML".
     */
    @JavascriptInterface
    public void showHTML(String html) {
        if (html == null) return;
        Logger.info("HTML", html);
    }

    // Copies an APK from the assets to a temporary file and starts the installer for it.
    public void wn2AppInstallFromAsset( String sFilename ){
        // Lacks @JavascriptInterface, so on API 17 and above pages cannot call it and only native
        // code can. The asset is opened by its path inside the APK's assets.
        AssetManager assetManager = callerObject.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(sFilename);
            // The copy always goes to temp.apk in the external files directory, so each call
            // replaces the previous copy.
            String sTempfilename = AppConfig.getInstance().initExternalFilesDir(callerObject.getApplicationContext())+"/temp.apk";

            // The old temp file is deleted before the stream is opened, so a failed copy cannot
            // leave the installer reading a stale APK.
            FileProviderUtils.deleteFile(sTempfilename);

            out = new FileOutputStream(sTempfilename);
            byte buf[] = new byte[1024];
            int len;
            while((len = in.read(buf)) != -1){
                out.write(buf,  0,  len);
            }
            in.close();

            out.flush();
            out.close();

            Intent i = new Intent(Intent.ACTION_VIEW);
            // A FileProvider URI is handed to the installer instead of a file path; any failure in
            // opening, copying or starting the activity ends in a generic "Error !" toast.
            i.setDataAndType(FileProviderUtils.getUriForFile(callerObject.getApplicationContext(), sTempfilename), "application/vnd.android.package-archive");
            callerObject.startActivity(i);

        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(callerObject.getApplicationContext(),"Error !",Toast.LENGTH_LONG).show();
        } finally {
            try { if (in != null) in.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Starts the system uninstall screen for the given package with request code 0; the page gets
     * no result back, since onActivityResult below does nothing.
     */
    @JavascriptInterface
    public void wn2AppsDelete( String packageName ){
        // Uri.fromParts builds "package:<name>" from the argument as given, so the else branch
        // only logs the name.
        Uri packageUri = Uri.fromParts( "package", packageName, null );
        if(packageUri != null) {
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            callerObject.startActivityForResult(uninstallIntent, 0);
        }else{
            DebugLog.logVerbose("cann't find "+packageName);
        }
    }

    /**
     * Returns a JSON string describing one package: version, name and display_name (both set from
     * the application label) and installed. A missing package gives empty strings and installed
     * false.
     */
    @JavascriptInterface
    public String wn2AppsInfo( String application_id ){
        // The literal text "null" in any letter case is treated as no id, since page scripts can
        // pass that string for a missing value.
        if( !TextUtils.isEmpty(application_id) && application_id.toLowerCase().equals("null") ){
            application_id = "";
        }

        // An empty or null id switches to the no-argument overload, which lists every
        // user-installed app instead of one.
        if( TextUtils.isEmpty(application_id) ) {
            return wn2AppsInfo();
        }

        if(TextUtils.isEmpty(application_id)) {
            application_id = (String) ContentUtil.getMetaData(callerObject, "APPLICATION_ID");
        }

        PackageManager pm = callerObject.getPackageManager();

        JSONObject j = new JSONObject();
        try {
            // GET_UNINSTALLED_PACKAGES also lets packages that were removed but kept their data
            // resolve; NameNotFoundException and any other failure land in the catch below.
            PackageInfo pi = pm.getPackageInfo(application_id, PackageManager.GET_UNINSTALLED_PACKAGES);
            j.put("version", pi.versionName);

            j.put("name", pm.getApplicationLabel(pi.applicationInfo).toString());
            j.put("display_name", pm.getApplicationLabel(pi.applicationInfo).toString());

            j.put("installed", true);

        } catch (Exception e) {
            // The fallback values mean a page always sees the same four keys, whether or not the
            // package resolved.
            try {
                j.put("version", "");
                j.put("name", "");
                j.put("display_name", "");
                j.put("installed", false);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }

        try {
            // The result is logged pretty-printed with an indent of 4 before being returned
            // compact.
            DebugLog.logVerbose(j.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return j.toString();
    }

    /**
     * Downloads an APK and later starts its installer. The packageName argument is parsed as the
     * download URI, and applicationName, when non-blank, becomes the local file name. A null first
     * argument reports CBAppDownload('FAIL') to the page and starts nothing.
     */
    @JavascriptInterface
    public void wn2AppsInstall( final String packageName, final String applicationName){
        if(packageName != null){
            if(applicationName != null && applicationName.trim().length() > 0){
                // Only the platform line separator ("\n" on Android) is removed, so "app.apk\n"
                // becomes "app.apk"; other whitespace is kept.
                apkFileName = applicationName.replace(System.getProperty("line.separator"), "");

            }

            // A new manager replaces any earlier one on each call, so downloadReceiver always
            // queries through the manager of the latest request.
            downloadManager = new DownloadManager(callerObject.getContentResolver(), callerObject.getPackageName());

            // The progress message uses applicationName as given, so a null name shows
            // "Downloading 'null'"; the dialog is dismissed by showDownloadStatus or by the
            // receiver.
            showProgressDialog(null, "Downloading '"+applicationName+"'", true, false);

            // The same packageName value is parsed as the remote URI, so it must hold a full
            // download URL.
            Uri Download_Uri = Uri.parse(packageName);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

            // mkdirs makes sure the target directory exists before the destination file is set; it
            // returns false without failing when the directory is already there.
            new File(AppConfig.getInstance().getExternalFilesDirPath()).mkdirs();

            File file = new File(AppConfig.getInstance().getExternalFilesDirPath(), apkFileName);
            // An existing file with the same name is deleted first, so the download is not written
            // next to or over an old APK.
            if (file.getAbsoluteFile().exists()) {
                file.delete();
                DebugLog.logInfo(file.getName()+"  deleted");
            }

            // From API 24 a FileProvider content URI is used as the destination and a plain file
            // URI before that, matching how the receiver later builds the install intent.
            if(Build.VERSION.SDK_INT >= 24){
                request.setDestinationUri(FileProviderUtils.getUriForFile(callerObject, file.getAbsolutePath()));
            } else {
                request.setDestinationUri(Uri.fromFile(file));
            }

            //Enqueue download and save into referenceId
            downloadId = downloadManager.enqueue(request);

            // The filter matches every DOWNLOAD_COMPLETE broadcast; the receiver tells this
            // download apart from others only by querying downloadId.
            IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
            // Unregistering first keeps a second install request from registering the same
            // receiver twice; the IllegalArgumentException thrown when it was not registered is
            // ignored.
            try { callerObject.unregisterReceiver(downloadReceiver); } catch (IllegalArgumentException ignored) { }
            callerObject.registerReceiver(downloadReceiver, filter);
        }else{
            webView.loadUrl("javascript:CBAppDownload('FAIL')");
        }
    }

    /**
     * Runs for each DOWNLOAD_COMPLETE broadcast while registered. It first lets showDownloadStatus
     * report the state, then checks the status itself and, when the download succeeded, removes
     * the record and opens the installer on the downloaded apkFileName. A FileNotFoundException
     * from these steps reports CBAppDownload('FAIL') to the page.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // showDownloadStatus runs before this method's own query, so failure dialogs and
            // unregistration happen even when the install steps below are skipped.
            showDownloadStatus();
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            // A separate query is made because showDownloadStatus closes its own cursor; both
            // filter on the same downloadId.
            Cursor cursor = downloadManager.query(query);
            if(cursor.moveToFirst()){
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                if(status == 8){ // successful
                    progressClearDirect();
                    try {
                        // The download record is removed before the install intent is built; the
                        // file itself is then addressed by path from apkFileName, not through the
                        // download record.
                        downloadManager.remove(downloadId);

                        final Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
                        File file = new File(AppConfig.getInstance().getExternalFilesDirPath(), apkFileName);
                        DebugLog.logDebug(file.getAbsolutePath());

                        // The two branches mirror the destination choice in wn2AppsInstall: from
                        // API 24 a content URI with read permission granted, before that a file
                        // URI.
                        if (Build.VERSION.SDK_INT >= 24) {
                            intent1.setDataAndType(FileProviderUtils.getUriForFile(callerObject.getApplicationContext(), file.getAbsolutePath()), "application/vnd.android.package-archive");
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            callerObject.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callerObject.startActivityForResult(intent1, 0);
                                }
                            });
                        } else {
                            intent1.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            callerObject.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callerObject.startActivityForResult(intent1, 0);
                                }
                            });
                        }
                    } catch (FileNotFoundException e) {
                        // Only FileNotFoundException is caught here; the page is told FAIL and no
                        // installer is started.
                        e.printStackTrace();
                        webView.loadUrl("javascript:CBAppDownload('FAIL')");
                    }
                }
            }
            cursor.close();
        }
    };

    /**
     * Removes a value from the AppConfig store, the one wnSetVariable writes through
     * putStoredValue.
     */
    @JavascriptInterface
    public void wn2DataRemoveGlobal( String name ){
        AppConfig.getInstance().removeStoredValue(name);
    }

    /**
     * Removes a value from the store that ResourceUtils keeps for this activity, the counterpart
     * of wnSetVariableToStorage.
     */
    @JavascriptInterface
    public void wn2DataRemoveStorage( String name ){
        ResourceUtils.removeStoredValue(name,callerObject);
    }

    /**
     * Decrypts with a key and IV supplied by the page. Any exception returns "", so the page
     * cannot tell a failure from an empty plaintext.
     */
    @JavascriptInterface
    public String wn2DecryptString( String str, String key, String iv ){
        CryptoUtils cr = new CryptoUtils();
        try {
            return cr.decrypt(str, key, iv);
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public String wn2EncryptString( String str, String key, String iv ){
        CryptoUtils cr = new CryptoUtils();
        try {
            return cr.encrypt(str, key, iv);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns app information as JSON with the keys ui, manifest, library, resource and app. Every
     * step is inside one try, so a failure part way leaves only the keys already added, and "{}"
     * if the first step fails.
     */
    @JavascriptInterface
    public String wn2InfoApp() {
        JSONObject j = new JSONObject();

        try {
            // The manifest is copied by parsing its string form, and only its "manifest" member
            // goes into the result.
            JSONObject jsonManifest = new JSONObject(ManifestUtils.getManifest().toString());
            j.put("ui", DeviceUtils.getDeviceType(callerObject.getApplicationContext()));
            j.put("manifest", jsonManifest.get("manifest"));

            JSONObject jsonLib = new JSONObject();
            jsonLib.put("license_id", AppConfig.getInstance().applicationId);
            jsonLib.put("release_date", AppConfig.getInstance().releaseDate);
            jsonLib.put("release_version", AppConfig.getInstance().releaseVersion);

            j.put("library", jsonLib);

            JSONObject jsonRes = new JSONObject();
            jsonRes.put("default_version", AppConfig.getInstance().baseVersion);
            // current_version and last_update_date come from stored values and may be absent if
            // nothing was ever stored under those keys.
            jsonRes.put("current_version", ResourceUtils.getStoredValue("CF_CURRENT_VERSION", callerObject.getApplicationContext()));
            jsonRes.put("last_update_date", ResourceUtils.getStoredValue("CF_LAST_UPDATE_DATE", callerObject.getApplicationContext()));

            j.put("resource", jsonRes);

            JSONObject jsonApp = new JSONObject();

            // The version is read from the package manager at call time, while name comes from
            // AppConfig.
            jsonApp.put("version",callerObject.getPackageManager().getPackageInfo(callerObject.getApplication().getPackageName(), 0).versionName);
            jsonApp.put("name", AppConfig.getInstance().appName);
            jsonApp.put("id", callerObject.getApplication().getPackageName());
            j.put("app", jsonApp);
        } catch (Exception e) {
            // The exception is only printed; the partially filled object is still returned.
            e.printStackTrace();
        }

        return j.toString();
    }

    /**
     * Builds device information as JSON (id, uuid, model, name, type, os, comm, display, network,
     * support) from ContentUtil's device JSON and caches it in the static deviceInfo. Missing
     * string fields fall back to defaults through getStringOrDefault, but the display fields and
     * DEVINFO_SUPPORT use calls that throw, which stops filling the object at that point.
     */
    @JavascriptInterface
    public String wn2InfoDevice() {
        String jsonStr = null;
        JSONObject jsonObj;

        try {
            jsonStr = ContentUtil.getDeviceInfoJson(callerObject.getApplicationContext());
            jsonObj = new JSONObject(jsonStr);

            // deviceInfo is replaced before any value is put, so a failure later in this block
            // returns a partly filled object, not the previous complete one.
            deviceInfo = new JSONObject();
            deviceInfo.put("id", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_DEVICE_ID", "UNKNOWN"));
            deviceInfo.put("uuid", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_UUID", "UNKNOWN"));
            deviceInfo.put("model", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_MODEL", "UNKNOWN"));
            deviceInfo.put("name", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_MODEL", "UNKNOWN"));
            deviceInfo.put("type", DeviceUtils.getDeviceType(callerObject.getApplicationContext()));

            JSONObject jsonOs = new JSONObject();
            jsonOs.put("name", AppConfig.getInstance().osName);
            jsonOs.put("version", String.valueOf(DeviceUtils.getOsVersion()));

            deviceInfo.put("os", jsonOs);

            JSONObject jsonComm = new JSONObject();
            // The phone and carrier fields get fixed fallback strings when the device JSON lacks
            // them; the key "mmcmnc" is sent to the page as spelled.
            jsonComm.put("phone", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_PHONE_NUMBER", "01000000000"));
            jsonComm.put("brand", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_COMM_BRAND", "UNKNOWN"));
            jsonComm.put("mmcmnc", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_COMM_MCCMNC", "UNKNOWN"));

            deviceInfo.put("comm", jsonComm);

            JSONObject jsonDisplay = new JSONObject();
            // get throws when DEVINFO_DISP_WIDTH or DEVINFO_DISP_HEIGHT is missing, so network and
            // support are then left out of the result.
            jsonDisplay.put("width", jsonObj.get("DEVINFO_DISP_WIDTH"));
            jsonDisplay.put("height", jsonObj.get("DEVINFO_DISP_HEIGHT"));

            deviceInfo.put("display", jsonDisplay);

            JSONObject jsonNet = new JSONObject();

            jsonNet.put("connected", ResourceUtils.isNetworkConnected());
            // Maps the area type to text: -1 gives "NONE", 1 gives "LOCAL" and any other value,
            // for example 0, gives "WIDE". getNetworkAreaType is called a second time when the
            // first result is not -1.
            jsonNet.put("area",
                    ResourceUtils.getNetworkAreaType()==-1?
                                "NONE":ResourceUtils.getNetworkAreaType()==1?"LOCAL":"WIDE"
            );

            deviceInfo.put("network", jsonNet);

            JSONObject jsonSupport = new JSONObject();
            // getJSONObject throws when DEVINFO_SUPPORT is missing, so the support block is then
            // left out entirely.
            JSONObject support = jsonObj.getJSONObject("DEVINFO_SUPPORT");

            // Boolean.parseBoolean ignores case, so "TRUE" gives true, and the default "FALSE" or
            // any other text gives false.
            jsonSupport.put("telephone", Boolean.parseBoolean(ContentUtil.getStringOrDefault(support, "TELEPHONE", "FALSE")));
            jsonSupport.put("camera_front", Boolean.parseBoolean(ContentUtil.getStringOrDefault(support, "CAMERA_FRONT", "FALSE")));
            jsonSupport.put("camera_back", Boolean.parseBoolean(ContentUtil.getStringOrDefault(support, "CAMERA_BACK", "FALSE")));

            deviceInfo.put("support", jsonSupport);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When no call has ever got past the assignment above, an empty JSON object is returned
        // instead of null.
        return deviceInfo != null ? deviceInfo.toString() : new JSONObject().toString();
    }

    /**
     * Returns context for event logging as JSON: the previous page's file name, the last active
     * time, device type, OS, log flag and the whole activity stack.
     */
    @JavascriptInterface
    public String wn2InfoEvent() {
        JSONObject j = new JSONObject();
        // The cast sits outside the try, so this method needs callerObject to be a MainActivity;
        // any other activity type throws out of the bridge call.
        MainActivity actv = ((MainActivity) callerObject);

        try {
            j.put("prevPage", StringUtils.getFileName(ActivityStack.getInstance().getCurrentUrl()));
            j.put("startTime", String.valueOf(actv.getLastActiveTime()));
            j.put("uiType", DeviceUtils.getDeviceType(callerObject.getApplicationContext()));
            // uiType and deviceType carry the same value from getDeviceType.
            j.put("deviceType", DeviceUtils.getDeviceType(callerObject.getApplicationContext()));
            j.put("os", AppConfig.getInstance().osName);
            j.put("osVer", String.valueOf(DeviceUtils.getOsVersion()));
            j.put("log", AppConfig.getInstance().logEnabled);
            j.put("stack", ActivityStack.getInstance().toJsonArray());
        }catch(Exception e){
            e.printStackTrace();
        }

        return j.toString();
    }

    /**
     * Returns a smaller phone-only subset of wn2InfoDevice's data (id, uuid, model, name, type,
     * comm, support.telephone) and, unlike that method, caches nothing.
     */
    @JavascriptInterface
    public String wn2InfoPhone() {
        String jsonStr = null;
        JSONObject jsonObj;
        JSONObject jsonRet = new JSONObject();;

        try {
            jsonStr = ContentUtil.getDeviceInfoJson(callerObject.getApplicationContext());
            jsonObj = new JSONObject(jsonStr);

            // A fresh object is made here, so the result after a failure holds only what was added
            // after this point; if the device JSON fails to parse, the result is "{}".
            jsonRet = new JSONObject();

            jsonRet.put("id", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_DEVICE_ID", "UNKNOWN"));
            jsonRet.put("uuid", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_UUID", "UNKNOWN"));
            jsonRet.put("model", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_MODEL", "UNKNOWN"));
            jsonRet.put("name", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_MODEL", "UNKNOWN"));
            jsonRet.put("type", DeviceUtils.getDeviceType(callerObject.getApplicationContext()));

            JSONObject jsonComm = new JSONObject();
            jsonComm.put("phone", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_PHONE_NUMBER", "01000000000"));
            jsonComm.put("brand", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_COMM_BRAND", "UNKNOWN"));
            jsonComm.put("mmcmnc", ContentUtil.getStringOrDefault(jsonObj, "DEVINFO_COMM_MCCMNC", "UNKNOWN"));

            jsonRet.put("comm", jsonComm);

            JSONObject jsonSupport = new JSONObject();
            // A missing DEVINFO_SUPPORT throws here, leaving support out while the keys added
            // earlier stay in.
            JSONObject support = jsonObj.getJSONObject("DEVINFO_SUPPORT");
            jsonSupport.put("telephone", Boolean.parseBoolean(ContentUtil.getStringOrDefault(support, "TELEPHONE", "FALSE")));

            jsonRet.put("support", jsonSupport);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonRet.toString();
    }

    /**
     * Returns the activity stack as a JSON array string, the same array wn2InfoEvent puts under
     * "stack".
     */
    @JavascriptInterface
    public String wn2InfoStack() {
        return ActivityStack.getInstance().toJsonArray().toString();
    }

    @JavascriptInterface
    public String wn2LocaleGet() {
        return ContentUtil.getLocale(callerObject);
    }

    /**
     * Sets the locale and returns whatever text ContentUtil.setLocale reports; wnSetLocale is the
     * same call under the older name.
     */
    @JavascriptInterface
    public String wn2LocaleSet(String locale) {
        return ContentUtil.setLocale(callerObject, locale);
    }

    /**
     * Opens a native activity named by className, with all options in one JSON string. Every key
     * (className, param, actionType, animation, orientation) is optional and defaults to "". The
     * result is {"status":"SUCCESS"}, or FAIL with the exception message when the JSON is
     * malformed or opening throws.
     */
    @JavascriptInterface
    public String wn2PageActivity(String param) {
        JSONObject j = new JSONObject();

        try{
            j.put("status", "SUCCESS");
            JSONObject jsonParam = new JSONObject(param);
            // has/getString means a key present with a non-string value is converted to text,
            // while a missing key becomes "".
            String className = jsonParam.has("className") ? jsonParam.getString("className") : "";
            String paramUrl = jsonParam.has("param") ? jsonParam.getString("param") : "";
            String actionType = jsonParam.has("actionType") ? jsonParam.getString("actionType") : "";
            String aniType = jsonParam.has("animation") ? jsonParam.getString("animation") : "";
            String orientation = jsonParam.has("orientation") ? jsonParam.getString("orientation") : "";

            // Sets the shared scriptLoaded flag on commHandle before navigating, as the other
            // page-opening methods do.
            commHandle.scriptLoaded = true;
            ParameterMap pm = new ParameterMap();
            pm.setValue("PARAMETERS", paramUrl);
            pm.setValue("ORIENT_TYPE", orientation);

            // The param string is also parsed as a parameter list so that two values inside it can
            // steer the target: TARGET_URL is passed through as is, and otherwise sUrl is resolved
            // against the current page path.
            ParameterMap spm = new ParameterMap(paramUrl);


            if (spm.getValue("TARGET_URL") != null) {
                pm.setValue("TARGET_URL", (String) spm.getValue("TARGET_URL"));
            } else if (spm.getValue("sUrl") != null) {
                StringBuffer sb = new StringBuffer();
                sb.append(StringUtils.resolvePath(((MainActivity) callerObject).getWebView().getFilePath(), (String) spm.getValue("sUrl")));

                pm.setValue("realUrl", sb.toString());
                Logger.debug("NAVITE_INTERFACE", "sb.toString(): " + sb.toString());
            }

            // 0xFFFF is passed as the request code to the controller; getActionType turns the
            // action text into the controller's integer.
            AppConfig.getInstance().getController().openPageWithAnimation(0xFFFF, ResourceUtils.getActionType(actionType), callerObject, aniType, pm, className);

            // The stack is printed 300 ms later, giving the new activity time to be added first;
            // this only logs and changes nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    ActivityStack.getInstance().printStackInfo();
                }
            }, 300);

        }catch(Exception e) {
            e.printStackTrace();

            try {
                // status is overwritten from SUCCESS to FAIL, so the page always gets exactly one
                // status value.
                j.put("status", "FAIL");
                j.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return j.toString();
    }

    /**
     * Closes the current activity through the controller, passing back the param and animation
     * from the JSON; same effect as wnActionHistoryBack, but it returns a status JSON instead of
     * nothing.
     */
    @JavascriptInterface
    public String wn2PageBack(String param) {
        JSONObject j = new JSONObject();

        try{
            j.put("status", "SUCCESS");
            JSONObject jsonParam = new JSONObject(param);
            String paramUrl = jsonParam.has("param") ? jsonParam.getString("param") : "";
            String aniType = jsonParam.has("animation") ? jsonParam.getString("animation") : "";

            DebugLog.logInfo("param ["+paramUrl+"] aniType ["+aniType+"]");
            // An empty param or animation is passed on as "" when the key is missing.
            AppConfig.getInstance().getController().finishActivity(callerObject, paramUrl, aniType);
        }catch(Exception e) {
            e.printStackTrace();

            try {
                j.put("status", "FAIL");
                j.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return j.toString();
    }

    /**
     * Opens an HTML page in a new activity from a JSON string (url, param, actionType, animation,
     * orientation). synchronized serialises it with wn2PageReplace, wnRequestMoveToWeb and
     * wnRequestMoveToWebOnActivity on the same instance. Unlike wnRequestMoveToWebOnActivity,
     * param is not URL-decoded here, and the base URL swap below is applied.
     */
    @JavascriptInterface
    public synchronized String wn2PageHtml(String param) {
        JSONObject j = new JSONObject();

        try{
            j.put("status", "SUCCESS");
            JSONObject jsonParam = new JSONObject(param);
            // A missing url gives "", which resolvePath then resolves against the current page
            // path.
            String file = jsonParam.has("url") ? jsonParam.getString("url") : "";
            String paramUrl = jsonParam.has("param") ? jsonParam.getString("param") : "";
            String actionType = jsonParam.has("actionType") ? jsonParam.getString("actionType") : "";
            String aniType = jsonParam.has("animation") ? jsonParam.getString("animation") : "";
            String orientation = jsonParam.has("orientation") ? jsonParam.getString("orientation") : "";

            commHandle.scriptLoaded = true;
            StringBuffer sb = new StringBuffer();

            // The target is resolved against the current web view's file path, so a relative url
            // is taken relative to the page that makes the call.
            sb.append(StringUtils.resolvePath(((MainActivity) callerObject).getWebView().getFilePath(), file));
            int actionTypeInt = ResourceUtils.getActionType(actionType);

            ParameterMap pm = null;
            try {
                Logger.info("NAVITE_INTERFACE", "////////////////////////////////////////////////////////////////////////////////");
                Logger.info("NAVITE_INTERFACE", "// Moving activity just now to here[" + sb.toString() + "]" + ", Action type[" + actionType + "]" + ", Parameter[" + paramUrl + "]");
                Logger.info("NAVITE_INTERFACE", "////////////////////////////////////////////////////////////////////////////////");

                String targetUrlStr= sb.toString();
                // With useAppDir set, the htmlBaseUrl prefix is swapped for assetHtmlBaseUrl; if
                // the resolved URL does not contain htmlBaseUrl, replace leaves it unchanged.
                if(AppConfig.getInstance().useAppDir) {
                    try {
                        // Exceptions from the swap, for example from a null base URL, are
                        // swallowed and the unswapped URL is kept.
                        targetUrlStr= targetUrlStr.replace(AppConfig.getInstance().htmlBaseUrl, AppConfig.getInstance().assetHtmlBaseUrl);
                    }catch(Exception e){}

                }

                // If anything before this line throws, pm stays null and openPage below is still
                // called with null parameters.
                pm = new ParameterMap();
                pm.setValue("PARAMETERS", paramUrl);
                pm.setValue("TARGET_URL", targetUrlStr);
                pm.setValue("ORIENT_TYPE", orientation);

            }catch(Exception e){
                Logger.exception(e);
            }

            // 0xf002 is passed as the request code to the controller.
            AppConfig.getInstance().getController().openPage(0xf002, actionTypeInt, callerObject, aniType, pm);
        }catch(Exception e) {
            e.printStackTrace();

            try {
                j.put("status", "FAIL");
                j.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return j.toString();
    }

    /**
     * Changes the page inside the current web view instead of opening an activity. JSON keys are
     * url and isReplacing, with isReplacing defaulting to "N". Only the JSON parsing and URL
     * resolution can produce FAIL; the load itself runs later on the UI thread, so its errors are
     * not reported.
     */
    @JavascriptInterface
    public synchronized String wn2PageReplace(String param) {
        JSONObject j = new JSONObject();

        try{
            j.put("status", "SUCCESS");
            JSONObject jsonParam = new JSONObject(param);
            String url = jsonParam.has("url") ? jsonParam.getString("url") : "";
            // Only the exact text "Y" selects the href branch; any other value, including "y",
            // takes the location.replace branch.
            String paramIsReplacing = jsonParam.has("isReplacing") ? jsonParam.getString("isReplacing") :"N";
            // The target is resolved against the current page path and then normalised, and the
            // UI-thread block below uses it.
            String targetUrl = StringUtils.normalizeUrl(StringUtils.resolvePath(((MainActivity) callerObject).getWebView().getFilePath(), url));
            DebugLog.logVerbose("url : " +url + ", isReplacing : "+paramIsReplacing + ", targetUrl : "+targetUrl);

            final String replacingFlag = paramIsReplacing;
            final String replaceUrl = url;

            // Loading the script and touching the flipper must happen on the UI thread, so all of
            // that is posted and this method returns SUCCESS straight away.
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String targetString = targetUrl;
                    String params = "";

                    // The query part is split off: "b.html?x=1" gives the target "b.html" and
                    // params "x=1", while "b.html?" gives empty params.
                    int paramStartIdx = targetString.indexOf("?");

                    if (paramStartIdx > -1) {
                        targetString = targetUrl.substring(0, paramStartIdx);

                        // The length check keeps substring from being taken when "?" is the last
                        // character.
                        if (targetUrl.length() > paramStartIdx + 1) {
                            params = targetUrl.substring(paramStartIdx + 1, targetUrl.length());
                        }
                    }

                    // retryLimit is set to 3 before loading; the tab-opening methods set 2.
                    commHandle.retryLimit = 3;
                    StringBuffer jsBuf = new StringBuffer();
                    // The href branch uses the original url unresolved, with its query, and adds a
                    // history entry; the replace branch loads the resolved target without its
                    // query, whose values go into the web view's parameters instead.
                    jsBuf.append("javascript:if ('" + replacingFlag + "' == 'Y'){");
                    jsBuf.append("\tdocument.location.href = '" + replaceUrl +"';}else{");
                    jsBuf.append("\tdocument.location.replace('" + targetString + "'); }");
                    // Parameters are reset before the new query is added, so values from the
                    // previous page do not carry over.
                    webView.resetParameter();
                    webView.addQueryString(params);
                    webView.loadUrl(jsBuf.toString());

                    // Only the replace path keeps the stack in step: it records the flipper URLs
                    // and renames the web view.
                    if (replacingFlag != null && !replacingFlag.equals("Y")) {
                        // keep the page stack in step with the replaced page
                        ViewFlipper flipper = ((MainActivity)callerObject).getTabFlipper();
                        ActivityStack.getInstance().recordFlipperUrl(flipper);
                        // tabCount is the child count minus one, so the stack URL is rewritten
                        // only when the flipper holds exactly two children.
                        int tabCount = flipper.getChildCount()-1;
                        if(tabCount == 1) {
                            ActivityStack.getInstance().setUrlOf(callerObject, targetString);
                            Logger.info("NAVITE_INTERFACE", "wn2PageReplace");
                            ActivityStack.getInstance().printStackInfo();
                        }

                        // The web view's name is what the tab methods compare against destUrl, so
                        // renaming it lets later tab switches find this page.
                        webView.setName(targetString);
                    }
                }
            });
        }catch(Exception e) {
            e.printStackTrace();

            try {
                j.put("status", "FAIL");
                j.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return j.toString();
    }

    /**
     * Goes back within the tab flipper, or leaves the activity when there is no tab to return to.
     * JSON keys are param and animation; param is passed on undecoded, unlike wnTabBackPage.
     */
    @JavascriptInterface
    public String wn2PageTabBack(String param) {
        JSONObject j = new JSONObject();

        try{
            j.put("status", "SUCCESS");
            JSONObject jsonParam = new JSONObject(param);
            final String paramValue = jsonParam.has("param") ? jsonParam.getString("param") : "";
            final String aniType = jsonParam.has("animation") ? jsonParam.getString("animation") : "";
            // The flipper is read and changed only inside the posted block, so SUCCESS means the
            // request was queued, not that it was carried out.
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity ma = ((MainActivity) callerObject);

                    String decodedParams = paramValue;
                    ViewFlipper tabFlipper = ma.getTabFlipper();
                    ActivityStack.getInstance().recordFlipperUrl(tabFlipper);

                    // flipperCount is the child count minus one: three children give 2, and child
                    // 2, the last, becomes the current web view.
                    int flipperCount = tabFlipper.getChildCount() - 1;

                    // With one child or none the method falls back to wnActionHistoryBack, which
                    // closes the activity through the controller.
                    if (flipperCount > 0) {
                        // The last child is cast to MPWebView, so every child in that position
                        // must be one.
                        MPWebView ws = (MPWebView)tabFlipper.getChildAt(flipperCount);
                        ws.addQueryString(decodedParams);

                        ((MainActivity) callerObject).setWebView(ws);
                        ResourceUtils.animateTabTransition((MainActivity) callerObject, tabFlipper, ResourceUtils.getAnimationType(aniType), ws, 2);
                    } else {
                        wnActionHistoryBack(paramValue, aniType);
                    }

                }
            });
        }catch(Exception e) {
            e.printStackTrace();

            try {
                j.put("status", "FAIL");
                j.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return j.toString();
    }

    /**
     * Shows an HTML page as a tab inside the flipper, using JSON keys url, param, animation and
     * orientation. It works like the four-argument wnTabMoveToHtmlPage except that param is used
     * without URL-decoding, the user agent parts are joined with a space, and a status JSON is
     * returned.
     */
    @JavascriptInterface
    public String wn2PageTabHtml(String param) {
        JSONObject j = new JSONObject();

        try{
            j.put("status", "SUCCESS");
            JSONObject jsonParam = new JSONObject(param);
            final String url = jsonParam.has("url") ? jsonParam.getString("url") : "";
            final String encodedParam = jsonParam.has("param") ? jsonParam.getString("param") : "";
            final String animation = jsonParam.has("animation") ? jsonParam.getString("animation") : "";
            final String orientation = jsonParam.has("orientation") ? jsonParam.getString("orientation") : "";

            // The whole tab switch runs on the UI thread because it adds, removes and animates
            // views.
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity ma = (MainActivity) callerObject;
                    ma.updateLastActiveTime();

                    // The name decodedParams is kept for symmetry with wnTabMoveToHtmlPage, but
                    // the value is used exactly as given.
                    String decodedParams = encodedParam;
                    String destUrl = StringUtils.resolvePath(((MainActivity) callerObject).getWebView().getFilePath(), url);
                    DebugLog.logVerbose("ori : " + url);
                    DebugLog.logVerbose("dest : " + destUrl);
                    DebugLog.logVerbose("decodedParams : " + decodedParams);

                    ViewFlipper tabFlipper = ma.getTabFlipper();
                    ActivityStack.getInstance().recordFlipperUrl(tabFlipper);

                    // The count is read once before the loop; the loop returns as soon as it
                    // changes the flipper, so the stale count is never used after a change.
                    int tabCount = tabFlipper.getChildCount();
                    // An existing tab whose name equals destUrl is reused instead of creating a
                    // web view.
                    for(int i = 0 ; i < tabCount; i++) {
                        View v = tabFlipper.getChildAt(i);
                        if(v instanceof MPWebView) {
                            MPWebView ws = (MPWebView) v;

                            // Each MPWebView child visited gets the params, animation and
                            // orientation before the name test, so children checked before the
                            // match are updated too.
                            ws.addQueryString(decodedParams);
                            String verifyUrl = ws.getName();
                            ws.setAnimationType(animation);
                            ws.setOrientationType(orientation);
                            // On a match the view is removed and added again, which moves it to
                            // the last position; showNext and animateTabTransition with mode 1
                            // then bring it to the front.
                            if (ws != null && verifyUrl != null && verifyUrl.equals(destUrl)) {
                                tabFlipper.removeView(v);
                                tabFlipper.addView(ws);
                                ((MainActivity) callerObject).setWebView(ws);
                                ResourceUtils.animateTabTransition((MainActivity) callerObject, tabFlipper, ResourceUtils.getAnimationType(animation), ws, 1);
                                tabFlipper.showNext();
                                return;
                            }
                        }
                    }

                    // A new MPWebView is created for destUrl, named after the trimmed destUrl and
                    // given the activity's parameter map plus the query params.
                    MPWebView ws = ((MainActivity) callerObject).getOrCreateWebView();
                    ws = new MPWebView(ma);

                    ws.setName(destUrl.trim());
                    ws.setAnimationType(animation);
                    ws.setOrientationType(orientation);
                    // initParameter takes the activity's parameter map first, and addQueryString
                    // then adds this call's params.
                    ws.initParameter(callerObject.getParamsHashMap());
                    DebugLog.logVerbose("callerObject.getParamsHashMap() : " + callerObject.getParamsHashMap());
                    ws.addQueryString(decodedParams);
                    ws.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));

                    // With accessibility enabled, the interface manager is attached before the
                    // view is added to the flipper and made current; otherwise it is attached
                    // after.
                    AccessibilityManager am = (AccessibilityManager) callerObject.getSystemService(Context.ACCESSIBILITY_SERVICE);
                    if (am.isEnabled() == true) {
                        ws.setWNInterfaceManager(new WNInterfaceManager("Native", ma, ws, false, false));
                        tabFlipper.addView(ws);
                        ((MainActivity) callerObject).setWebView(ws);
                    } else {
                        tabFlipper.addView(ws);
                        ((MainActivity) callerObject).setWebView(ws);
                        ws.setWNInterfaceManager(new WNInterfaceManager("Native", ma, ws, false, false));
                    }

                    // retryLimit is set to 2 here, while the in-place replace methods set 3.
                    commHandle.retryLimit = 2;
                    // The new view's user agent is the current web view's agent, a space, then
                    // AppConfig's userAgent string, and the activity is told about the result.
                    ws.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + AppConfig.getInstance().userAgent);
                    ma.onUserAgentReady(ws.getSettings().getUserAgentString());
                    // Local pages are loaded directly with "?params" appended when params are
                    // non-empty; remote URLs go through the interface manager without the query,
                    // since the params were already added with addQueryString.
                    if (!ResourceUtils.isRemoteUrl(destUrl)) {
                        try {
                            Logger.info("NAVITE_INTERFACE", "-- MoveToTab Will Load Remote Page [" + destUrl + "?" + decodedParams + "]");
                            if (decodedParams != null && !decodedParams.equals("")) {
                                ws.setFilePath(destUrl);
                                ws.loadUrl(destUrl + "?" + decodedParams);
                            } else {
                                ws.setFilePath(destUrl);
                                ws.loadUrl(destUrl);
                            }
                        } catch (Exception e) {
                            Logger.exception(e);
                        }
                    } else {
                        // setFilePath is set to destUrl on every path, so relative URLs from the
                        // new page resolve against it.
                        ws.setFilePath(destUrl);
                        ws.getWNInterfaceManager().loadUrlOnUiThread(destUrl);
                    }
                }
            });
        }catch(Exception e) {
            e.printStackTrace();

            try {
                j.put("status", "FAIL");
                j.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return j.toString();
    }

    /**
     * Closes the current activity through the controller, with param and aniType passed on as
     * given; the tab-back methods fall back to it when no tab remains.
     */
    @JavascriptInterface
    public void wnActionHistoryBack(String param, String aniType) {
        DebugLog.logInfo("param ["+param+"] aniType ["+aniType+"]");
        AppConfig.getInstance().getController().finishActivity(callerObject, param, aniType);
    }

    /**
     * Hands the number to CallUtils.call; what kind of call is placed depends on that helper.
     */
    @JavascriptInterface
    public void wnCallPhone( String number ){
        CallUtils.call(number);
    }

    /**
     * Returns "YES" or "NO". Only NameNotFoundException maps to "NO"; the ApplicationInfo is
     * fetched just to test whether it exists.
     */
    @JavascriptInterface
    public String wnCheckAppInstalled( String applicationId ){
        PackageManager pm = callerObject.getPackageManager();
        Logger.debug("wnCheckAppInstalled", "package:"+applicationId);

        try{
            // GET_META_DATA only adds metadata to the result; the check itself does not depend on
            // it.
            ApplicationInfo info = pm.getApplicationInfo(applicationId, PackageManager.GET_META_DATA);
        }catch(PackageManager.NameNotFoundException e){
            return "NO";
        }

        return "YES";
    }

    /**
     * Opens a store page for the app through a market: URI with request code 61458.
     */
    @JavascriptInterface
    public void wnConnetToAppStore( String applicationId ){
        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);

        // An empty id gives a search URI with an empty query; any other id gives a details URI for
        // that id. A null id throws on isEmpty.
        marketLaunch.setData(applicationId.isEmpty() ? Uri.parse("market://search?q="+applicationId) : Uri.parse("market://details?id=" + applicationId));
        callerObject.startActivityForResult(marketLaunch, 61458);
    }

    /**
     * The text is parsed as a URI and viewed by whatever app handles it, with request code 61460.
     */
    @JavascriptInterface
    public void wnConnetToMap( String mapUri ){
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(Uri.parse(mapUri));
        callerObject.startActivityForResult(mapIntent, 61460);
    }

    /**
     * Switches the torch with "ON", "OFF" or "AUTO" and returns "SUCCESS", "ERROR" or "NS". The
     * camera is opened once and kept in the static AppConfig.camera, where wnGetFlashState shares
     * it.
     */
    @JavascriptInterface
    public String wnControlFlash( String state ){
        // Reusing the cached camera avoids opening it again, since Camera.open fails while the
        // camera is already held.
        Camera camera = AppConfig.camera;

        if (camera == null) {
            // Camera.open() returns null when there is no back-facing camera; the null is turned
            // into an IOException so it takes the "ERROR" return below.
            camera = Camera.open();
            try {
                if( camera != null )
                    AppConfig.camera = camera;
                else
                    throw new IOException();
            } catch (IOException e) {
                // "flashLight" flashlight is not available for this platform
                Logger.exception(e);

                return "ERROR";
            }
        }

        // Parameters are read on each call, so the mode tests below see the camera's current
        // state.
        Parameters p = camera.getParameters();


        // NS : flash not supported (getFlashMode() returns null)
        if(p.getFlashMode() == null){
            return "NS";
        }

        // hasFlash holds whether the current mode is the expected starting mode for the request,
        // not whether flash hardware exists.
        boolean hasFlash = false;

        // The comparison is case-sensitive; "ON" succeeds only from mode "off" to "torch", so
        // asking for ON while already in torch mode returns "ERROR".
        if(state.equals("ON")){
            hasFlash = ((p.getFlashMode()).equals("off"));

            if(hasFlash) {
                p.setFlashMode("torch");
                camera.setParameters(p);
                camera.startPreview();
                return "SUCCESS";
            }
        }else if(state.equals("OFF")){
            // "OFF" succeeds only when the mode is currently "torch", and sets it to "off".
            hasFlash = ((p.getFlashMode()).equals("torch"));

            if(hasFlash) {
                p.setFlashMode("off");
                camera.setParameters(p);
                camera.startPreview();

                return "SUCCESS";
            }
        }else if(state.equals("AUTO")){
            // "AUTO" succeeds only when the mode is already "auto", and then sets it to "off".
            hasFlash = ((p.getFlashMode()).equals("auto"));

            if(hasFlash) {
                p.setFlashMode("off");
                camera.setParameters(p);
                camera.startPreview();

                return "SUCCESS";
            }
        }

        // Unknown states and requests that do not match the current mode end here with "ERROR".
        return "ERROR";
    }


    /** wnCopyResourceFiles
     *  Copies resource files from the assets and reports the progress to the page
     *  through the CBCopyResourceFiles / CBCopyResourceFilesOnProgress callbacks.
     */
    @JavascriptInterface
    public void wnCopyResourceFiles(String srcZipFileName, String destDirName, String removeOld) {
        // The listener turns AssetCopier events into page callbacks: per-file progress goes to
        // CBCopyResourceFilesOnProgress, while errors and completion share CBCopyResourceFiles
        // with either a file name or "SUCCESS".
        AssetCopier.CopyListener listener = new AssetCopier.CopyListener() {
            @Override
            public void onProgress(String fileName, final int totalSize, final int readSize, final int remainingSize, final int per) {
                Logger.info("Net", "onProgress" + " fileName[" + fileName + "], totalSize[" + totalSize + "], readSize[" + readSize + "], remainingSize[" + remainingSize + "], per[" + per + "]");

                // The web view must be driven from the UI thread, so each callback posts its
                // loadUrl there.
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuffer sb = new StringBuffer();
                        // For example, fileName "a.png", totalSize 1000, readSize 400,
                        // remainingSize 600 and per 40 produce
                        // javascript:CBCopyResourceFilesOnProgress('a.png', 1000, 400, 600, 40);
                        sb.append("javascript:CBCopyResourceFilesOnProgress('");
                        sb.append(fileName);
                        sb.append("', ");
                        sb.append(totalSize);
                        sb.append(", ");
                        sb.append(readSize);
                        sb.append(", ");
                        sb.append(remainingSize);
                        sb.append(", ");
                        sb.append(per);
                        sb.append(");");
                        webView.loadUrl(sb.toString());
                    }
                });
            }

            @Override
            public void onError(String fileName, Exception e) {
                Logger.info("Net", "Fail copying resources !!");

                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:CBCopyResourceFiles('");
                        sb.append(fileName);
                        sb.append("');");
                        webView.loadUrl(sb.toString());
                    }
                });
            }

            // Completion sends the literal "SUCCESS" through the same callback used for errors.
            @Override
            public void onComplete() {
                Logger.info("Net", "Success copying resources from assets !!");

                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:CBCopyResourceFiles('");
                        sb.append("SUCCESS");
                        sb.append("');");
                        webView.loadUrl(sb.toString());
                    }
                });
            }
        };

        // removeOld is parsed as an integer; a non-numeric value throws before the copier is
        // created, so no callback is ever sent.
        AssetCopier copier = new AssetCopier(callerObject, srcZipFileName, destDirName, Integer.valueOf(removeOld), listener);
        copier.start();
    }

    /**
     * Decrypts with CryptoUtils' one-argument decrypt, so no key or IV comes from the page; any
     * failure returns "".
     */
    @JavascriptInterface
    public String wnDecryptString( String text ){
        CryptoUtils cr = new CryptoUtils();
        try {
            return cr.decrypt(text);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Opens the dialer pre-filled with the number rather than placing the call, with request code
     * 61457.
     */
    @JavascriptInterface
    public void wnDirectTel( String number ){
        Intent o = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        callerObject.startActivityForResult(o, 61457);
    }

    /**
     * key and iv are not used; the text goes through the one-argument encrypt, the same as
     * wnEncryptString(String). Any failure returns "".
     */
    @JavascriptInterface
    public String wnEncryptString( String text, String key, String iv ){
        CryptoUtils cr = new CryptoUtils();
        try {
            // An exception gives "", which the page cannot tell apart from a real empty result.
            return cr.encrypt(text);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Brings another app to the front, returning false only when every route fails. It first
     * reuses the base intent of a matching recent task, then the package's launch intent, and
     * finally treats packageName as a URI to view. A non-empty param is added as the "param" extra
     * in the first two routes, or appended as "?param" in the last.
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public boolean wnExcuteOtherApp( final String packageName, final String param ){
        Logger.info("wnExcuteOtherApp", "wnExcuteOtherApp");
        // A recent task lets an app that is already running be resumed with its original intent
        // instead of being started afresh.
        ActivityManager.RecentTaskInfo taskInfo = findRecentTask(callerObject, packageName);

        try{
            if(taskInfo != null) {
                Logger.info("wnExcuteOtherApp", "wnExcuteOtherApp getRecentTaskInfo:: "+taskInfo.baseIntent.getAction()+ " param:: "+param);
                // Only the empty string skips the extra; a null param is still put as the "param"
                // extra.
                if(!"".equals(param)) {
                    taskInfo.baseIntent.putExtra("param", param);
                }
                callerObject.startActivity(taskInfo.baseIntent);
                
            } else {
                // Without a recent task the launcher intent is used, started with request code
                // 61459.
                Intent o = callerObject.getPackageManager().getLaunchIntentForPackage(packageName);
                if (o == null) {
                    // A package with no launch intent is turned into NameNotFoundException so it
                    // takes the URI fallback below.
                    throw new PackageManager.NameNotFoundException(packageName);
                }
                Logger.info("wnExcuteOtherApp", "wnExcuteOtherApp getLaunchIntentForPackage:: "+o.getAction()+ " param:: "+param);
                if(!"".equals(param)) {
                    o.putExtra("param", param);
                }
                callerObject.startActivityForResult(o, 61459);
                
            }
        }catch(Exception e){
            // Any failure above, including ActivityNotFoundException from startActivity, ends in
            // this fallback.
            try {
                Uri uri = TextUtils.isEmpty(param) ? Uri.parse(packageName) : Uri.parse(packageName + "?" + param);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                callerObject.startActivityForResult(intent, 61459);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        // true only means an intent was handed to the system without an exception.
        return true;
    }

    /**
     * Delegates to ResourceUtils.exitProgram with the current activity.
     */
    @JavascriptInterface
    public void wnExitProgram(){
        ResourceUtils.exitProgram(callerObject);
    }

    /**
     * Calls a method on an extension class by reflection and returns its String result, or "" on
     * any failure. The class name comes from commHandle.extension and must provide a static
     * getInstance() and setNecessaryObjects(MainActivity, WebView); className is the name of the
     * method to invoke. paramsJson must hold a "parameters" array whose length picks the overload:
     * {"parameters":["a","b"]} looks up a method taking (String, String).
     */
    @JavascriptInterface
    public String wnExtendWNInterface( String className, String paramsJson) {
        String ret = "";
        try {
            JSONObject argObj = new JSONObject(paramsJson);
            JSONArray argsJson = argObj.getJSONArray("parameters");

            int argCnt = argsJson.length();

            // The class is loaded on each call, and getInstance is invoked with a null receiver,
            // so it must be static.
            Class<?> wnifClazz = Class.forName(commHandle.extension);
            Method getInstanceMethod = wnifClazz.getMethod("getInstance");
            Object wnExtendWNIF = getInstanceMethod.invoke(null);
            // setNecessaryObjects runs before every invocation, so the extension always gets the
            // current activity and web view.
            Method setNecessaryObjectsMethod = wnifClazz.getMethod("setNecessaryObjects", new Class[]{MainActivity.class, WebView.class});
            setNecessaryObjectsMethod.invoke(wnExtendWNIF, (MainActivity) callerObject, webView);

            // Every parameter type is String, so only extension methods whose parameters are all
            // Strings can be reached.
            Class[] argClass = new Class[argCnt];

            for (int i = 0; i < argCnt; i++) {
                argClass[i] = String.class;
            }

            // A missing method, a wrong count or a non-String return makes an exception that ends
            // in the catch and returns "".
            Method m = wnifClazz.getMethod(className, argClass);

            Object[] args = new Object[argCnt];

            for (int i = 0; i < argCnt; i++) {
                // JSONArray.getString converts non-string elements, so a number 5 in the array
                // arrives as "5".
                args[i] = new String(argsJson.getString(i));
            }

            // The result is cast to String; an extension method returning another type throws
            // ClassCastException, which is caught.
            ret = (String) m.invoke(wnExtendWNIF, args);
        } catch (Exception e) {
            Logger.exception(e);
            ret = "";
        }

        return ret;
    }

    /**
     * Returns ContentUtil's raw device JSON, the same source wn2InfoDevice reshapes into nested
     * objects.
     */
    @JavascriptInterface
    public String wnGetDeviceInfoByJson(){
        return ContentUtil.getDeviceInfoJson(callerObject);
    }

    /**
     * Returns the activity's displayHeight field as a decimal string; wnGetDisplayWidth does the
     * same for the width.
     */
    @JavascriptInterface
    public String wnGetDisplayHeight(){
        return String.valueOf(callerObject.displayHeight);
    }

    @JavascriptInterface
    public String wnGetDisplayWidth(){
        return String.valueOf(callerObject.displayWidth);
    }

    /**
     * Reads a file beside the pages and returns its bytes as text, or "" when it cannot be read.
     * Despite the name, no decryption happens in this method; the bytes are decoded with the
     * platform default charset.
     */
    @JavascriptInterface
    public String wnGetEncryptedFileString( String fileFullPath ){
        Logger.info("PATH_LOG", "wnGetEncryptedFileString => " + fileFullPath);
        String ret = fileFullPath;

        if(fileFullPath.startsWith("/")) {
            ret = commHandle.htmlBaseUrl + fileFullPath.replaceFirst("/", "");
        }else{
            // Other paths are appended to the current page's file path as they are, without
            // normalising.
            ret = ((MainActivity)callerObject).getWebView().getFilePath()+ret;
        }

        byte[] buf;

        // In develop mode the asset prefix is stripped and the rest read from the APK's assets, so
        // the example above reads "www/js/a.js".
        if(AppConfig.getInstance().developMode){
            ret = ContentUtil.normalizePath(ret.replace("file:///android_asset/", ""));
            buf = PathUtils.readAssetBytes(callerObject.getApplicationContext(), ret);
        } else{
            String finalTarget=ret.replace("file://", "");
            buf = PathUtils.readFileBytes(finalTarget);
        }

        // A null buffer from either reader means the file was not found or could not be read.
        if (buf == null) return "";

        return new String(buf);
    }

    /**
     * Returns "ON" for the torch, on and auto modes, "OFF" for any other mode, and "NS" when the
     * camera cannot be opened or its parameters read. It shares the cached AppConfig.camera with
     * wnControlFlash.
     */
    @JavascriptInterface
    public String wnGetFlashState(){
        Camera camera = AppConfig.camera;

        if (camera == null) {
            // Camera.open() gives null without a back-facing camera, which is mapped to "NS" here,
            // whereas wnControlFlash returns "ERROR" for the same case.
            camera = Camera.open();
            try {
                if( camera != null )
                    AppConfig.camera = camera;
                else
                    throw new IOException();
            } catch (IOException e) {
                // "flashLight" flashlight is not available for this platform
                Logger.exception(e);

                return "NS";
            }
        }

        Parameters p;

        try {
            p = camera.getParameters();

            String status = p.getFlashMode();
            // A null flash mode throws NullPointerException, which the catch turns into "NS".
            return (status.equals("torch") || status.equals("on") || status.equals("auto")) ? "ON" : "OFF";
        }catch(Exception e){
            return "NS";
        }
    }

    /**
     * Returns ContentUtil's current locale for the activity; wn2LocaleGet is the same call under
     * the newer name.
     */
    @JavascriptInterface
    public String wnGetLocale(){
        return ContentUtil.getLocale(callerObject);
    }

    /**
     * Passes the current locale back to setLocale and returns what that reports, so the page gets
     * the locale-specific result without changing the locale.
     */
    @JavascriptInterface
    public String wnGetLocaleFilePath(){
        return ContentUtil.setLocale(callerObject, wnGetLocale());
    }

    /**
     * Returns "LAND" or "PORT" from the current configuration, and "" for any other value, such as
     * undefined.
     */
    @JavascriptInterface
    public String wnGetOrientation(){
        int orientation = callerObject.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "LAND";
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "PORT";
        } else {
            return "";
        }
    }

    /**
     * Returns page-stack information as JSON: a null index gives "{}", an empty index gives the
     * whole stack, a numeric index gives the page at that position, and any other text is looked
     * up as a page name.
     */
    @JavascriptInterface
    public String wnGetPageInPStack(String index){
        JSONObject j = new JSONObject();

        // null and "" are handled apart: null returns an empty object, while "" asks for the whole
        // stack.
        if( index != null ) {
            if(index.length() == 0){
                j = ResourceUtils.getPageStackInfo();
            }else{
                // Any exception, whether from parseInt or from the position lookup or page info,
                // falls through to the lookup by name.
                try {
                    int pos = Integer.parseInt(index);
                    Activity a = ActivityStack.getInstance().getActivityAt(pos);
                    j = ResourceUtils.getPageInfo(a);
                }catch(Exception e){
                    // The name is resolved against the current web view's file path, the same
                    // basis removePageFromStack uses.
                    MainActivity ma = ((MainActivity)callerObject);
                    Activity a = ActivityStack.getInstance().findActivity(index,ma.getWebView().getFilePath());
                    j = ResourceUtils.getPageInfo(a);
                }
            }
        }

        return j.toString();
    }

    /**
     * Reads one value from the current web view's parameters, the ones filled by addQueryString,
     * wnSetParameter and wnPutParameter.
     */
    @JavascriptInterface
    public String wnGetParameter(String key){
        return webView.getParameterValue(key);
    }

    /**
     * Returns {"status":"SUCCESS","mode":...,"path":...} for "DOC" (AppConfig's document root) or
     * "APP" (the asset root). Any other mode gives status "ERROR", and null gives "FAIL".
     */
    @JavascriptInterface
    public String wnGetResourcePath(String mode) {
        JSONObject j = new JSONObject();

        try {
            // FAIL is set first and stays only when mode is null, since both other branches
            // overwrite it.
            j.put("status", "FAIL");

            if (mode != null) {
                if (mode.equals("DOC")) {
                    j.put("status", "SUCCESS");
                    j.put("mode", "DOC");
                    j.put("path", AppConfig.getInstance().documentRoot);
                } else if (mode.equals("APP")) {
                    j.put("status", "SUCCESS");
                    j.put("mode", "APP");
                    j.put("path", "file:///android_asset");
                } else {
                    // Matching is case-sensitive, so "doc" lands here as "ERROR".
                    j.put("status", "ERROR");
                }
            }
        } catch (Exception e) {

        }

        return j.toString();
    }

    /**
     * Reports the flipper's child count minus one, so a flipper holding one page reports "0".
     */
    @JavascriptInterface
    public String wnGetTabPageCount(){
        ViewFlipper flipper = ((MainActivity)callerObject).getTabFlipper();
        return String.valueOf(flipper.getChildCount()-1);
    }

    /**
     * Reads from AppConfig's session store; a missing name returns whatever getSessionStoredValue
     * gives, which may be null.
     */
    @JavascriptInterface
    public String wnGetVariable( String name ){
        return AppConfig.getInstance().getSessionStoredValue(name);
    }

    /**
     * Reads the persistent store first, then a fallback store, and turns a value missing from both
     * into "", so the page never receives null from here.
     */
    @JavascriptInterface
    public String wnGetVariableFromStorage( String name ){
        String ret = ResourceUtils.readStorageValue(name, callerObject);
        if(ret==null){
            ret=ResourceUtils.getStoredValueFallback(name, callerObject);
            if(ret==null)
                ret="";
        }
        return ret;
    }

    /**
     * Reads a script file and returns its text, or "" when the name lacks ".js" or the file cannot
     * be read. No decryption happens in this method, and the bytes are decoded with the platform
     * default charset.
     */
    @JavascriptInterface
    public String wnImportEncryptedJS( String file ){
        Logger.info("PATH_LOG", "wnImportEncryptedJS => "+file);

        String ret = file;

        // The test is contains rather than endsWith, so "a.json" or "x.js.bak" also pass.
        if( !file.contains(".js") ) return "";

        // Unlike wnGetEncryptedFileString, a leading "/" is only stripped, with no base URL added,
        // so "/lib/x.js" becomes "lib/x.js".
        if(file.startsWith("/")) {
            ret = file.replaceFirst("/", "");
        }else{
            ret = ((MainActivity)callerObject).getWebView().getFilePath()+ret;
        }

        byte[] buf;

        // Assets are read only in develop mode without external storage; in every other case the
        // path is read from the file system.
        if( AppConfig.getInstance().developMode && !(AppConfig.getInstance().useExtStorage)) {
            ret = ContentUtil.normalizePath(ret.replace("file:///android_asset/", ""));
            Logger.info("PATH_LOG_Y", ret);
            buf = PathUtils.readAssetBytes(callerObject.getApplicationContext(), ret);
        }else{
            ret = ret.replace("file://", "");
            buf = PathUtils.readFileBytes(ret);
        }

        if (buf == null) return "";
        return new String(buf);
    }

    /**
     * Returns all current web view parameters in the form getParameterData builds.
     */
    @JavascriptInterface
    public String wnListAllParameters(){
        return webView.getParameterData();
    }

    /**
     * Lists the persistent storage variables for this activity, as returned by ResourceUtils.
     */
    @JavascriptInterface
    public String wnListAllStorageVariables() {
        return ResourceUtils.listStorageVariables(callerObject);
    }

    @JavascriptInterface
    public String wnListAllVariables(){
        return ResourceUtils.listAllVariables();
    }

    /**
     * Writes page log text at a chosen level. The level is matched ignoring case and accepts a
     * letter or a word, so "w" and "Warn" both log as warn; unknown levels log as verbose. A null
     * level throws on toUpperCase.
     */
    @JavascriptInterface
    public void wnLog( String tag, String text, String level ){
        // Upper-casing first lets the checks below compare only the capitalised forms.
        level = level.toUpperCase();

        if( level.equals("E") || level.equals("ERROR") ){
            Logger.error(tag, text);
        }else if( level.equals("W") || level.equals("WARN") ){
            Logger.warn(tag, text);
        }else if( level.equals("I") || level.equals("INFO") ){
            Logger.info(tag, text);
        }else if( level.equals("D") || level.equals("DEBUG") ){
            Logger.debug(tag, text);
        }else if( level.equals("V") || level.equals("VERBOSE") ){
            Logger.verbose(tag, text);
        }else{
            // Anything not matched above, including "", is logged at verbose.
            Logger.verbose(tag, text);
        }
    }

    /**
     * Opens a mail chooser. emailString is JSON with optional "to", "cc" and "bcc" arrays of
     * addresses, while title and contents become the subject and body. Malformed JSON, or a key
     * holding something other than an array, is only logged and no chooser opens.
     */
    @JavascriptInterface
    public void wnMailTo(String emailString, String title, String contents){
        try {
            JSONObject emailObj = new JSONObject(emailString);

            Intent mailIntent = new Intent(Intent.ACTION_SEND);

            // Each recipient list is added only when its key is present, so {"to":[...]} alone
            // sends no CC or BCC extras.
            if(ContentUtil.hasKey(emailObj, "to")) {
                mailIntent.putExtra(Intent.EXTRA_EMAIL, ResourceUtils.toStringArray(emailObj.getJSONArray("to")));
            }

            if(ContentUtil.hasKey(emailObj, "cc")) {
                mailIntent.putExtra(Intent.EXTRA_CC, ResourceUtils.toStringArray(emailObj.getJSONArray("cc")));
            }

            if(ContentUtil.hasKey(emailObj, "bcc")) {
                mailIntent.putExtra(Intent.EXTRA_BCC, ResourceUtils.toStringArray(emailObj.getJSONArray("bcc")));
            }

            mailIntent.putExtra(Intent.EXTRA_TEXT, contents);
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // The message/rfc822 type limits the chooser to apps that handle e-mail.
            mailIntent.setType("message/rfc822");
            // Started with request code 61461 through a chooser, so the user picks the mail app.
            callerObject.startActivityForResult(Intent.createChooser(mailIntent, "Choose Email Client"), 61461);
        } catch (JSONException e) {
            // Only JSON errors are caught; the page gets no result either way, since the method
            // returns nothing.
            Logger.exception(e);
        }
    }

    @JavascriptInterface
    public String wnMemoryInfo(){
        return ContentUtil.getMemoryInfo(callerObject);
    }

    /**
     * Returns release and configuration details as JSON: the stored version list, the release
     * version and date, and AppConfig's config JSON under "manifest", with the current stored
     * version added to it.
     */
    @JavascriptInterface
    public String wnMorpheusInfo(){
        JSONObject j = new JSONObject();
        try {
            // tempJson refers to AppConfig's own configJson, so the put below changes that shared
            // object, and current_version stays in it for later readers.
            JSONObject tempJson = AppConfig.getInstance().configJson;
            // Storing current_version into the config first means the returned manifest always
            // carries the latest stored version.
            tempJson.put("current_version", ResourceUtils.getStoredValue("CF_CURRENT_VERSION", callerObject));

            j.put("current_version_list", ResourceUtils.getStoredValue("CF_CURRENT_VERSION_LIST", callerObject));
            j.put("release_version", AppConfig.getInstance().releaseVersion);
            j.put("release_date", AppConfig.getInstance().releaseDate);
            j.put("manifest", tempJson);
        }catch(JSONException e){
            Logger.exception(e);
        }

        // The log lines read AppConfig directly, so they appear even when building the JSON
        // failed.
        Logger.info("MorpheusInfo", "Morpheus_android_release_ver [ "+AppConfig.getInstance().releaseVersion+" ]");
        Logger.info("MorpheusInfo", "Morpheus_android_release_date [ "+AppConfig.getInstance().releaseDate+" ]");
        Logger.info("MorpheusInfo", "Morpheus_android_manifest [ "+AppConfig.getInstance().configJson.toString()+" ]");

        return j.toString();
    }

    /**
     * Adds a value to the current web view's parameters through putParameter; wnSetParameter uses
     * setParameter on the same web view.
     */
    @JavascriptInterface
    public void wnPutParameter(String key, String value){
        webView.putParameter(key, value);
    }

    /**
     * Clears all parameters of the current web view, as the in-place navigation methods do before
     * adding a new query.
     */
    @JavascriptInterface
    public void wnRemoveAllParameter(){
        webView.resetParameter();
    }

    /**
     * A null index returns "{}" without consulting the stack; otherwise the result of
     * removePageFromStack is returned as a string.
     */
    @JavascriptInterface
    public String wnRemovePageInPStack(String sIndex){
        return (sIndex != null)?removePageFromStack(sIndex).toString():new JSONObject().toString();
    }

    /**
     * Takes a JSON array of stack positions, for example ["1","3","2"], and returns a JSON array
     * with one entry per position, in descending order (3, 2, 1). Malformed JSON or a null
     * argument gives "[]".
     */
    @JavascriptInterface
    public String wnRemovePageInPStackArray(String param){
        if( param != null ) {
            try{
                JSONArray  a = new JSONArray(param);
                int arraySize = a.length();
                // Elements are read as strings and parsed, so both "2" and 2 in the array are
                // accepted.
                Integer[] itemStringArray = new Integer[arraySize];
                for (int i = 0 ; i < arraySize ; i++){
                    itemStringArray[i] = Integer.parseInt( a.getString(i) );
                }

                // Sorting ascending and then walking from the end means, should entries leave the
                // stack, that higher positions are handled before lower ones whose numbers they
                // could shift.
                Arrays.sort(itemStringArray);
                JSONArray result = new JSONArray();
                // Each index goes back through its string form, so removePageFromStack's numeric
                // path is used for every element.
                for (int i = itemStringArray.length - 1 ; i >= 0 ; i--){
                    result.put(removePageFromStack("" + itemStringArray[i]));
                }

                return result.toString();
            }catch (JSONException e){
                // Only JSONException is caught; a non-numeric element throws NumberFormatException
                // out of the bridge call instead.
                return new JSONArray().toString();
            }
        }

        return new JSONArray().toString();
    }

    /**
     * The key is removed from both the web view's parameters and the activity's own map, so a tab
     * created later by initParameter does not get it back.
     */
    @JavascriptInterface
    public void wnRemoveParameter(String key){
        webView.removeParameterKey(key);
        callerObject.removeParameterKey(key);
    }

    /** wnRequestMoveToNativeActivity
     * 지정한 클래스의 네이티브 액티비티로 화면 전환을 한다
     */
    @JavascriptInterface
    public void wnRequestMoveToNativeActivity( String className, String param, String actionType, String aniType, String orientation ) {
        // Opens a native activity named className, with the same parameter handling as
        // wn2PageActivity but with positional arguments and no status result.
        commHandle.scriptLoaded = true;
        ParameterMap pm = new ParameterMap();
        pm.setValue("PARAMETERS", param);
        pm.setValue("ORIENT_TYPE", orientation);

        // param is parsed again as a parameter list so that its TARGET_URL or sUrl value can steer
        // the target, as in wn2PageActivity.
        ParameterMap spm = new ParameterMap(param);

        if (spm.getValue("TARGET_URL") != null) {
            pm.setValue("TARGET_URL", (String) spm.getValue("TARGET_URL"));
        } else if (spm.getValue("sUrl") != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(StringUtils.resolvePath(((MainActivity) callerObject).getWebView().getFilePath(), (String) spm.getValue("sUrl")));

            pm.setValue("realUrl", sb.toString());
            Logger.debug("NAVITE_INTERFACE", "sb.toString(): " + sb.toString());
        }

        // 0xFFFF is the request code given to the controller, the same as in wn2PageActivity.
        AppConfig.getInstance().getController().openPageWithAnimation(0xFFFF, ResourceUtils.getActionType(actionType), callerObject, aniType, pm, className);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ActivityStack.getInstance().printStackInfo();
            }
        }, 300);
    }

    /**
     * Changes the page inside the current web view, with the same steps as wn2PageReplace, but the
     * flag is compared with "true" instead of "Y", and both branches load the resolved URL without
     * its query. With isReplacing "true" the href branch adds a history entry; any other value
     * replaces the current entry and updates the stack.
     */
    @JavascriptInterface
    public synchronized void wnRequestMoveToWeb(String file, String isReplacing) {
        // Resolution and normalisation run on the calling thread, and the UI work below uses the
        // result.
        String targetUrl = StringUtils.normalizeUrl(StringUtils.resolvePath(((MainActivity) callerObject).getWebView().getFilePath(),file));
        DebugLog.logVerbose("file : " +file + ", isReplacing : "+isReplacing + ", targetUrl : "+targetUrl);
        
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String targetString = targetUrl;
                String params = "";
                
                // The query is split off exactly as in wn2PageReplace: "b.html?x=1" gives the
                // target "b.html" and params "x=1".
                int paramStartIdx = targetString.indexOf("?");
                
                if (paramStartIdx > -1) {
                    targetString = targetUrl.substring(0, paramStartIdx);
                    
                    if (targetUrl.length() > paramStartIdx + 1) {
                        params = targetUrl.substring(paramStartIdx + 1, targetUrl.length());
                    }
                }
                
                commHandle.retryLimit = 3;
                StringBuffer jsBuf = new StringBuffer();
                // A null isReplacing becomes the text "null" in the script, so the page takes the
                // replace branch.
                jsBuf.append("javascript:if ('" + isReplacing + "' == 'true'){");
                jsBuf.append("\tdocument.location.href = '" + targetString +"';}else{");
                jsBuf.append("\tdocument.location.replace('" + targetString + "'); }");
                
                // Reset first, then the new query is added, so only this call's params remain on
                // the web view.
                webView.resetParameter();
                webView.addQueryString(params);
                webView.loadUrl(jsBuf.toString());
                // A null isReplacing skips this block, so the stack and the view name are not
                // updated even though the page was replaced.
                if (isReplacing != null && !isReplacing.equals("true")) {
                    // keep the page stack in step with the replaced page
                    ViewFlipper flipper = ((MainActivity)callerObject).getTabFlipper();
                    ActivityStack.getInstance().recordFlipperUrl(flipper);
                    int tabCount = flipper.getChildCount()-1;
                    if(tabCount == 1) {
                        ActivityStack.getInstance().setUrlOf(callerObject, targetString);
                        Logger.info("NaviStack Info", "wnRequestMoveToWeb");
                        ActivityStack.getInstance().printStackInfo();
                    }
                    
                    webView.setName(targetString);
                }
            }
        });
    }

    /** wnRequestMoveToWebOnActivity
     * 지정한 URL 의 페이지를 새 액티비티로 연다
     */
    @JavascriptInterface
    public synchronized void wnRequestMoveToWebOnActivity( String file, String param, String actionType, String aniType, String orientation ) {
        // Opens an HTML page in a new activity from positional arguments. Unlike wn2PageHtml,
        // param is URL-decoded and no base-URL swap is done.
        commHandle.scriptLoaded = true;
        StringBuffer sb = new StringBuffer();

        sb.append(StringUtils.resolvePath(((MainActivity)callerObject).getWebView().getFilePath(),file));
        int actionTypeInt = ResourceUtils.getActionType(actionType);

        ParameterMap pm = null;
        try {
            Logger.info("NAVITE_INTERFACE", "////////////////////////////////////////////////////////////////////////////////");
            Logger.info("NAVITE_INTERFACE", "// Moving activity just now to here[" + sb.toString() + "]" + ", Action type[" + actionType + "]" + ", Parameter[" + param + "]");
            Logger.info("NAVITE_INTERFACE", "////////////////////////////////////////////////////////////////////////////////");
            pm = new ParameterMap();
            // The one-argument URLDecoder.decode uses the platform default charset: "a%3D1"
            // becomes "a=1" and "+" becomes a space. A null param throws here, leaving pm without
            // TARGET_URL or ORIENT_TYPE.
            pm.setValue("PARAMETERS", URLDecoder.decode(param));
            pm.setValue("TARGET_URL", sb.toString());
            pm.setValue("ORIENT_TYPE", orientation);
        }catch(Exception e){
            Logger.exception(e);
        }

        // openPage is reached even when building pm failed, with whatever pm holds at that point;
        // 0xf002 is the request code.
        AppConfig.getInstance().getController().openPage(0xf002, actionTypeInt, callerObject, aniType, pm);
    }

    /**
     * Clears all persistent storage variables for this activity and returns ResourceUtils' result
     * text; wnResetAllVariables does the same for the in-memory variables.
     */
    @JavascriptInterface
    public String wnResetAllStorageVariables() {
        return ResourceUtils.resetAllStorageVariables(callerObject);
    }

    @JavascriptInterface
    public String wnResetAllVariables(){
        return ResourceUtils.resetAllVariables();
    }

    /**
     * Only the exact text "Y" passes true as the allow flag to checkRooting; a null argument
     * throws.
     */
    @JavascriptInterface
    public boolean wnRootingCheck(String allow){
        return ResourceUtils.checkRooting(callerObject, allow.equals("Y"));
    }

    /**
     * Expects {"phoneNumbers":[...]} and joins the numbers with a ";" after each, so ["111","222"]
     * gives "111;222;". Malformed JSON or a missing array is only logged and no composer opens.
     */
    @JavascriptInterface
    public void wnSendSms( String jsPhoneArray, String message ){
        JSONObject phoneArray;

        try {
            phoneArray = new JSONObject(jsPhoneArray);
            JSONArray a = phoneArray.getJSONArray("phoneNumbers");

            StringBuffer sb = new StringBuffer();

            // An empty array gives an empty recipient string, and the composer still opens with
            // just the message.
            for( int i = 0; i < a.length(); i++ ){
                sb.append(a.getString(i));
                sb.append(";");
            }

            // sendSmsIntent picks the app and intent form from the device's default SMS package.
            sendSmsIntent(sb.toString(), message);
        } catch (JSONException e) {
            Logger.exception(e);
        }
    }

    /**
     * Sets the locale and returns ContentUtil's result; it does the same as wn2LocaleSet.
     */
    @JavascriptInterface
    public String wnSetLocale(String locale) {
        return ContentUtil.setLocale(callerObject, locale);
    }

    /**
     * Stores a value on the current web view through setParameter, where wnGetParameter can read
     * it.
     */
    @JavascriptInterface
    public void wnSetParameter(String key, String value) {
        webView.setParameter(key, value);
    }

    /**
     * Registers (toggle true) or unregisters (false) for push messages by starting a service
     * intent aimed at a fixed package, with an empty immutable PendingIntent in the "app" extra. A
     * progress dialog is shown first and is not dismissed here.
     */
    @JavascriptInterface
    public void wnSetPushService(boolean toggle, final String senderID) {
        // The dialog is created via mHandler because a dialog has to be created on a thread with a
        // Looper, normally the UI thread, and bridge calls arrive elsewhere; the dialog is kept in
        // the inherited progressDialog field.
        mHandler.post(new Runnable() {
            public void run() {
                progressDialog = ProgressDialog.show(callerObject, null, ResourceUtils.getStringResource(callerObject, "mp_regist_push_service"), true, false);
            }
        });

        // Both branches finish by replacing AppConfig's baseHolder with an empty ViewBase.
        if (toggle) {
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
            // The empty PendingIntent is attached as the "app" extra; FLAG_IMMUTABLE is needed
            // when targeting API 31 and above.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(callerObject, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            registrationIntent.putExtra("sender", senderID);
            callerObject.startService(registrationIntent);

            // An anonymous subclass with no overrides is stored, so baseHolder holds only the
            // behaviour ViewBase defines itself.
            AppConfig.ViewBase base = new AppConfig.ViewBase() {};

            AppConfig.getInstance().baseHolder = base;
        } else {
            // Unregistering sends only the "app" extra, without the sender id.
            Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gsf");
            unregIntent.putExtra("app", PendingIntent.getBroadcast(callerObject, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            callerObject.startService(unregIntent);

            AppConfig.ViewBase base = new AppConfig.ViewBase() {};

            AppConfig.getInstance().baseHolder = base;
        }
    }

    /**
     * Writes through putStoredValue; wnDataRemoveGlobal removes entries from the same AppConfig
     * store.
     */
    @JavascriptInterface
    public void wnSetVariable( String name, String value ){
        AppConfig.getInstance().putStoredValue(name, value);
    }

    /**
     * Writes to the persistent store read by wnGetVariableFromStorage.
     */
    @JavascriptInterface
    public void wnSetVariableToStorage( String name, String value ){
        ResourceUtils.writeStorageValue(name, value, callerObject);
    }

    /**
     * Toggles the soft keyboard and makes the web view focusable, returning "Y" whatever the
     * outcome.
     */
    @JavascriptInterface
    public String wnShowKeyboard(){
        Logger.info("wnShowKeyboard", "wnShowKeyboard..");
        InputMethodManager imm = (InputMethodManager)callerObject.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so a keyboard that is already showing is hidden by this call.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
        webView.setFocusable(true);

        return "Y";
    }


    /**
     * Goes back within the tab flipper like wn2PageTabBack, but URL-decodes the params before
     * adding them to the tab.
     */
    @JavascriptInterface
    public void wnTabBackPage(final String encodedParams, final String animationType){
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity ma = ((MainActivity) callerObject);

                // The one-argument decode uses the platform default charset, so "a%3D1" becomes
                // "a=1".
                String decodedParams = URLDecoder.decode(encodedParams);
                ViewFlipper tabFlipper = ma.getTabFlipper();
                ActivityStack.getInstance().recordFlipperUrl(tabFlipper);
                int flipperCount = tabFlipper.getChildCount() - 1;

                // With two or more children, the last child becomes current and
                // animateTabTransition runs in mode 2.
                if (flipperCount > 0) {
                    MPWebView ws = (MPWebView) tabFlipper.getChildAt(flipperCount);
                    ws.addQueryString(decodedParams);

                    ((MainActivity) callerObject).setWebView(ws);
                    ResourceUtils.animateTabTransition((MainActivity) callerObject, tabFlipper, ResourceUtils.getAnimationType(animationType), ws, 2);
                } else {
                    // The fallback passes the params still encoded, so "a%3D1" reaches
                    // finishActivity unchanged.
                    wnActionHistoryBack(encodedParams, animationType);
                }
            }
        });
    }

    /**
     * Defaults the orientation to "DEFAULT" and hands over to the four-argument overload.
     */
    @JavascriptInterface
    public void wnTabMoveToHtmlPage(String file, String encodedParams, String animationType) {
        wnTabMoveToHtmlPage(file, encodedParams, animationType, "DEFAULT");
    }

    /**
     * Removes one tab page whose name matches the resolved file, unless it is the page currently
     * shown. Before removal the page's onDestroyPage script is run, and a hold animation is set so
     * the flipper does not animate the change.
     */
    @JavascriptInterface
    public void wnTabRemovePage(String file) {
        final ViewFlipper tabFlipper = ((MainActivity) callerObject).getTabFlipper();
        // The search reads the flipper on the calling thread; only the first match is removed,
        // since the method returns after posting it.
        for (int i = 0; i < tabFlipper.getChildCount(); i++) {
            final View v = tabFlipper.getChildAt(i);
            if (v instanceof MPWebView) {
                final MPWebView ws = (MPWebView) v;
                String verifyUrl = ws.getName();
                // A match needs ".html" in the name and equality with the resolved path. "/x.html"
                // becomes htmlBaseUrl plus "x.html", and other names are joined to the current
                // file path and normalised. The current web view's own name is excluded.
                if (ws != null && verifyUrl != null && verifyUrl.contains(".html")
                        && (file.startsWith("/")
                            ? AppConfig.getInstance().htmlBaseUrl + file.replaceFirst("/", "")
                            : ContentUtil.normalizePath(((MainActivity) callerObject).getWebView().getFilePath() + file)).equals(verifyUrl)
                        && !((MainActivity) callerObject).getWebView().getName().equals(verifyUrl)) {
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroyPage runs in the page before its view is removed, giving
                            // the page a chance to clean up.
                            ws.loadUrl("javascript:onDestroyPage();");
                            // The animation resource is found by name at run time, so the app must
                            // provide a "core_hold" anim resource.
                            int animId = callerObject.getResources().getIdentifier("core_hold", "anim", callerObject.getPackageName());
                            Animation holdAnimation = AnimationUtils.loadAnimation(callerObject, animId);
                            tabFlipper.setInAnimation(holdAnimation);
                            tabFlipper.setOutAnimation(holdAnimation);
                            // Setting the hold animation first makes the removal happen without
                            // the flipper's usual slide.
                            tabFlipper.removeView(v);
                        }
                    });
                    // The return stops after the first match; the removal itself runs later on the
                    // UI thread.
                    return;
                }
            }
        }
    }

    /**
     * Sets the global cookieSyncEnabled flag in AppConfig, which affects every page that reads it,
     * not just the caller.
     */
    @JavascriptInterface
    public void wnUsingHttpCookie(boolean useHttpCookie) {
        AppConfig.getInstance().cookieSyncEnabled = useHttpCookie;
    }

    /**
     * Vibrates for the given number of milliseconds. null or "" does nothing, and text that is not
     * a number throws NumberFormatException from Long.valueOf.
     */
    @JavascriptInterface
    public void wnVibration(String duration) {
        // Only null and "" are skipped; "0" still reaches vibrate with a zero duration.
        if (duration != null && !duration.equals("")) {
            ((Vibrator) callerObject.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(Long.valueOf(duration).longValue());
        }
    }


    /**
     * Shows an HTML page as a tab in the flipper. It reuses an existing MPWebView whose name
     * equals the resolved URL by moving it to the front; otherwise it creates, configures and
     * loads a new one. Params arrive URL-encoded and are decoded first; the tab code otherwise
     * matches wn2PageTabHtml.
     */
    @JavascriptInterface
    public void wnTabMoveToHtmlPage(String file, String encodedParams, String animationType, String orientation) {
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity ma = (MainActivity)callerObject;
                ma.updateLastActiveTime();

                // The one-argument decode uses the platform default charset, so "x%3D1%26y%3D2"
                // becomes "x=1&y=2".
                String decodedParams = URLDecoder.decode(encodedParams);
                String destUrl = StringUtils.resolvePath(((MainActivity) callerObject).getWebView().getFilePath(), file);

                DebugLog.logVerbose("ori : "+file);
                DebugLog.logVerbose("dest : "+destUrl);
                DebugLog.logVerbose("decodedParams : "+decodedParams);

                ViewFlipper tabFlipper = ma.getTabFlipper();
                ActivityStack.getInstance().recordFlipperUrl(tabFlipper);
                // The count is read once; the loop returns as soon as it changes the flipper.
                int tabCount = tabFlipper.getChildCount();
                for(int i = 0 ; i < tabCount; i++) {
                    View v = tabFlipper.getChildAt(i);
                    if(v instanceof MPWebView) {
                        MPWebView ws = (MPWebView) v;

                        ws.addQueryString(decodedParams);
                        String verifyUrl = ws.getName();
                        ws.setAnimationType(animationType);
                        ws.setOrientationType(orientation);
                        // On a match the view is re-added at the end, made current, animated in
                        // mode 1 and shown with showNext, and no new view is created.
                        if (ws != null && verifyUrl != null && verifyUrl.equals(destUrl)) {
                            tabFlipper.removeView(v);
                            tabFlipper.addView(ws);
                            ((MainActivity) callerObject).setWebView(ws);
                            ResourceUtils.animateTabTransition((MainActivity) callerObject, tabFlipper, ResourceUtils.getAnimationType(animationType), ws, 1);
                            tabFlipper.showNext();
                            return;
                        }
                    }
                }

                // A fresh MPWebView for destUrl is created and configured below with the trimmed
                // name, the animation, the orientation and the merged parameters.
                MPWebView ws = ((MainActivity)callerObject).getOrCreateWebView();
                ws = new MPWebView(ma);

                ws.setName(destUrl.trim());
                ws.setAnimationType(animationType);
                ws.setOrientationType(orientation);
                ws.initParameter(callerObject.getParamsHashMap());
                DebugLog.logVerbose("callerObject.getParamsHashMap() : " + callerObject.getParamsHashMap());
                ws.addQueryString(decodedParams);
                ws.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));

                // With accessibility enabled the interface manager is attached before the view
                // joins the flipper; otherwise it is attached after.
                AccessibilityManager am = (AccessibilityManager) callerObject.getSystemService(Context.ACCESSIBILITY_SERVICE);
                if(am.isEnabled() == true) {
                    ws.setWNInterfaceManager(new WNInterfaceManager("Native", ma, ws, false, false));
                    tabFlipper.addView(ws);
                    ((MainActivity) callerObject).setWebView(ws);
                }
                else {
                    tabFlipper.addView(ws);
                    ((MainActivity) callerObject).setWebView(ws);
                    ws.setWNInterfaceManager(new WNInterfaceManager("Native", ma, ws, false, false));
                }

                commHandle.retryLimit = 2;
                // Unlike wn2PageTabHtml, no space is put between the base agent and AppConfig's
                // userAgent.
                ws.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + AppConfig.getInstance().userAgent);
                ma.onUserAgentReady(ws.getSettings().getUserAgentString());
                // Local pages are loaded directly with "?params" when params are non-empty; remote
                // URLs go through the interface manager without the query.
                if(!ResourceUtils.isRemoteUrl(destUrl)) {
                    try {
                        Logger.info("NAVITE_INTERFACE", "-- MoveToTab Will Load Remote Page [" + destUrl + "?" + decodedParams + "]");
                        if(decodedParams != null && !decodedParams.equals("")) {
                            ws.setFilePath(destUrl);
                            ws.loadUrl(destUrl+"?"+decodedParams);
                        }
                        else {
                            ws.setFilePath(destUrl);
                            ws.loadUrl(destUrl);
                        }
                    } catch (Exception e) {
                        Logger.exception(e);
                    }
                } else {
                    // The file path is set before loading in every branch, so relative paths from
                    // the new page resolve against destUrl.
                    ws.setFilePath(destUrl);
                    ws.getWNInterfaceManager().loadUrlOnUiThread(destUrl);
                }

            }
        });
    }

    /**
     * key and iv are not used; this calls the same one-argument decrypt as
     * wnDecryptString(String). Any failure returns "".
     */
    @JavascriptInterface
    public String wnDecryptString( String str, String key, String iv ){
        CryptoUtils cr = new CryptoUtils();
        try {
            return cr.decrypt(str);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encrypts with CryptoUtils' default settings; any failure returns "".
     */
    @JavascriptInterface
    public String wnEncryptString( String str ){
        CryptoUtils cr = new CryptoUtils();
        try {
            return cr.encrypt(str);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts the installer for an APK already on the device, without downloading it. Not
     * annotated, so pages cannot call it on API 17 and above. The JSON must carry "fullpath";
     * malformed JSON is only printed.
     */
    public void wn2AppsInstall(String jsonParam){
        try{
            JSONObject obj = new JSONObject( jsonParam );

            // optString returns "" for a missing key, so the installer intent is still built, but
            // with an empty path.
            String fullPath = obj.optString("fullpath");
            DebugLog.logDebug(fullPath);
            final Intent i = new Intent(android.content.Intent.ACTION_VIEW);
            // As in downloadReceiver, API 24 and above use a FileProvider URI with read permission
            // granted, and older versions a file URI.
            if (Build.VERSION.SDK_INT >= 24) {
                i.setDataAndType(FileProviderUtils.getUriForFile(callerObject.getApplicationContext(), fullPath), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callerObject.startActivityForResult(i, 0);
                    }
                });
            } else {
                i.setDataAndType(Uri.fromFile(new File(fullPath)), "application/vnd.android.package-archive");
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callerObject.startActivityForResult(i, 0);
                    }
                });
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Lists the apps the user installed, as a JSON object mapping each package name to the result
     * of wn2AppsInfo(String) for that package.
     */
    @JavascriptInterface
    public String wn2AppsInfo() {
        List<PackageInfo> packages = callerObject.getPackageManager().getInstalledPackages(0);
        JSONObject j = new JSONObject();
        for (PackageInfo packageInfo : packages) {
            // Packages that are system apps or updated system apps are skipped, as are entries
            // without applicationInfo.
            if ((packageInfo.applicationInfo != null) && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                try {
                    // The value is the JSON text returned by the one-package method, so the page
                    // gets a string for each package and must parse it again.
                    j.put(packageInfo.packageName, wn2AppsInfo(packageInfo.packageName));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // With no user-installed packages visible, the result is "{}".
        return j.toString();
    }
    
}
