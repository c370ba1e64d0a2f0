package m.client.library.addon.media;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.ParameterMap;
import client.android.library.core.control.NativeInterface;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.FileProviderUtils;
import m.client.android.library.core.utils.FileUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.addon.media.crop.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on callerObject (the hosting activity) and webView, both handed to the superclass by the
 * constructor. Methods use callerObject's shared parameter map to pass values to the pages they
 * open, and use webView to deliver results.
 */
public class WNInterfaceMedia extends NativeInterface {
    /**
     * Accepted alongside "VOICE" wherever a media type is matched, so "AUDIO" and "VOICE" select
     * the same audio directories, MediaStore table and pages.
     */
    static String audioType = "AUDIO";
    /**
     * Static, so the constructor prints the three banner lines only for the first instance created
     * in the process, however many instances follow.
     */
    private static boolean versionLogged = false;
    /**
     * One of the three banner lines the constructor logs on first construction.
     */
    String version = "version  \t\t[ 2.1.5.18 ]";
    String releaseDate = "release_date \t[ 2019.08.01 ]";
    String addonName = "name\t\t\t[ addon Media]";

    // Required app permissions
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Compares canonical forms, so ".." segments and symbolic links are resolved before the test;
     * "/base/x/../../etc" canonicalizes outside "/base" and returns false. Appending the separator
     * keeps a sibling such as "/base2" from matching "/base", while the base itself still counts
     * as inside. An I/O error while canonicalizing returns false, and both removal methods then
     * skip that entry.
     */
    private static boolean isInsideFolder(File file, String basePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Works depth first: each subdirectory is emptied by the recursive call before its own delete,
     * because File.delete does not remove a directory that still has entries, and the folder
     * itself goes last. Return values of delete are ignored, so a file that can't be removed
     * leaves its parent folders in place with no error reported.
     */
    private void deleteRecursively(File folder) {
        for (File child : folder.listFiles()) {
            if (child.isDirectory()) {
                deleteRecursively(child);
            }
            child.delete();
        }
        folder.delete();
    }

    /**
     * Both arguments go to the superclass, which makes them available here as callerObject and
     * webView.
     */
    public WNInterfaceMedia(AbstractActivity callerActivity, WebView webView) {
        super(callerActivity, webView);
        if (!versionLogged) {
            DebugLog.info(version);
            DebugLog.info(releaseDate);
            DebugLog.info(addonName);
            versionLogged = true;
        }
    }

    /**
     * Checks whether the path starts with a supported URL scheme.
     *
     * @param path String
     */
    public static boolean isUrlScheme(String path) {
        return path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")
            || path.startsWith("content://");
    }

    /**
     * Maps the EXIF orientation tag to an angle in degrees: only the three rotate values give 90,
     * 180 or 270, and a missing tag (read as -1), normal orientation, the mirrored variants or an
     * unreadable file all give 0. Synchronized on this instance, like rotateBitmap.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private synchronized int getExifRotation(String imagePath) {
        ExifInterface exif = null;
        try {
            // ExifInterface throws IOException when the file can't be opened or parsed; exif then
            // stays null and the method falls through to return 0.
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            Logger.error("exWNResizeImage", "cannot read exif");
        }

        if (exif != null) {
            // We only recognize a subset of orientation tag values
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Returns source unchanged for angle 0 or a null bitmap. Otherwise it builds a rotation matrix
     * about the bitmap's center and lets createBitmap produce the rotated copy; for 90 or 270
     * degrees width and height swap, so 800x600 becomes 600x800.
     */
    private synchronized Bitmap rotateBitmap(Bitmap source, int angle) {
        if (angle == 0 || source == null) {
            return source;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, source.getWidth() / 2.0f, source.getHeight() / 2.0f);

        try {
            Bitmap output = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix,
                true);
            // createBitmap can hand back the same object when nothing changes, so the source is
            // recycled only when a distinct bitmap came back. After this the caller's old
            // reference points at a recycled bitmap and only the returned one may be used.
            if (source != output) {
                source.recycle();
                source = output;
            }
        } catch (OutOfMemoryError e) {
            Logger.error("exWNResizeImage", "OutOfMemoryError");
        }

        return source;
    }

    /**
     * Reads only the image header (inJustDecodeBounds), so no pixel memory is allocated, and
     * returns a JSON string with width and height as text. BitmapFactory sets outWidth and
     * outHeight to -1 when the header can't be decoded, so a non-image gives "-1" values; the "0"
     * pair is written only when an exception escapes.
     */
    private String getImageSize(String imagePath) throws JSONException {
        JSONObject mObj = new JSONObject();
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(imagePath, option);

            mObj.put("width", String.valueOf(option.outWidth));
            mObj.put("height", String.valueOf(option.outHeight));
        } catch (Exception e) {
            mObj.put("width", "0");
            mObj.put("height", "0");
        }

        return mObj.toString();
    }

    /**
     * Returns defValue when obj is null, the key is absent, or getString throws. org.json's
     * getString turns numbers and booleans into text, so {"width":320} gives "320" here.
     */
    private String getJsonString(JSONObject obj, String key, String defValue) {
        if (obj != null && obj.has(key)) {
            try {
                return obj.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return defValue;
            }
        }

        return defValue;
    }

    private String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = callerObject.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.toLowerCase());
        }

        return mimeType;
    }

    /**
     * Asks MediaMetadataRetriever for duration in milliseconds, frame height, width and rotation
     * in degrees, all as text. A key the file lacks comes back null, and JSONObject.put with a
     * null value removes the key, so callers see their own defaults. setDataSource runs before the
     * try block, so an unreadable path throws straight to the caller.
     */
    private String getVideoMetadata(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        JSONObject mObj = new JSONObject();

        try {
            mObj.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mObj.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mObj.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mObj.put("rotation", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Release runs in finally so the retriever's native resources are freed even when
            // building the JSON fails.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mObj.toString();
    }

    /**
     * Deletes each path in jObj's removeFiles array from disk and removes the matching MediaStore
     * rows, then reports through the optional callback. A non-empty intParam other than "NO"
     * selects the private directory set, otherwise the public set, and an unrecognized mediaType
     * is handled as PHOTO.
     */
    private String removeMediaFiles(JSONObject jObj, String mediaType, String callBack, String intParam) {
        // The returned JSON keeps PROCESSING even after every file is handled; only a
        // JSONException changes it to FAIL. A SUCCESS outcome reaches the page solely through the
        // callback.
        String status = "PROCESSING";
        JSONObject json = new JSONObject();

        try {
            json.put("status", status);

            StringBuffer searchPath = new StringBuffer();
            Uri mediaUri = null;
            String mediaData = null;
            StringBuffer selection = new StringBuffer();

            if ("PHOTO".equals(mediaType.trim())) {
                if (intParam != null && !intParam.equals("") && !intParam.equals("NO")) {
                    mediaData = AppConfig.getInstance().intPhotoDir;
                } else {
                    mediaData = AppConfig.getInstance().extPhotoDir;
                }
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection.append(MediaStore.Images.Media.DATA);
            } else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {
                if (intParam != null && !intParam.equals("") && !intParam.equals("NO")) {
                    mediaData = AppConfig.getInstance().intVideoDir;
                } else {
                    mediaData = AppConfig.getInstance().extVideoDir;
                }
                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                selection.append(MediaStore.Video.Media.DATA);
            } else if ("VOICE".equals(mediaType.trim()) || audioType.equals(mediaType.trim())) {
                if (intParam != null && !intParam.equals("") && !intParam.equals("NO")) {
                    mediaData = AppConfig.getInstance().intVoiceDir;
                } else {
                    mediaData = AppConfig.getInstance().extVoiceDir;
                }
                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection.append(MediaStore.Audio.Media.DATA);
            } else {
                if (intParam != null && !intParam.equals("") && !intParam.equals("NO")) {
                    mediaData = AppConfig.getInstance().intPhotoDir;
                } else {
                    mediaData = AppConfig.getInstance().extPhotoDir;
                }
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection.append(MediaStore.Images.Media.DATA);
            }

            // Drops the last character of the configured directory, so a directory given as
            // "/data/photo/" becomes "/data/photo" and a relative entry "/trip/a.jpg" then joins
            // into "/data/photo/trip/a.jpg".
            searchPath.append(mediaData.substring(0, mediaData.length() - 1));
            // The selection is a LIKE pattern on the DATA column: for a single file the argument
            // is its exact path, for a folder a trailing % also matches every row beneath it.
            selection.append(" like ? ");

            // getJSONArray throws when removeFiles is absent or not an array, which lands in the
            // FAIL branch before anything is deleted. There is no rollback, so a failure part way
            // through leaves earlier deletions in place.
            JSONArray removeFiles = jObj.getJSONArray("removeFiles");
            for (int i = 0; i < removeFiles.length(); i++) {
                String relatedPathName = removeFiles.getString(i);
                // Each entry is first made absolute by PathUtils. Results already under the app's
                // external or internal files directory are used as they are and checked against
                // that directory; anything else is appended to searchPath and checked against
                // searchPath.
                String createPath = PathUtils.toAbsolutePath(callerObject, relatedPathName);
                File dFile;
                String baseDir;
                // Absolute paths inside the app storage are used as they are
                if (createPath.startsWith(AppConfig.getInstance().getExternalFilesDirPath())) {
                    baseDir = AppConfig.getInstance().getExternalFilesDirPath();
                    dFile = new File(createPath);
                } else if (createPath.startsWith(AppConfig.getInstance().getInternalFilesDirPath())) {
                    baseDir = AppConfig.getInstance().getInternalFilesDirPath();
                    dFile = new File(createPath);
                } else {
                    baseDir = searchPath.toString();
                    dFile = new File(searchPath + createPath);
                }

                // Entries that canonicalize outside their base directory, for example through
                // "../", are skipped without any error, so the reported status can still be
                // SUCCESS.
                if (!isInsideFolder(dFile, baseDir)) {
                    continue;
                }

                // Paths that don't exist are ignored as well. A directory is emptied and removed,
                // then every media row whose DATA starts with its path is deleted; a plain file
                // deletes only its own row. The database delete runs whether or not the file
                // delete succeeded.
                if (dFile.exists()) {
                    if (dFile.isDirectory()) {
                        deleteRecursively(dFile);
                        callerObject.getContentResolver().delete(mediaUri, selection.toString(),
                            new String[] {
                                dFile.getAbsolutePath() + "%"});
                    } else {
                        dFile.delete();
                        callerObject.getContentResolver().delete(mediaUri, selection.toString(),
                            new String[] {
                                dFile.getAbsolutePath()});
                    }
                }
            }
            // Reached only when every entry was processed without a JSON error.
            status = "SUCCESS";
        } catch (JSONException e1) {
            Logger.printException(e1);

            try {
                status = "FAIL";
                json.put("status", status);
                json.put("error", "Error Message: " + e1.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The callback receives only the status, plus a fixed error text on FAIL, wrapped in
        // single quotes as a string literal: cb('{"status":"SUCCESS"}'). With no callback name the
        // page gets no notification.
        if (!TextUtils.isEmpty(callBack)) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("status", status);
                if (status.equals("FAIL")) {
                    obj.put("error", "Remove failed.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final StringBuffer b = new StringBuffer("javascript:").append(callBack).append("('")
                .append(obj.toString()).append("')");

            // WebView.loadUrl has to run on the UI thread, so the script call is posted there
            // instead of being made from the calling thread.
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(b.toString());
                }
            });
        }

        return json.toString();
    }

    /**
     * Keeps the text after the last '/': "/a/b/photo.jpg" gives "photo.jpg". A string without any
     * slash is returned as it is, and one ending in '/' gives an empty string.
     */
    public String getFileNameFromPath(String path) {
        String result = path;
        if (result.contains("/")) {
            result = result.substring(result.lastIndexOf("/") + 1);
        }
        return result;
    }

    /**
     * WebFrameWork Interface Method.
     * <p>
     * Get Data from Photo || Movie || Voice
     *
     * @param path           String
     * @param choiceDivision String (single_choice || multi_choice)
     * @param mediaDivision  String (photo || movie || voice || all)
     * @param columns        String
     * @param zoomMode       String
     * @param detailMode     String
     * @param callback       String
     */
    public void wn2GetCommonMediaFiles(String path, String choiceDivision, String mediaDivision, String columns,
        String zoomMode, String detailMode, String callback) {
        // Supplies "0" for maxCount and an empty string for the raw request JSON before delegating
        // to the nine-argument picker.
        wn2GetCommonMediaFiles(path, choiceDivision, mediaDivision, columns, zoomMode, detailMode,
            "0", callback, "");
    }

    /**
     * Supplies "0" as maxCount to the four-argument legacy picker, whose maxCount only matters for
     * the multi-image case.
     */
    public void wn2GetCommonMediaFiles_old(String choiceDivision, String mediaDivision, String callback) {
        wn2GetCommonMediaFiles_old(choiceDivision, mediaDivision, "0", callback);
    }

    /**
     * Supplies privacy "NO", so the public directories are searched.
     */
    public void wn2GetMediaFilesInfo(String info, String path, String callback) {
        wn2GetMediaFilesInfo(info, path, callback, "NO");
    }

    /**
     * Lists the subfolders of a folder inside the media directory chosen by mediaType and privacy,
     * reporting each with its name and the count of non-folder entries directly inside it, as
     * {"mediaFolderInfo":[{"name":..,"subFileCnt":..}]}. Unknown media types fall back to the
     * photo directories. If the resolved path isn't an existing directory the callback is never
     * called.
     */
    public void wn2GetMediaFolderInfo(String folderPath, String mediaType, String callback, String privacy) {
        // First, check the external and path of the media.
        File searchDir;
        if ("PHOTO".equals(mediaType.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                // substring(1) strips the first character of folderPath, normally its leading '/',
                // so "/trip" appends "trip"; an empty folderPath makes substring throw
                // StringIndexOutOfBoundsException.
                searchDir = new File(AppConfig.getInstance().intPhotoDir + folderPath.substring(1));
            } else {
                searchDir = new File(AppConfig.getInstance().extPhotoDir + folderPath.substring(1));
            }
        } else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchDir = new File(AppConfig.getInstance().intVideoDir + folderPath.substring(1));
            } else {
                searchDir = new File(AppConfig.getInstance().extVideoDir + folderPath.substring(1));
            }
        } else if ("VOICE".equals(mediaType.trim()) || audioType.equals(mediaType.trim())) {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchDir = new File(AppConfig.getInstance().intVoiceDir + folderPath.substring(1));
            } else {
                searchDir = new File(AppConfig.getInstance().extVoiceDir + folderPath.substring(1));
            }
        } else {
            if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchDir = new File(AppConfig.getInstance().intPhotoDir + folderPath.substring(1));
            } else {
                searchDir = new File(AppConfig.getInstance().extPhotoDir + folderPath.substring(1));
            }
        }

        FileFilter folderFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                return false;
            }
        };
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return false;
                }
                return true;
            }
        };
        // The folder listing and callback happen only for an existing directory; otherwise the
        // method returns silently.
        if (searchDir.isDirectory()) {
            File[] list = searchDir.listFiles(folderFilter);

            JSONObject jObj = new JSONObject();
            JSONArray jArr = new JSONArray();

            try {
                int i = 0;

                while (i < list.length) {
                    JSONObject jObjFile = new JSONObject();
                    // listFiles returns null for a subfolder that can't be read, and that case
                    // counts as zero files.
                    File[] subList = list[i].listFiles(fileFilter);
                    int subListSize = 0;
                    if (subList != null) {
                        subListSize = subList.length;
                    }
                    jObjFile.put("name", list[i].getName());
                    jObjFile.put("subFileCnt", subListSize);
                    jArr.put(jObjFile);

                    i++;
                }
                // A JSON error while building entries is logged, and the callback still runs with
                // whatever was built, possibly an empty object.
                jObj.put("mediaFolderInfo", jArr);

            } catch (JSONException e) {
                Logger.printException(e);
            }
            // The object text is passed unquoted as a JavaScript literal, for example
            // cb({"mediaFolderInfo":[{"name":"trip","subFileCnt":3}]}).
            final StringBuffer b = new StringBuffer("javascript:").append(callback).append("(").append(jObj.toString())
                .append(")");

            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "callFunction:: " + b.toString();
                    webView.loadUrl(b.toString());
                }
            });
        }

    }

    /**
     * Copies the file at path into the album location supplied by ResourceUtils, has the copy
     * indexed for the media library, and reports its relative, alias and absolute paths through
     * callback. The returned string stays PROCESSING on success and becomes FAIL with the
     * exception message when anything throws.
     */
    public String wn2MediaAlbum(String jsonstr) {
        String status = "PROCESSING";
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("status", status);

            String fileStr = "";
            String location_str = "";
            String callback = "";
            if (!TextUtils.isEmpty(jsonstr)) {
                JSONObject json = new JSONObject(jsonstr);
                // getString throws when path or callback is missing, sending control to the FAIL
                // branch; isMAM is optional.
                fileStr = json.getString("path");
                callback = json.getString("callback");
                if (json.has("isMAM")){
                    location_str = json.getString("isMAM");
                }
            }
            File mediaFile = null;
            fileStr = PathUtils.toAbsolutePath(callerObject, fileStr);
            String fileNameWithExtension = getFileNameFromPath(fileStr);
            Logger.debug("fileNameWithExtension", "fileNameWithExtension: " + fileNameWithExtension);
            // Splits at the first '.', so "a.b.jpg" gives base "a" and extension ".b.jpg". A name
            // without a dot makes index -1, substring throws, and the method reports FAIL.
            int index = fileNameWithExtension.indexOf(".");
            String saveFileStr = ResourceUtils.getAlbumFilePath(
                fileNameWithExtension.substring(0, index), fileNameWithExtension.substring(index, fileNameWithExtension.length()), "Y");
            try {
                // The third argument "YES" goes to FileUtils.copyFile as given. If the copy throws
                // IOException only the stack trace is printed and mediaFile stays null, so its
                // next use throws and the outer catch reports FAIL.
                FileUtils.copyFile(fileStr, saveFileStr, "YES");
                mediaFile = new File(saveFileStr);
            } catch (IOException e){
                e.printStackTrace();
            }

            // A non-empty isMAM other than "N" sends a scan broadcast; any other value lets
            // MediaScanHelper scan the copied path.
            if (!TextUtils.isEmpty(location_str) && !location_str.equals("N")){
                File srcFile = new File(mediaFile.getPath());
                Uri uri = FileProviderUtils.getUriForFile(callerObject.getApplicationContext()
                    , srcFile.getAbsolutePath());
                // From KitKat on, the broadcast asks for a single-file scan and carries a
                // FileProvider content URI for the copy; earlier releases broadcast
                // ACTION_MEDIA_MOUNTED for the whole external storage root instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // for android 4.4 and above
                    Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    i.setData(uri);
                    callerObject.sendBroadcast(i);
                } else { // for below android 4.4
                    callerObject.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://"
                            + Environment.getExternalStorageDirectory())));
                }
            } else {
                MediaScanHelper.create(callerObject).scanPath(mediaFile.getPath());
            }
            JSONObject result = new JSONObject();
            status = "SUCCESS";
            result.put("status", status);
            result.put("path", PathUtils.getRelativePath(saveFileStr));
            result.put("alias", PathUtils.getAliasPath(saveFileStr));
            result.put("source", saveFileStr);
            // The result object is passed unquoted:
            // cb({"status":"SUCCESS","path":...,"alias":...,"source":...}).
            final StringBuffer b = new StringBuffer("javascript:").append(callback).append("(")
                .append(result.toString()).append(")");

            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "wn2MediaAlbum callback:: " + b.toString();
                    webView.loadUrl(b.toString());
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                status = "FAIL";
                jObj.put("status", status);
                jObj.put("error", "Error message: " + e1.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jObj.toString();
    }

    /**
     * webframework method. wn2MediaCamera
     *
     * @param jsonstr String
     * @method wn2MediaCamera
     */
    public String wn2MediaCamera(String jsonstr) {
        // Parses a capture request and starts photo or video capture. The returned JSON is
        // PROCESSING when capture was started, and FAIL for a refused target or any parse error.
        // When JSON is given, path, filename, mediaType, direction, overwrite, allowEdit,
        // saveAlbum and callback are all required, since getString throws on a missing key.
        String status = "PROCESSING";
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("status", status);

            String location_str = "";
            String callback = "";
            // media type
            String fileStr = "";
            // target path
            String dataStr = "";
            // file name
            String nameStr = "";
            // camera direction
            String cropStr = "";

            String saveAlbum = "Y";
            String allowEdit = "Y";
            String IS_CROP = "Y";

            // Without JSON the request becomes a back-direction photo with overwrite, allowEdit
            // and saveAlbum set to "Y", and an empty path, file name and callback.
            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject json;
                json = new JSONObject(jsonstr);

                dataStr = json.getString("path");
                nameStr = json.getString("filename");
                fileStr = json.getString("mediaType");
                cropStr = json.getString("direction");
                // The overwrite value is held in IS_CROP and the direction in cropStr; both are
                // passed on by position to wn2MediaPhoto or wn2MediaMovie.
                IS_CROP = json.getString("overwrite");
                allowEdit = json.getString("allowEdit");
                saveAlbum = json.getString("saveAlbum");

                callback = json.getString("callback");
            } else {
                fileStr = "PHOTO";
                cropStr = "BACK";
                IS_CROP = "Y";
                allowEdit = "Y";
                saveAlbum = "Y";
            }
            location_str = PathUtils.toAbsolutePath(callerObject, dataStr);

            // Refuses targets inside the app assets or any path containing "/res", returning FAIL
            // at once without opening a page. The assets test uses the absolute path, while the
            // "/res" test uses the raw input.
            if (PathUtils.isAssetsPath(location_str) || dataStr.contains("/res") ) {
                status = "FAIL";
                jObj.put("status", status);
                jObj.put("error", "Can't create file or directory in the area!!");
                return jObj.toString();
            } else {
                // Only the exact string "PHOTO" goes to photo capture; every other mediaType,
                // including lower-case "photo", starts video capture.
                if (fileStr.equals("PHOTO")) {
                    wn2MediaPhoto(dataStr, callback, nameStr, cropStr, IS_CROP, allowEdit, saveAlbum);
                } else {
                    wn2MediaMovie(dataStr, callback, nameStr, cropStr, IS_CROP, allowEdit, saveAlbum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                status = "FAIL";
                jObj.put("status", status);
                String msgStr = "failed.";
                jObj.put("error", msgStr);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jObj.toString();
    }

    /**
     * webframework method. wn2MediaCrop
     * Opens the crop screen with the given request.
     * @method wn2MediaCrop
     */
    public String wn2MediaCrop(String jsonstr) {
        // Starts CropImageActivity for a result with request code 61468, forwarding the raw
        // request string under the extra "req-json-object". The string is not parsed here, so
        // malformed JSON is not detected at this point. Returns PROCESSING, or FAIL with a fixed
        // message only if creating or starting the activity throws.
        String status = "PROCESSING";
        JSONObject jObj = new JSONObject();
        try {

            jObj.put("status", status);

            Intent intent = new Intent(callerObject, CropImageActivity.class);
            intent.putExtra("req-json-object",jsonstr);
            callerObject.startActivityForResult(intent, 61468);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                status = "FAIL";
                jObj.put("status", status);
                jObj.put("error", "포멧 오류");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jObj.toString();
    }

    /**
     * webframework method.
     *
     * @param jsonstr String
     * @method wn2MediaGet
     */
    public String wn2MediaGet(String jsonstr) {

        // Returns file details synchronously: names, paths, size and timestamps from PathUtils,
        // pixel size and orientation, and for videos duration and rotation, plus type PHOTO or
        // VIDEO and format from the MIME subtype. Status starts as SUCCESS and is replaced by FAIL
        // with the exception text if any step throws.
        JSONObject resultInfoObj = new JSONObject();

        try {
            JSONObject obj = null;
            String dataStr = "";
            if(!TextUtils.isEmpty(jsonstr)) {
                obj = new JSONObject(jsonstr);
                // A missing path key throws and yields FAIL; with no JSON at all the empty path is
                // handed to PathUtils as it is.
                dataStr = obj.getString("path");
            }
            String localPath = PathUtils.toAbsolutePath(callerObject, dataStr);
            String formatStr = "";
            String mediaStr = "";

            // Status and error are set before the lookups so a completed run needs no further
            // status write; the catch block overwrites both on failure.
            resultInfoObj.put("error", "");
            resultInfoObj.put("status", "SUCCESS");

            JSONObject fileMetaInfoObj;
            // assets path check
            if(PathUtils.isAssetsPath(localPath)) {
                fileMetaInfoObj = new JSONObject(PathUtils.getAssetFileInfo(callerObject.getApplicationContext(), localPath));
            } else {
                fileMetaInfoObj = new JSONObject(PathUtils.getFileInfo(localPath));
            }

            resultInfoObj.put("created", getJsonString(fileMetaInfoObj, "created", ""));
            resultInfoObj.put("updated", getJsonString(fileMetaInfoObj, "updated", ""));

            resultInfoObj.put("path", getJsonString(fileMetaInfoObj, "path", ""));
            resultInfoObj.put("alias", getJsonString(fileMetaInfoObj, "alias", ""));
            resultInfoObj.put("source", getJsonString(fileMetaInfoObj, "source", ""));
            resultInfoObj.put("name", getJsonString(fileMetaInfoObj, "name", ""));
            resultInfoObj.put("size", getJsonString(fileMetaInfoObj, "size", ""));
            resultInfoObj.put("fullpath", getJsonString(fileMetaInfoObj, "source", ""));

            // EXIF orientation is read for every path, so non-images and unreadable files give 0.
            // For videos this value and the pixel size are replaced further down by the
            // retriever's values.
            resultInfoObj.put("orientation", getExifRotation(localPath));

            resultInfoObj.put("duration", "0");

            // getImageSize runs for any file; for a non-image the header decode fails and width
            // and height come back as "-1".
            String photoInfoStr = getImageSize(localPath);

            JSONObject photoInfoObj = new JSONObject(photoInfoStr);
            resultInfoObj.put("pixelWidth", getJsonString(photoInfoObj, "width", "0"));
            resultInfoObj.put("pixelHeight", getJsonString(photoInfoObj, "height", "0"));

            final File file = new File(localPath);
            // The MIME type here always comes from the file extension, because Uri.fromFile
            // produces a file: URI and never reaches the content branch of getMimeType.
            final String mimetype = getMimeType(Uri.fromFile(file));

            if (mimetype != null) {
                try {
                    // The format is the text after the last '/': "image/jpeg" gives "jpeg" and
                    // "video/mp4" gives "mp4".
                    String[] cache = mimetype.split("/");
                    formatStr = cache[cache.length - 1];
                } catch(Exception e) {
                    DebugLog.debug("unknown mimetype");
                }

                // Audio and every other type leave type as an empty string while format still
                // carries the subtype.
                if(mimetype.contains("image/")) {
                    mediaStr = "PHOTO";
                } else if (mimetype.contains("video/")) {
                    mediaStr = "VIDEO";

                    // Metadata failures are swallowed, leaving the values already stored; keys the
                    // retriever didn't return fall back to "0".
                    try {
                        JSONObject videoMetadata = new JSONObject(getVideoMetadata(localPath));

                        resultInfoObj.put("duration", getJsonString(videoMetadata, "duration", "0"));
                        resultInfoObj.put("pixelHeight", getJsonString(videoMetadata, "height", "0"));
                        resultInfoObj.put("pixelWidth", getJsonString(videoMetadata, "width", "0"));
                        resultInfoObj.put("orientation", getJsonString(videoMetadata, "rotation", "0"));
                    } catch (Exception e) {
                    }
                }
            }

            resultInfoObj.put("type", mediaStr);
            resultInfoObj.put("format", formatStr);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String errorStr = "";
                resultInfoObj.put("status", "FAIL");
                errorStr = e.toString();
                resultInfoObj.put("error", errorStr);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultInfoObj.toString();
    }

    /**
     * webframework method. wn2MediaGetFoldersInfo
     *
     * @param jsonstr String
     */
    public void wn2MediaGetFoldersInfo(String jsonstr) {
        // Unpacks media, path, callback and privacy, all required when JSON is given, and
        // delegates to wn2GetMediaFolderInfo. Exceptions are only printed, so on any failure the
        // page gets no callback. With empty input privacy stays "YES", which selects the private
        // directories.
        try {
            String mediaStr = "";
            String locationStr = "";
            String callback = "";
            String authority = "YES";

            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject obj = new JSONObject(jsonstr);
                mediaStr = obj.getString("media");
                locationStr = obj.getString("path");
                callback = obj.getString("callback");
                authority = obj.getString("privacy");
            }
            wn2GetMediaFolderInfo(locationStr, mediaStr, callback, authority);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String wn2MediaInfo(String jsonstr) {
        // Reads path, mediaType and callback, which are required, and an optional privacy, then
        // runs the folder listing whose result reaches callback. The returned JSON is PROCESSING
        // once the listing has run, or FAIL with the exception message.
        JSONObject jObj = new JSONObject();
        // Defaults to "YES", so unlike the three-argument wn2GetMediaFilesInfo overload, which
        // passes "NO", a request without privacy searches the private directories.
        String authorityStr = "YES";
        String status = "PROCESSING";

        try {
            jObj.put("status", status);
            String jsStr = "";
            String searchStr = "";
            String filesStr = "";

            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject obj = new JSONObject(jsonstr);
                searchStr = obj.getString("path");
                filesStr = obj.getString("mediaType");
                jsStr = obj.getString("callback");
                if (obj.has("privacy")) {
                    authorityStr = obj.getString("privacy");
                }
            }
            // The listing runs on the calling thread, so the MediaStore query and disk scan finish
            // before this method returns; only the callback is posted.
            wn2GetMediaFilesInfo(searchStr, filesStr, jsStr, authorityStr);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                status = "FAIL";
                jObj.put("status", status);
                String errorStr = "";
                errorStr = "Error message: " + e.getMessage();
                jObj.put("error", errorStr);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return jObj.toString();
    }

    /**
     * Supplies "N" as isMam to the eight-argument overload.
     */
    public void wn2MediaMovie(String path, String callback, String fileName, String direction, String overwrite, String allowEdit, String saveAlbum) {
        wn2MediaMovie(path, callback, fileName, direction, overwrite, allowEdit, saveAlbum, "N");
    }

    /**
     * webframework method. wn2MediaOptimize
     * Resizes the source image and saves it to the destination.
     *
     * @param jsonstr String
     * @method wn2MediaOptimize
     */
    public String wn2MediaOptimize(String jsonstr) {

        // Decodes the source image, scales it to the requested dimension, turns it upright by its
        // EXIF tag and writes it as PNG or JPEG to destination, reporting both in the returned
        // JSON and, on success, through callback. Width or height may be "auto" to keep the aspect
        // ratio, and quality from 0.0 to 1.0 applies to JPEG only. Errors in the parsing block are
        // only printed, and processing continues with whatever values were set.
        String locationStr = "";
        String fileStr = "";
        // When jsonstr is empty these defaults stand: both sides "0" rather than "auto", PNG, no
        // overwrite, quality 1.0, and empty source and destination.
        String heightStr = "0";
        String widthStr = "0";
        String formatStr = "png";
        String overwrite = "false";
        String qualityStr = "1.0";
        String destinationStr = "";

        JSONObject jObj = new JSONObject();

        String callback = "";
        try {
            jObj.put("status", "PROCESSING");
            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject obj = new JSONObject(jsonstr);

                String sourceStr = getJsonString(obj, "source", "");
                callback = getJsonString(obj, "callback", "");

                destinationStr = getJsonString(obj, "destination", "");

                // Lowercased so that "TRUE" or "True" later parses as true with
                // Boolean.parseBoolean.
                overwrite = getJsonString(obj, "overwrite", "false").toLowerCase();

                String dimensionStr = getJsonString(obj, "dimension", "");
                // A missing or malformed dimension throws here, after destination and overwrite
                // were read but before quality, format and source; fileStr then stays empty and
                // the later steps fail.
                JSONObject size = new JSONObject(dimensionStr);
                widthStr = getJsonString(size, "width", "auto").toLowerCase();
                heightStr = getJsonString(size, "height", "auto").toLowerCase();

                qualityStr = getJsonString(obj, "quality", "1.0");
                formatStr = getJsonString(obj, "format", "png").toLowerCase();
                locationStr = sourceStr;
            }
            DebugLog.debug("quality : " + qualityStr);
            try {
                // Keeps only the integer part of a decimal size, so "320.75" becomes "320"; "auto"
                // has no dot and passes through unchanged.
                if(!TextUtils.isEmpty(widthStr) && widthStr.contains(".")) {
                    DebugLog.debug(widthStr);
                    int getIndex = widthStr.indexOf(".");
                    widthStr = widthStr.substring(0, getIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(!TextUtils.isEmpty(heightStr) && heightStr.contains(".")) {
                    DebugLog.debug(heightStr);
                    int getIndex = heightStr.indexOf(".");
                    heightStr = heightStr.substring(0, getIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The source is resolved against the activity, while the destination below is resolved
            // against the application context.
            fileStr = PathUtils.toAbsolutePath(callerObject, locationStr);
            DebugLog.trace(fileStr);
        }  catch (Exception e) {
            e.printStackTrace();
        }

        String path = PathUtils.toAbsolutePath(callerObject.getApplicationContext(), destinationStr);

        File resizedFile = new File(path);
        if (resizedFile.exists())
        {
            // A value that parses as true deletes the existing file so the new image replaces it.
            if (Boolean.parseBoolean(overwrite)) {
                FileUtils.deleteFile(path);

            } else {
                // Keep the existing file and save to a new temporary name instead
                int getIndex = path.lastIndexOf(".");
                String extendStr = path.substring(getIndex);
                try {
                    // createTempFile makes a file named TEMP followed by digits and the same
                    // extension in the cache directory; replacing "/cache" with "/files" in its
                    // canonical path moves the target into the files area, and PathUtils creates
                    // that file. An IOException here leaves path pointing at the existing
                    // destination.
                    path = File.createTempFile("TEMP", extendStr).getCanonicalPath().replace("/cache", "/files");
                    PathUtils.createFile(path);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
        // Create the target folder if it does not exist
        int index = path.lastIndexOf("/");
        // Everything before the last '/' is the folder, so "/x/out/a.png" gives "/x/out"; mkdirs
        // also creates missing parent folders.
        String targetFolder = path.substring(0, index);
        File targetFolderFile = new File(targetFolder);

        if (!targetFolderFile.exists()) {
            targetFolderFile.mkdirs();
        }

        try {
            // Only the header is read for the source's original size; the decode further down
            // opens the full file.
            JSONObject destinationObject = new JSONObject(getImageSize(fileStr));

            String originWidth = getJsonString(destinationObject, "width", "0");
            String originHeight = getJsonString(destinationObject, "height", "0");

            int intOrginWidth = Integer.valueOf(originWidth);
            int intOrginHeight = Integer.valueOf(originHeight);

            // Auto sizing keeps the aspect ratio with integer division: for a 1600x1200 source,
            // height 300 with width "auto" gives 300*1600/1200 = 400, and width 500 with height
            // "auto" gives 500*1200/1600 = 375. Both "auto" keeps the original size. Any other
            // non-numeric text makes Integer.valueOf throw, which reports the generic save error.
            if (widthStr.equals("auto") && heightStr.equals("auto")) {
                widthStr = originWidth;
                heightStr = originHeight;
            } else if (widthStr.equals("auto")) {
                int width = (Integer.valueOf(heightStr) * intOrginWidth) / intOrginHeight;
                widthStr = String.valueOf(width);
            } else if (heightStr.equals("auto")) {
                int heigth = (Integer.valueOf(widthStr) * intOrginHeight) / intOrginWidth;
                heightStr = String.valueOf(heigth);
            }

            int nWidth = Integer.valueOf(widthStr);
            int nHeight = Integer.valueOf(heightStr);

            // convert the quality 0..1.0 to 0..100
            double dQuality = Double.valueOf(qualityStr);
            // The cast truncates rather than rounds: 0.8 gives 80, but 0.29 gives 28 because
            // 0.29*100.0 is slightly below 29 in double arithmetic.
            int nQuality = (int) (dQuality*100.0);
            DebugLog.debug("dQuality" +dQuality);
            DebugLog.debug("nQuality" + dQuality);

            InputStream imgStream;

            // factor is the larger of the two scale ratios and is truncated into inSampleSize.
            // Shrinking 1600x1200 to 400x300 gives ratios of 0.25, so the sample size becomes 0,
            // which BitmapFactory treats like 1 and decodes at full size before createScaledBitmap
            // resizes.
            double factorW = (double) nWidth / (double) intOrginWidth;
            double factorH = (double) nHeight / (double) intOrginHeight;
            double factor = (factorW > factorH) ? factorW : factorH;

            // A missing source makes FileInputStream throw FileNotFoundException, an IOException,
            // so the outer IOException handler chooses its own error message.
            imgStream = new FileInputStream(fileStr);

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = (int) factor;

            Bitmap tempBitMap = BitmapFactory.decodeStream(imgStream, null, option);
            // createScaledBitmap stretches to exactly nWidth x nHeight with filtering, so giving
            // both sides can change the aspect ratio. The decoded bitmap is recycled unless it was
            // returned unchanged because the size already matched.
            Bitmap resized = Bitmap.createScaledBitmap(tempBitMap, nWidth, nHeight, true);
            if (tempBitMap != resized) {
                tempBitMap.recycle();
            }

            try {
                // Opening the output stream creates or truncates the destination file before any
                // format check runs.
                FileOutputStream fos = new FileOutputStream(path);

                // save after read exif info
                int degree = getExifRotation(fileStr);
                Logger.debug("exWNResizeImage", "GetExifOrientation:" + degree);

                if (degree != 0)
                {
                    resized = rotateBitmap(resized, degree);
                }

                // PNG is lossless and ignores quality, so 100 is passed. JPEG uses the converted
                // quality, replaced by 50 when outside 0 to 100, so quality 1.5 gives 150 and
                // becomes 50. Any other format closes the stream and throws, which the catch below
                // reports as a save error after the empty file was already created.
                if (formatStr.toLowerCase().equals("png"))
                {
                    resized.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else if (formatStr.toLowerCase().equals("jpg") || formatStr.toLowerCase().equals("jpeg")) {
                    // quality must be 0 ~ 100
                    if( nQuality < 0  || nQuality> 100) {
                        DebugLog.debug("quality must be 0..100, but this quality is : " + nQuality);
                        nQuality = 50;
                    }
                    resized.compress(Bitmap.CompressFormat.JPEG, nQuality, fos);
                } else {
                    fos.close();
                    throw new IOException("unsupported format: " + formatStr);
                }

                fos.flush();
                fos.close();

                Logger.debug("exWNResizeImage", " save image: " + path);

                // The scaled bitmap is recycled once written; System.gc is only a hint to the
                // runtime.
                resized.recycle();
                System.gc();

                imgStream.close();

                // On success the returned JSON carries SUCCESS and the same fields that go to the
                // callback, whose argument is the unquoted object: cb(
                // {"status":"SUCCESS","path":...}).
                jObj.put("status", "SUCCESS");
                jObj.put("path", PathUtils.getRelativePath(path));
                jObj.put("alias", PathUtils.getAliasPath(path));
                jObj.put("source", path);
                jObj.put("fullpath", path);

                final StringBuffer b = new StringBuffer("javascript:").append(callback).append("( ")
                    .append(jObj.toString()).append(")");

                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(b.toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    jObj.put("status", "FAIL");
                    jObj.put("error", "이미지를 저장중 오류가 발생하였습니다.");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        catch (IOException e)
        {
            try {
                jObj.put("status", "FAIL");
                jObj.put("error", "파일을 찾을 수 없습니다.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        catch (Exception e) {
            try {
                jObj.put("status", "FAIL");
                jObj.put("error", "이미지를 저장중 오류가 발생하였습니다.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return jObj.toString();
    }

    /**
     * Resolves where the photo will be saved, writes the capture settings into the activity's
     * shared parameters under path, the TakePhoto_* keys and TARGET_STORAGE, and then calls
     * openPage with id 61448. The parameters are written before openPage so they are already in
     * place when the page opens.
     */
    public void wn2MediaPhoto(String dataStr, String callback, String nameStr, String cropStr, String overwrite, String allowEdit, String saveAlbum) {
        // Every method here that opens page 61448 or 61449 first releases any camera left in the
        // shared AppConfig.camera field and clears it.
        if(AppConfig.camera != null) {
            AppConfig.camera.release();
            AppConfig.camera = null;
        }

        if(!TextUtils.isEmpty(dataStr) && !dataStr.startsWith("/media/photo")) {
            if ( PathUtils.isExternalStoragePath(dataStr) || PathUtils.isSdCardPath(dataStr)
                    || PathUtils.isExternalFilesPath(dataStr) || dataStr.contains("ext://")) {
                saveAlbum = "Y";
            }
        } else {
            dataStr = "/";
        }

        String locationStr;

        // Outside the album the file path comes from getMediaFilePathWithOverwrite with each "//"
        // collapsed to "/"; in the album getAlbumFilePath supplies it with a ".jpg" extension. The
        // overwrite flag reaches both.
        if(!saveAlbum.equals("Y")) {
            locationStr = ResourceUtils.getMediaFilePathWithOverwrite(dataStr, "PHOTO", nameStr, overwrite);
            locationStr = locationStr.replaceAll("//", "/");
            Logger.debug("NAVITE_INTERFACE", "image file name:: " + locationStr);
        }
        //Photos save in the album
        else {
            locationStr = ResourceUtils.getAlbumFilePath(nameStr, ".jpg", overwrite);
            Logger.debug("NAVITE_INTERFACE", "getMeidaPath name:: " + locationStr);
        }
        // The stored path is the adjusted dataStr, so "/" when the input was empty or under
        // /media/photo.
        callerObject.getParameters().setValue("path", dataStr);
        callerObject.getParameters().setValue("TakePhoto_Callback", callback);
        callerObject.getParameters().setValue("TakePhoto_URI", locationStr);
        callerObject.getParameters().setValue("TakePhoto_Direction", cropStr);
        callerObject.getParameters().setValue("TakePhoto_EDIT", allowEdit);
        // Album saves are flagged EXTERNAL and every other save INTERNAL, regardless of any
        // privacy setting.
        if(saveAlbum.equals("Y")) {
            callerObject.getParameters().setValue("TARGET_STORAGE", "EXTERNAL");
        } else {
            callerObject.getParameters().setValue("TARGET_STORAGE", "INTERNAL");
        }
        AppConfig.getInstance().getController().openPage(61448, ResourceUtils.getDefaultOption(null),
            callerObject, null, null);
    }

    /**
     * webframework method. wn2MediaPicker
     *
     * @param jsonstr String
     * @method wn2MediaPicker
     */
    public String wn2MediaPicker(String jsonstr) {

        // Chooses between the new and old picker from which keys the request carries: zoom, column
        // and detail must all be present for the new one, which also receives path, columns and
        // the whole request JSON. The returned JSON is PROCESSING unless parsing throws, then FAIL
        // with a fixed message; the picked items are not part of this return value.
        JSONObject jObj = new JSONObject();

        try {
            jObj.put("status", "PROCESSING");

            String callback = "";

            String dataStr = "";
            String modeStr = "";

            // "PHOTO", "MOVIE", "VOICE"
            String jsonMediaType = "";

            boolean newVersion = true;

            String maxCount = "0";

            String zoomMode = "N";
            String detailMode = "N";
            String columns = "3";

            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject obj = new JSONObject(jsonstr);

                // path, mode, mediaType and callback are required; maxCount is optional and
                // defaults to "0".
                dataStr = obj.getString("path");
                modeStr = obj.getString("mode");
                jsonMediaType = obj.getString("mediaType");

                callback = obj.getString("callback");

                maxCount = getJsonString(obj, "maxCount", "0");
                // The three reads run in order, so a request with zoom but without column or
                // detail still falls back to the old picker.
                try {
                    zoomMode = obj.getString("zoom");
                    columns = obj.getString("column");
                    detailMode = obj.getString("detail");
                } catch (Exception e) {
                    // Requests without these options come from the old interface.
                    Logger.debug("NAVITE_INTERFACE", "Old Version.");
                    newVersion = false;
                }
            }

            // The old picker gets only mode, mediaType, maxCount and callback; path, columns, zoom
            // and detail are dropped.
            if(!newVersion) {
                wn2GetCommonMediaFiles_old(modeStr, jsonMediaType, maxCount, callback);
            } else {
                wn2GetCommonMediaFiles(dataStr, modeStr, jsonMediaType, columns, zoomMode, detailMode, maxCount, callback, jsonstr);
            }

        } catch (Exception e) {
            try {
                jObj.put("status", "FAIL");
                jObj.put("error", "Media picker is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jObj.toString();
    }

    public String wn2MediaPlay(String jsonstr) {
        // Routes playback by the text of path, and the returned JSON is PROCESSING, or FAIL when
        // path or playType is missing from the request.
        JSONObject jObj = new JSONObject();
        String status = "PROCESSING";
        try {
            jObj.put("status", status);
            String pathStr = "";

            String formatStr = "";

            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject playObj = new JSONObject(jsonstr);
                pathStr = playObj.getString("path");
                formatStr = playObj.getString("playType");
            }

            // Any path containing "audio" anywhere, including in a folder name, goes to the audio
            // player; everything else goes to the video player. playType then picks native page or
            // in-app browser, and an unmatched value does nothing.
            if (pathStr.contains("audio")) {
                wn2PlayAudio(pathStr, formatStr);
            } else {
                wn2ShowVideo(pathStr, formatStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                status = "FAIL";
                jObj.put("status", status);
                String errorStr = "";
                errorStr = "Error Message: " + e.getMessage();
                jObj.put("error", errorStr);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jObj.toString();
    }

    /**
     * webframework method.
     *
     * @param jsonstr String
     * @method wn2MediaRecord
     */
    public String wn2MediaRecord(String jsonstr) {
        // Checks the recording target and starts voice recording; path, filename, overwrite and
        // callback are all required when JSON is given. The returned JSON stays PROCESSING once
        // recording was started.
        String status = "PROCESSING";
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("status", status);

            String location_str = "";
            String js_str = "";
            String dataStr = "";
            String nameStr = "";
            String fileStr = "";
            String imgStr = "";

            String isOverwrite = "Y";

            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject json = new JSONObject(jsonstr);

                dataStr = json.getString("path");
                nameStr = json.getString("filename");
                fileStr = json.getString("overwrite");
                js_str = json.getString("callback");

                isOverwrite = fileStr;
            }
            location_str = PathUtils.toAbsolutePath(callerObject, dataStr);
            // Targets in assets, the external files area or external storage, or containing
            // "/res", are refused with FAIL and no page opens.
            if (PathUtils.isAssetsPath(location_str) || PathUtils.isExternalFilesPath(dataStr)
                    || PathUtils.isExternalStoragePath(dataStr) || dataStr.contains("/res")) {
                status = "FAIL";
                jObj.put("status", status);
                imgStr = "Can't create file or directory in the area!!";
                jObj.put("error", imgStr);
            } else {
                wn2MediaVoice(dataStr, nameStr, js_str, isOverwrite);
            }
        } catch (Exception e) {
            try {
                status = "FAIL";
                jObj.put("status", status);
                String msg = "Recoding is failed.";
                jObj.put("error", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return jObj.toString();
    }

    /**
     * webframework method.
     *
     * @param jsonstr String
     * @method wn2MediaRemove
     */
    public String wn2MediaRemove(String jsonstr) {
        // Checks the request and returns removeMediaFiles' result directly. callback and privacy
        // are optional, and privacy defaults to "YES", selecting the private directories. With an
        // empty request nothing is deleted and the reply is only {"status":"PROCESSING"}.
        JSONObject json = new JSONObject();

        try {
            String status = "PROCESSING";
            String jsFunc = "";
            json.put("status", status);
            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject obj = new JSONObject(jsonstr);
                // mediaType is required; a missing key throws here and the method returns FAIL
                // with the exception message.
                String formatStr = obj.getString("mediaType");
                // The value is discarded; the call makes a missing removeFiles key throw here and
                // yield FAIL before any deletion starts.
                obj.getString("removeFiles");

                String authority = "YES";

                if (obj.has("callback")) {
                    jsFunc = obj.getString("callback");
                }

                if (obj.has("privacy")) {
                    authority = obj.getString("privacy");
                }
                return removeMediaFiles(obj, formatStr, jsFunc, authority);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String status = "FAIL";
                json.put("status", status);
                String imgStr = "Error Message: " + e.getMessage();
                json.put("error", imgStr);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return json.toString();
    }
    /**
     * webframework method. wn2MediaTakeVoice
     *
     * @method wn2MediaTakeVoice
     * @param jsonstr json string
     */
    public void wn2MediaTakeVoice(String jsonstr) {
        // Unlike the other JSON entry points, privacy defaults to "NO" here, so recordings target
        // EXTERNAL storage unless privacy is given. path, filename and callback are required, and
        // errors are only printed with nothing reported to the page.
        try {
            String authorityStr = "NO";
            String locationStr = "";
            String nameStr = "";
            String jsStr = "";

            if(!TextUtils.isEmpty(jsonstr)) {
                JSONObject obj = new JSONObject(jsonstr);

                if (obj.has("privacy")) {
                    authorityStr = obj.getString("privacy");
                }

                locationStr = obj.getString("path");
                nameStr = obj.getString("filename");
                jsStr = obj.getString("callback");
            }

            wn2TakeVoice(locationStr, nameStr, jsStr, authorityStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts voice recording.
     *
     * @method wn2MediaVoice
     */
    public void wn2MediaVoice(String path, String filename, String callback, String overwrite) {
        // Opens the voice recording page 61450 with the path converted by PathUtils.toStoragePath,
        // the file name and the overwrite flag in a ParameterMap, while the callback goes into the
        // activity's shared parameters. An empty filename becomes "sample_1".
        if (TextUtils.isEmpty(filename)) {
            filename = "sample_1";
        }
        ParameterMap paramsMap = new ParameterMap();
        paramsMap.setValue("path", PathUtils.toStoragePath(path));
        paramsMap.setValue("FileName", filename);
        paramsMap.setValue("overwrite", overwrite);

        Logger.debug("NAVITE_INTERFACE", "TakeVoice_Callback:: " + callback);
        callerObject.getParameters().setValue("TakeVoice_Callback", callback);

        boolean inter = false;
        if(!TextUtils.isEmpty(path) && !path.startsWith("/media/voice")) {
            if ( PathUtils.isExternalStoragePath(path) || PathUtils.isSdCardPath(path)
                    || PathUtils.isExternalFilesPath(path) || path.contains("ext://")) {
                inter = true;
            } else {
                inter = false;
            }
        }

        if(inter) {
            callerObject.getParameters().setValue("TARGET_STORAGE", "EXTERNAL");
        } else {
            callerObject.getParameters().setValue("TARGET_STORAGE", "INTERNAL");
        }
        AppConfig.getInstance().getController().openPage(61450, ResourceUtils.getDefaultOption(null),
            callerObject, null, paramsMap);
    }

    /**
     * local Interface Method. exWNPlayAudio
     *
     * @param urlStr    String
     * @param formatStr String
     */
    public void wn2PlayAudio(String urlStr, String formatStr) {
        if("NATIVE".equals(formatStr)) {
            ParameterMap paramsMap = new ParameterMap();

            if(ResourceUtils.isLocalFile(urlStr)) {
                urlStr = "file://"+PathUtils.toAbsolutePath(callerObject, urlStr);
            }

            paramsMap.setValue("url", urlStr);
            AppConfig.getInstance().getController().openPage(61464, ResourceUtils.getDefaultOption(null),
                callerObject, null, paramsMap);
        } else if("WEB".equals(formatStr)) {
            wnInternalWebBrowserCall(urlStr, "UTF-8");
        }
    }

    /**
     * webframework method.
     *
     * @param videoPathStr String videoPathStr
     * @method wn2ShowVideo
     */
    public void wn2ShowVideo(String videoPathStr,  String formatStr) {
        // Plays in mode "ORIGIN".
        wn2ShowVideo(videoPathStr, "ORIGIN", formatStr);
    }

    public void wn2ShowVideo(String videoPathStr, String mode, String formatStr) {
        if ("NATIVE".equals(formatStr)) {
            ParameterMap paramsMap = new ParameterMap();
            paramsMap.setValue("url", ResourceUtils.isLocalFile(videoPathStr)
                ? "file://" + PathUtils.toAbsolutePath(callerObject, videoPathStr) : videoPathStr);
            paramsMap.setValue("mode", mode);
            AppConfig.getInstance().getController().openPage(61451, ResourceUtils.getDefaultOption(null),
                callerObject, null, paramsMap);
        } else if ("WEB".equals(formatStr) || "YOUTUBE".equals(formatStr)) {
            wnInternalWebBrowserCall(videoPathStr, "UTF-8");
        }
    }

    /**
     * Supplies "N" as isMam.
     */
    public void wn2TakeMovie(String path, String callback, String fileName, String authority) {
        wn2TakeMovie(path, callback, fileName, authority, "N");
    }

    /**
     * An empty path becomes "/", and path must not be null since its length is read. The literal
     * path "COMMON" uses fileName itself as the target; anything else gets a MOVIE file path from
     * ResourceUtils with each "//" collapsed.
     */
    public void wn2TakeMovie(String path, String callback, String fileName, String authority, String isMam) {
        if(AppConfig.camera != null) {
            AppConfig.camera.release();
            AppConfig.camera = null;
        }
        if (path.length() == 0) {
            path = "/";
        }
        String movieUri;
        if (!"COMMON".equals(path)) {
            movieUri = ResourceUtils.getMediaFilePath(path, "MOVIE", fileName).replaceAll("//", "/");
        } else {
            movieUri = fileName;
        }
        callerObject.getParameters().setValue("TakeMovie_Callback", callback);
        callerObject.getParameters().setValue("TakeMovie_URI", movieUri);
        callerObject.getParameters().setValue("IS_MAM", isMam);
        // Here a privacy value other than empty or "NO" stores INTERNAL as the target storage,
        // otherwise EXTERNAL.
        if(authority != null && !authority.equals("") && !authority.equals("NO")) {
            callerObject.getParameters().setValue("TARGET_STORAGE", "INTERNAL");
        } else {
            callerObject.getParameters().setValue("TARGET_STORAGE", "EXTERNAL");
        }
        AppConfig.getInstance().getController().openPage(61449,
            ResourceUtils.getDefaultOption(null), callerObject, null, null);
    }

    /**
     * Opens the same capture page as wn2TakeMovie and also stores the camera direction.
     */
    public void wn2MediaMovie(String path, String callback, String fileName, String direction, String overwrite, String allowEdit, String saveAlbum, String isMam) {
        if(AppConfig.camera != null) {
            AppConfig.camera.release();
            AppConfig.camera = null;
        }

        if(!TextUtils.isEmpty(path) && !path.startsWith("/media/video")) {
            if (PathUtils.isExternalStoragePath(path) || PathUtils.isSdCardPath(path)) {
                saveAlbum = "Y";
            }
        } else {
            path = "/";
        }

        String movieUri;
        // In album mode the target is fileName alone; otherwise a MOVIE path from
        // getMediaFilePathWithOverwrite with "//" collapsed.
        if (!saveAlbum.equals("Y")) {
            movieUri = ResourceUtils.getMediaFilePathWithOverwrite(path, "MOVIE", fileName, overwrite).replaceAll("//", "/");
        } else {
            movieUri = fileName;
        }
        callerObject.getParameters().setValue("TakeMovie_Callback", callback);
        callerObject.getParameters().setValue("TakeMovie_URI", movieUri);
        callerObject.getParameters().setValue("TakeMovie_Direction", direction);
        callerObject.getParameters().setValue("IS_MAM", isMam);
        // TARGET_STORAGE is INTERNAL on every call, whatever saveAlbum says.
        callerObject.getParameters().setValue("TARGET_STORAGE", "INTERNAL");
        AppConfig.getInstance().getController().openPage(61449,
            ResourceUtils.getDefaultOption(null), callerObject, null, null);
    }

    /**
     * webframework method. wn2TakePhoto
     *
     * @param path      String
     * @param jsCall    String
     * @param fileName  String
     * @param authority String
     * @method wn2TakePhoto
     */
    public void wn2TakePhoto(String path, String jsCall, String fileName, String authority) {
        // An empty path becomes "/"; "COMMON" saves to the album with a .jpg name and overwrite
        // "Y", and other paths get a PHOTO file path from ResourceUtils with "//" collapsed. A
        // privacy value other than empty or "NO" selects INTERNAL, otherwise EXTERNAL. Unlike
        // wn2MediaPhoto it stores no direction, edit flag or path parameter.
        if(AppConfig.camera != null) {
            AppConfig.camera.release();
            AppConfig.camera = null;
        }
        String imageUri;
        if(TextUtils.isEmpty(path)) {
            path = "/";
        }
        if(!"COMMON".equals(path)) {
            String jndi = ResourceUtils.getMediaFilePath(path, "PHOTO", fileName);
            imageUri = jndi.replaceAll("//", "/");
        } else {
            //Photos save in the album
            imageUri = ResourceUtils.getAlbumFilePath(fileName, ".jpg", "Y");
        }
        callerObject.getParameters().setValue("TakePhoto_Callback", jsCall);
        callerObject.getParameters().setValue("TakePhoto_URI", imageUri);

        if(authority != null && !authority.equals("") && !authority.equals("NO")) {
            callerObject.getParameters().setValue("TARGET_STORAGE", "INTERNAL");
        } else {
            callerObject.getParameters().setValue("TARGET_STORAGE", "EXTERNAL");
        }
        AppConfig.getInstance().getController().openPage(61448,
            ResourceUtils.getDefaultOption(null), callerObject, null, null);
    }

    /**
     * Supplies privacy "NO", which stores EXTERNAL as the target storage.
     */
    public void wn2TakeVoice(String path, String filename, String callback) {
        wn2TakeVoice(path, filename, callback, "NO");
    }

    /**
     * Opens recording page 61450 with the raw path and a file name ("sample_1" when empty) in a
     * ParameterMap, while the callback and TARGET_STORAGE go into the shared parameters. Unlike
     * wn2MediaVoice the path is not converted and no overwrite value is passed.
     */
    public void wn2TakeVoice(String path, String filename, String callback, String authority) {
        String nameStr = TextUtils.isEmpty(filename) ? "sample_1" : filename;

        ParameterMap paramsMap = new ParameterMap();
        paramsMap.setValue("path", path);
        paramsMap.setValue("FileName", nameStr);
        String message = "TakeVoice_Callback:: " + callback;
        callerObject.getParameters().setValue("TakeVoice_Callback", callback);
        if(authority != null && !authority.equals("") && !authority.equals("NO")) {
            callerObject.getParameters().setValue("TARGET_STORAGE", "INTERNAL");
        } else {
            callerObject.getParameters().setValue("TARGET_STORAGE", "EXTERNAL");
        }
        AppConfig.getInstance().getController().openPage(61450, ResourceUtils.getDefaultOption(null),
            callerObject, null, paramsMap);
    }

    /**
     * Legacy dispatch keyed on the exact strings "SINGLE_CHOICE" and "MULTI_CHOICE". Single choice
     * opens page 61444, 61445 or 61454 for PHOTO, MOVIE/VIDEO or VOICE/AUDIO, each with its own
     * callback key; multiple choice handles PHOTO only. Any other combination opens nothing and
     * the callback is never called.
     */
    public void wnGetCommonMediaFiles(String choiceDivision, String mediaDivision, String callback) {
        if("SINGLE_CHOICE".equals(choiceDivision.trim())) { //MultiMedia picker (photo or movie) -> one Media choice
            if("PHOTO".equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("GetPhoto_Callback", callback);
                AppConfig.getInstance().getController().openPage(61444,
                    ResourceUtils.getDefaultOption(null), callerObject, null, null);
            } else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("GetMovie_Callback", callback);
                AppConfig.getInstance().getController().openPage(61445, ResourceUtils.getDefaultOption(null), callerObject, null, null);
            }else if("VOICE".equals(mediaDivision.trim()) || audioType.equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("GetVoice_Callback", callback);
                AppConfig.getInstance().getController().openPage(61454,
                    ResourceUtils.getDefaultOption(null), callerObject, null, null);
            }
        } else if("MULTI_CHOICE".equals(choiceDivision.trim())) { //MultiMedia picker -> photo list choice
            if("PHOTO".equals(mediaDivision.trim())) { //Photo Select
                callerObject.getParameters().setValue("PhotoList_Callback", callback);
                AppConfig.getInstance().getController().openPage(61446,
                    ResourceUtils.getDefaultOption(null), callerObject, null, null);
            }
        }
    }

    /**
     * local Interface Method. exWNGetPhotoInfo
     *
     * @param path       String
     * @param photoOrVod String
     * @param jsFunc     String
     */
    public void wnGetMediaFilesInfo(String path, String photoOrVod, String jsFunc) {
        // Supplies privacy "NO", which searches the public directories.
        wnGetMediaFilesInfo(path, photoOrVod, jsFunc, "NO");
    }

    /**
     * Supplies privacy "NO", which searches the public directories.
     */
    public void wnGetMediaFolderInfo(String folderPath, String mediaType, String callback) {
        wnGetMediaFolderInfo(folderPath, mediaType, callback, "NO");
    }

    /**
     * local Interface Method. exWNInternalWebBrowserCall
     *
     * @param getUrl     String
     * @param encodingId String
     */
    public void wnInternalWebBrowserCall(String getUrl, String encodingId) {
        DebugLog.verbose("url :  " + getUrl + ", encoding : " + encodingId);

        StringBuffer myUrlBuf = new StringBuffer();

        try
        {
            StringTokenizer urlTokenizer = new StringTokenizer(getUrl, "?");

            myUrlBuf.append(urlTokenizer.nextToken());
            myUrlBuf.append("?");

            if (urlTokenizer.hasMoreTokens())
            {
                StringTokenizer argumentTokenizer = new StringTokenizer(urlTokenizer.nextToken(), "&");
                StringBuffer argBuf = new StringBuffer();

                while (argumentTokenizer.hasMoreTokens())
                {
                    String pairStr = argumentTokenizer.nextToken();
                    // A pair without '=' makes indexOf return -1 and substring throw; the
                    // exception is only logged, and the URL opened is the part before '?' followed
                    // by '?'.
                    String name = pairStr.substring(0, pairStr.indexOf('='));
                    String value = pairStr.substring(pairStr.indexOf('=') + 1);

                    argBuf.append(name);
                    argBuf.append("=");

                    value = URLEncoder.encode(value, encodingId);
                    argBuf.append(value);
                    argBuf.append("&");
                }
                // Removes the trailing '&' the loop leaves after the last pair.
                if (argBuf.length() > 0)
                {
                    argBuf.deleteCharAt(argBuf.length() - 1);
                }
                myUrlBuf.append(argBuf.toString());
            }
            else
            {
                // Without a query the '?' appended above is removed again, so "site/p" stays
                // "site/p".
                myUrlBuf.deleteCharAt(myUrlBuf.length() - 1);
            }
        }
        catch (Exception e)
        {
            Logger.printException(e);
        }
        String concord = myUrlBuf.toString();
        ParameterMap paramsMap = new ParameterMap();
        if(!concord.startsWith("http")) {
            concord = "http://" + concord;
        }

        paramsMap.setValue("url", concord);
        AppConfig.getInstance().getController().openPage(61452, 0,
            callerObject, "SLIDE_LEFT", paramsMap);
    }

    public void wnPlayAudio(String urlStr, String formatStr) {
        if ("NATIVE".equals(formatStr))
        {
            ParameterMap paramsMap = new ParameterMap();

            if (ResourceUtils.isLocalFile(urlStr))
            {
                urlStr = "file://" + urlStr;
            }

            paramsMap.setValue("url", urlStr);

            AppConfig.getInstance().getController().openPage(61464,
                ResourceUtils.getDefaultOption(null), callerObject, null, paramsMap);
        }
        else if ("WEB".equals(formatStr))
        {
            wnInternalWebBrowserCall(urlStr, "UTF-8");
        }
    }

    /**
     * Supplies privacy "NO", which selects the public directories.
     */
    public void wnRemoveMediaFilesInfo(String path, String photoORvod, String callback) {
        wnRemoveMediaFilesInfo(path, photoORvod, callback, "NO");
    }

    /**
     * Always plays natively in ORIGIN mode through wn2ShowVideo.
     */
    public void wnShowVideo(String path, String callback) {
        wn2ShowVideo(path, "NATIVE");
    }

    /**
     * Supplies privacy "NO", which stores EXTERNAL as the target storage.
     */
    public void wnTakeMovie(String path, String callback, String fileName) {
        wnTakeMovie(path, callback, fileName, "NO");
    }

    /**
     * Supplies privacy "NO", which stores EXTERNAL as the target storage.
     */
    public void wnTakePhoto(String savePath, String jsCall, String fileName) {
        wnTakePhoto(savePath, jsCall, fileName, "NO");
    }

    /**
     * local Interface Method. exWNTakeVoice
     *
     * @param path     String
     * @param callback String
     * @param filename String
     */
    public void wnTakeVoice(String path, String callback, String filename) {
        // Reorders the legacy (path, callback, filename) arguments into wn2TakeVoice's (path,
        // filename, callback) order, with privacy "NO".
        wn2TakeVoice(path, filename, callback, "NO");
    }

    /**
     * webframework method. wn2GetCommonMediaFiles
     *
     * @param path           String
     * @param choiceDivision String
     * @param mediaDivision  String
     * @param columns        String
     * @param zoomMode       String
     * @param detailMode     String
     * @param maxCount       String
     * @param callback       String
     * @param jsonObject     String
     * @method wn2GetCommonMediaFiles
     */
    public void wn2GetCommonMediaFiles(String path, String choiceDivision, String mediaDivision, String columns, String zoomMode, String detailMode, String maxCount, String callback, String jsonObject) {
        // Stores the picker options in the shared parameters, then picks the page. Single choice
        // (SINGLE_CHOICE or SINGLE) sets mediaType single_image or single_video for PHOTO or
        // MOVIE/VIDEO and opens the list page; VOICE/AUDIO opens page 61454 and ALL page 61466
        // with their own callback keys, and any other type opens the list without setting
        // mediaType. Every other choice opens the list, with multi_video or multi_image set for
        // MULTI_CHOICE or MULTI.
        Logger.debug("NAVITE_INTERFACE", "choiceDivision: " + choiceDivision
                + ", mediaDivision: " + mediaDivision
                + ", maxCount : " + maxCount);

        // These six values are written on every call, even when the voice or all-media page opens
        // instead of the list.
        callerObject.getParameters().setValue("path", path);
        callerObject.getParameters().setValue("detailMode", detailMode);
        callerObject.getParameters().setValue("zoomMode", zoomMode);
        callerObject.getParameters().setValue("columns", columns);
        callerObject.getParameters().setValue("maxCount", maxCount);
        callerObject.getParameters().setValue("object", jsonObject);

        // true when the media list screen has to be opened
        boolean openMediaList = false;

        if("SINGLE_CHOICE".equals(choiceDivision.trim())
                || "SINGLE".equals(choiceDivision.trim())) { //MultiMedia picker (photo or movie) -> one Media choice
            if("PHOTO".equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("mediaType", "single_image");
                openMediaList = true;
            } else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("mediaType", "single_video");
                openMediaList = true;
            }else if("VOICE".equals(mediaDivision.trim()) || audioType.equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("GetVoice_Callback", callback);
                AppConfig.getInstance().getController().openPage(61454,
                    ResourceUtils.getDefaultOption(null), callerObject, null, null);
            } else if("ALL".equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("GetMedia_Callback", callback);
                AppConfig.getInstance().getController().openPage(61466,
                    ResourceUtils.getDefaultOption(null), callerObject, null, null);
            } else {
                openMediaList = true;
            }
        } else {
            // A choice other than single or multi still opens the list page, and so does multiple
            // choice with VOICE, in both cases without setting mediaType.
            if("MULTI_CHOICE".equals(choiceDivision.trim())
                    || "MULTI".equals(choiceDivision.trim())) { //MultiMedia picker -> photo list choice
                if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                    callerObject.getParameters().setValue("mediaType", "multi_video");
                } else if("PHOTO".equals(mediaDivision.trim()) || "ALL".equals(mediaDivision.trim())) {
                    callerObject.getParameters().setValue("mediaType", "multi_image");
                }
            }
            openMediaList = true;
        }

        // The list page 61446 receives its callback under PhotoList_Callback whatever the media
        // type.
        if(openMediaList) {
            callerObject.getParameters().setValue("PhotoList_Callback", callback);
            AppConfig.getInstance().getController().openPage(61446,
                    ResourceUtils.getDefaultOption(null), callerObject, null, null);
        }
    }

    /**
     * Legacy dispatch without a default: single-choice PHOTO, MOVIE/VIDEO, VOICE/AUDIO and ALL
     * each open their own page with their own callback key, and multiple choice handles only PHOTO
     * or ALL. maxCount is stored only in that multi-image case, and any other combination opens
     * nothing and never calls back.
     */
    public void wn2GetCommonMediaFiles_old(String choiceDivision, String mediaDivision, String maxCount, String callback) {
        Logger.debug("NAVITE_INTERFACE", "choiceDivision: " + choiceDivision
                + ", mediaDivision: " + mediaDivision
                + ", maxCount :" + maxCount);

        if("SINGLE_CHOICE".equals(choiceDivision.trim())
            || "SINGLE".equals(choiceDivision.trim())) { //Media picker (photo or movie) -> one Media choice
            if("PHOTO".equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("mediaType", "single_image");
                callerObject.getParameters().setValue("GetPhoto_Callback", callback);
                AppConfig.getInstance().getController().openPage(61444, ResourceUtils.getDefaultOption(null), callerObject, null, null);
            } else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("mediaType", "single_video");
                callerObject.getParameters().setValue("GetMovie_Callback", callback);
                AppConfig.getInstance().getController().openPage(61445, ResourceUtils.getDefaultOption(null), callerObject, null, null);
            }else if("VOICE".equals(mediaDivision.trim()) || audioType.equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("GetVoice_Callback", callback);
                AppConfig.getInstance().getController().openPage(61454, ResourceUtils.getDefaultOption(null), callerObject, null, null);
            } else if("ALL".equals(mediaDivision.trim())) {
                callerObject.getParameters().setValue("GetMedia_Callback", callback);
                AppConfig.getInstance().getController().openPage(61466, ResourceUtils.getDefaultOption(null), callerObject, null, null);
            }
        } else if("MULTI_CHOICE".equals(choiceDivision.trim())
            || "MULTI".equals(choiceDivision.trim())) { //MultiMedia picker -> photo list choice
            if("PHOTO".equals(mediaDivision.trim()) || "ALL".equals(mediaDivision.trim())) { //Photo Select
                callerObject.getParameters().setValue("mediaType", "multi_image");
                callerObject.getParameters().setValue("PhotoList_Callback", callback);
                callerObject.getParameters().setValue("maxCount", maxCount);
                AppConfig.getInstance().getController().openPage(61446, ResourceUtils.getDefaultOption(null), callerObject, null, null);
            }
        }
    }

    /**
     * webframework method.
     *
     * @param folderPath String
     * @param mediaType  String
     * @param callback   String
     * @param authority  String
     * @method wn2GetMediaFilesInfo
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void wn2GetMediaFilesInfo(final String folderPath, String mediaType, String callback, String authority) {
        // photo if true, video or sound if false
        boolean photoOrVod = false;
        // Lists media files in one folder from two sources: MediaStore rows whose DATA lies
        // directly in the folder, then files found on disk that the query didn't return, then one
        // name-only entry per file in each immediate subfolder. The result
        // {"files":[...],"status":...} goes to callback on the UI thread, while the query and disk
        // scan run on the calling thread.
        Uri mediaUri = null;
        String[] projection = null;
        StringBuffer selection = new StringBuffer();
        String mediaData = null;
        StringBuffer searchingPath = new StringBuffer();

        // PHOTO and any unrecognized type read the Images table with ORIENTATION as the fifth
        // column; MOVIE/VIDEO and VOICE/AUDIO read Video or Audio with DURATION there. A privacy
        // value other than empty or "NO" picks the private directories.
        if("PHOTO".equals(mediaType.trim())) {
            //image data uri
            photoOrVod = true;
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection.append(MediaStore.Images.Media.DATA);

            if(authority != null && !authority.equals("") && !authority.equals("NO")) {
                searchingPath.append(AppConfig.getInstance().intPhotoDir);
            } else {
                searchingPath.append(AppConfig.getInstance().extPhotoDir);
            }

            //database to get meta data of the image file.
            projection = new String[] {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.ORIENTATION
            };
        }
        else if("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {
            //video queried data uri
            mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            selection.append(MediaStore.Video.Media.DATA);

            if(authority != null && !authority.equals("") && !authority.equals("NO")) {
                searchingPath.append(AppConfig.getInstance().intVideoDir);
            } else {
                searchingPath.append(AppConfig.getInstance().extVideoDir);
            }

            projection = new String[] {
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION
            };
        }
        else if("VOICE".equals(mediaType.trim()) || audioType.equals(mediaType.trim()))
        {
            //audio queried data uri
            mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection.append(MediaStore.Audio.Media.DATA);

            if(authority != null && !authority.equals("") && !authority.equals("NO")) {
                searchingPath.append(AppConfig.getInstance().intVoiceDir);
            } else {
                searchingPath.append(AppConfig.getInstance().extVoiceDir);
            }
            projection = new String[] {
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION
            };
        }
        else
        {
            // other types are handled as photos
            photoOrVod = true;
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection.append(MediaStore.Images.Media.DATA);

            if(authority != null && !authority.equals("") && !authority.equals("NO")) {
                searchingPath.append(AppConfig.getInstance().intPhotoDir);
            } else {
                searchingPath.append(AppConfig.getInstance().extPhotoDir);
            }

            projection = new String[] {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.ORIENTATION
            };
        }

        // A folderPath of "/" searches the base directory itself; otherwise only its first '/' is
        // removed before appending, so "/trip" adds "trip".
        if(!"/".equals(folderPath))
        {
            searchingPath.append(folderPath.replaceFirst("/", ""));
        }

        String searchLog = "wn2GetMediaFilesInfo searchPath:: " + searchingPath;

        selection.append(" like ?");

        ContentResolver resolver = callerObject.getContentResolver();
        // LIKE "path/%" also matches files in deeper subfolders, which is why each row's exact
        // parent is compared below.
        Cursor cursor = resolver.query(mediaUri, projection, selection.toString(),
            new String[] {
                searchingPath.toString() + "/%"
            }, null);
        // The result of moveToFirst is not used; the count test below keeps the loop from reading
        // an empty cursor.
        cursor.moveToFirst();
        // status of the result
        String result = "SUCCESS";
        // error message used when the status is not SUCCESS
        String errorMessage = "failed.";

        JSONObject resultObject = new JSONObject();
        JSONArray fileInfoJSONArray = new JSONArray();
        Set<String> listed = new HashSet<String>(); // files the media store query has answered

        try {
            JSONObject fileInfoObject;
            int count = cursor.getCount();
            if (count > 0)
            {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                String timeStr;
                long longValue;

                if (photoOrVod)
                {
                    do
                    {
                        // Rows whose file no longer exists on disk, or lies in a subfolder, are
                        // skipped; getParent must equal the search path exactly.
                        if (new File(cursor.getString(0)).exists()
                            && searchingPath.toString().equals(
                            new File(cursor.getString(0)).getParent()))
                        {
                            fileInfoObject = new JSONObject();
                            String mediaEntity = cursor.getString(0);
                            String mediaPath = PathUtils.getRelativePath(mediaEntity);
                            String Alias = PathUtils.getAliasPath(mediaEntity);
                            fileInfoObject.put("source", mediaEntity);
                            fileInfoObject.put("fullpath", mediaEntity);
                            fileInfoObject.put("alias", Alias);
                            fileInfoObject.put("path", mediaPath);
                            fileInfoObject.put("name", cursor.getString(1));
                            fileInfoObject.put("size", cursor.getLong(3));
                            // seconds are converted to milliseconds
                            longValue = cursor.getLong(2);
                            // DATE_MODIFIED is kept in seconds; any value below 10^12 is taken as
                            // seconds and multiplied by 1000, so 1,500,000,000 becomes
                            // 1,500,000,000,000, while values already in milliseconds stay as they
                            // are.
                            if (longValue < 1000000000000L)
                            {
                                longValue *= 1000;
                            }
                            // Images report the same text for created and updated, formatted
                            // yyyyMMddHHmmss in the default time zone.
                            timeStr = f.format(longValue);

                            fileInfoObject.put("created", timeStr);
                            fileInfoObject.put("updated", timeStr);
                            fileInfoObject.put("orientation", cursor.getLong(4));

                            fileInfoJSONArray.put(fileInfoObject);
                            listed.add(mediaEntity);
                        }
                        boolean hasNextTerm = cursor.moveToNext();
                        if (!hasNextTerm)
                        {
                            break;
                        }
                    }
                    while (true);
                }
                else
                {
                    // HHmmssSSS formats the millisecond duration as a clock time in the default
                    // zone; with the nine-hour subtraction, 90,500 ms prints as 000130500 in a
                    // zone nine hours ahead of UTC.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmssSSS");
                    do
                    {
                        String dataPath = cursor.getString(0);

                        final File tempFile = new File(dataPath);
                        if (tempFile.exists()
                            && searchingPath.toString().equals(tempFile.getParent()))
                        {
                            fileInfoObject = new JSONObject();
                            String mediaEntity = cursor.getString(0);
                            String mediaPath = PathUtils.getRelativePath(mediaEntity);
                            String Alias = PathUtils.getAliasPath(mediaEntity);
                            fileInfoObject.put("source", mediaEntity);
                            fileInfoObject.put("fullpath", mediaEntity);
                            fileInfoObject.put("alias", Alias);
                            fileInfoObject.put("path", mediaPath);
                            fileInfoObject.put("name", cursor.getString(1));
                            fileInfoObject.put("size", cursor.getLong(3));

                            fileInfoObject.put("duration", dateFormat.format(cursor.getLong(4)
                                - (1000 * 60 * 60 * 9))); // -9 hour offset

                            // seconds are converted to milliseconds
                            longValue = cursor.getLong(2);
                            if (longValue < 1000000000000L)
                            {
                                longValue *= 1000;
                            }
                            fileInfoObject.put("updated", f.format(longValue) );
                            // created is derived as modification time minus duration, so both
                            // share the millisecond scale.
                            fileInfoObject.put("created", f.format(longValue - cursor.getLong(4)));
                            fileInfoJSONArray.put(fileInfoObject);
                            listed.add(mediaEntity);
                        }
                        boolean hasNextTerm = cursor.moveToNext();
                        if (!hasNextTerm)
                        {
                            break;
                        }
                    }
                    while (true);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while reading rows marks the result FAIL, but the disk scan below
            // still runs and may add entries; the cursor is closed in finally either way.
            result = "FAIL";
            errorMessage = "failed";
            Logger.printException(e);
        }
        finally {
            cursor.close();
        }

        FileFilter folderFilter;
        FileFilter fileFilter;
        String folderLog = "searchPath.toString(): " + searchingPath.toString();
        mediaData = searchingPath.toString();
        File foldFile = new File(mediaData);

        folderFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        // The disk scan runs only when the folder exists, and the files array is put into the
        // result only inside this block.
        if (foldFile.isDirectory()) {
            File list2[] = foldFile.listFiles(folderFilter);
            String countLog = "list.length: " + list2.length;
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            File[] dirFile = foldFile.listFiles(fileFilter); // files in the folder

            try {
                for (int i = 0; i < dirFile.length; i++) {
                    // Skips files already reported from MediaStore, so each file appears once; the
                    // set holds DATA paths, compared with getAbsolutePath.
                    if (listed.contains(dirFile[i].getAbsolutePath())) continue;
                    JSONObject mediaInfo = new JSONObject();
                    String absolutePath = dirFile[i].getAbsolutePath();

                    String sourcePath = PathUtils.getRelativePath(absolutePath);
                    String aliasStr = PathUtils.getAliasPath(absolutePath);

                    mediaInfo.put("source", absolutePath);
                    mediaInfo.put("alias", aliasStr);
                    mediaInfo.put("path", sourcePath);
                    mediaInfo.put("fullpath", absolutePath);
                    mediaInfo.put("name", dirFile[i].getName());
                    mediaInfo.put("size", dirFile[i].length());

                    long l = dirFile[i].lastModified();
                    if (l < 1000000000000L)
                    {
                        l *= 1000;
                    }
                    // Photos get only updated. For audio and video the retriever supplies the
                    // duration, formatted HH:mm:ss.SSS after subtracting the zone's raw offset so
                    // 90,500 ms gives 00:01:30.500, and created becomes modification time minus
                    // duration. If the file can't be read as media, only updated is kept.
                    if (photoOrVod)
                    {
                        mediaInfo.put("updated", format.format(l));
                    }
                    else
                    {
                        // read the play time of the media file
                        try
                        {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(searchingPath + "/" + dirFile[i].getName());
                            String duration = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss.SSS",
                                Locale.getDefault());
                            long millSec = Long.parseLong(duration) - TimeZone.getDefault().getRawOffset();

                            mediaInfo.put("duration", formatTime.format(new Date(millSec)));
                            mediaInfo.put("created", format.format(l - Long.parseLong(duration)));
                            mediaInfo.put("updated", format.format(l));
                            retriever.release();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            mediaInfo.put("updated", format.format(l));
                        }
                    }
                    fileInfoJSONArray.put(mediaInfo);
                }
            } catch (JSONException e) {
                // A JSON error in the file pass is discarded and the subfolder pass still runs.
                e.getLocalizedMessage();
            }

            try {
                // Each immediate subfolder contributes one entry per file, carrying only a name of
                // the form "folder/file"; deeper levels are not visited.
                for (int i = 0; i < list2.length; i++) {
                    File fileList[] = list2[i].listFiles(fileFilter);
                    for (int j = 0; j < fileList.length; j++) {
                        JSONObject forderInfo = new JSONObject();
                        forderInfo.put("name", list2[i].getName() + "/" + fileList[j].getName());
                        fileInfoJSONArray.put(forderInfo);
                    }
                }
                resultObject.put("files", fileInfoJSONArray);
            } catch (JSONException e) {
                Logger.printException(e);
                result = "FAIL";
                errorMessage = "failed";
            }
        }

        // An empty array turns the status into FAIL with error "Empty.", even when nothing went
        // wrong; any status other than SUCCESS also carries an error text.
        if (fileInfoJSONArray.length() <= 0) {
            errorMessage = "Empty.";
            result = "FAIL";
        }

        try {
            resultObject.put("status", result);
            if (!result.equals("SUCCESS")) {
                resultObject.put("error", errorMessage);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result object is passed unquoted: cb({"files":[...],"status":"SUCCESS"}).
        final StringBuffer b = new StringBuffer("javascript:").append(callback).append("(")
            .append(resultObject.toString()).append(")");

        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "callFunction:: " + b.toString();
                webView.loadUrl(b.toString());
            }
        });
    }

    /**
     * Legacy form of wn2GetMediaFolderInfo with the same output shape, but only PHOTO, MOVIE/VIDEO
     * and VOICE/AUDIO resolve to a directory, with no photo fallback for other types.
     */
    public void wnGetMediaFolderInfo(String folderPath, String photoOrVod, String callback, String authority) {
        File searchDir;
        if ("PHOTO".equals(photoOrVod.trim())) {
            if (authority != null && !authority.equals("") && !authority.equals("NO")) {
                searchDir = new File(AppConfig.getInstance().intPhotoDir + folderPath.substring(1));
            } else {
                searchDir = new File(AppConfig.getInstance().extPhotoDir + folderPath.substring(1));
            }
        } else if ("MOVIE".equals(photoOrVod.trim()) || "VIDEO".equals(photoOrVod.trim())) {
            if (authority != null && !authority.equals("") && !authority.equals("NO")) {
                searchDir = new File(AppConfig.getInstance().intVideoDir + folderPath.substring(1));
            } else {
                searchDir = new File(AppConfig.getInstance().extVideoDir + folderPath.substring(1));
            }
        } else if ("VOICE".equals(photoOrVod.trim()) || audioType.equals(photoOrVod.trim())) {
            if (authority != null && !authority.equals("") && !authority.equals("NO")) {
                searchDir = new File(AppConfig.getInstance().intVoiceDir + folderPath.substring(1));
            } else {
                searchDir = new File(AppConfig.getInstance().extVoiceDir + folderPath.substring(1));
            }
        } else {
            searchDir = null;
        }

        FileFilter folderFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        // Nothing is reported unless the resolved path is an existing directory.
        if (searchDir.isDirectory()) {
            File list[] = searchDir.listFiles(folderFilter);

            JSONObject jObj = new JSONObject();
            JSONArray jArr = new JSONArray();

            try {
                for (int i = 0; i < list.length; i++) {
                    JSONObject tmp = new JSONObject();
                    File fileList[] = list[i].listFiles(fileFilter);
                    int fileCnt = 0;
                    if (fileList != null) {
                        fileCnt = fileList.length;
                    }
                    tmp.put("name", list[i].getName());
                    tmp.put("subFileCnt", fileCnt);
                    jArr.put(tmp);

                }
                jObj.put("mediaFolderInfo", jArr);

            } catch (JSONException e) {
                Logger.printException(e);
            }
            final StringBuffer b = new StringBuffer("javascript:").append(callback).append("( ")
                .append(jObj.toString()).append(")");

            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "callFunction:: " + b.toString();
                    webView.loadUrl(b.toString());
                }
            });
        }
    }

    /**
     * Removes the files listed in the "files" array of the given JSON.
     *
     * @param path       String
     * @param photoORvod String
     * @param callback   String
     * @param authority  String
     */
    public void wnRemoveMediaFilesInfo(String path, String photoORvod, String callback, String authority) {
        // Legacy removal: path holds a JSON request whose files array lists the entries to delete.
        // The base-directory and containment rules match removeMediaFiles, except that entries are
        // used as given, without PathUtils conversion. The callback receives only the bare status
        // in quotes, as cb( 'SUCCESS'), and FAIL covers JSON errors only.
        String status = "";
        try {
            JSONObject joMain = new JSONObject(path);

            StringBuffer searchPath = new StringBuffer();
            Uri mediaUri = null;
            String mediaData = null;
            StringBuffer selection = new StringBuffer();

            if ("PHOTO".equals(photoORvod.trim()))
            {
                if (authority == null || authority.equals("") || authority.equals("NO"))
                {
                    mediaData = AppConfig.getInstance().extPhotoDir;
                }
                else
                {
                    mediaData = AppConfig.getInstance().intPhotoDir;
                }
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection.append(MediaStore.Images.Media.DATA);
            }
            else if ("MOVIE".equals(photoORvod.trim()) || "VIDEO".equals(photoORvod.trim()))
            {
                if (authority == null || authority.equals("") || authority.equals("NO"))
                {
                    mediaData = AppConfig.getInstance().extVideoDir;
                }
                else
                {
                    mediaData = AppConfig.getInstance().intVideoDir;
                }
                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                selection.append(MediaStore.Video.Media.DATA);
            }
            else if ("VOICE".equals(photoORvod.trim()) || audioType.equals(photoORvod.trim()))
            {
                if (authority == null || authority.equals("") || authority.equals("NO"))
                {
                    mediaData = AppConfig.getInstance().extVoiceDir;
                }
                else
                {
                    mediaData = AppConfig.getInstance().intVoiceDir;
                }
                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection.append(MediaStore.Audio.Media.DATA);
            }

            // Drops the last character of the configured directory before relative entries are
            // appended, as in removeMediaFiles.
            searchPath.append(mediaData.substring(0, mediaData.length() - 1));
            selection.append(" like ? ");

            File dFile;
            // getJSONArray throws when files is missing, which reports FAIL before any deletion.
            JSONArray files = joMain.getJSONArray("files");
            int leng = files.length();
            for (int i = 0; i < leng; i++)
            {
                String relatedPathName = files.getString(i);
                String baseDir;
                // Absolute paths inside the app storage are used as they are
                if (relatedPathName.startsWith(AppConfig.getInstance()
                    .getExternalFilesDirPath()))
                {
                    baseDir = AppConfig.getInstance().getExternalFilesDirPath();
                    dFile = new File(relatedPathName);
                }
                else if (relatedPathName.startsWith(AppConfig.getInstance()
                    .getInternalFilesDirPath()))
                {
                    baseDir = AppConfig.getInstance().getInternalFilesDirPath();
                    dFile = new File(relatedPathName);
                }
                else
                {
                    baseDir = searchPath.toString();
                    String filePath = searchPath + relatedPathName;
                    dFile = new File(filePath);
                }

                // Entries that canonicalize outside their base directory are skipped without
                // affecting the status.
                if (!isInsideFolder(dFile, baseDir))
                {
                    continue;
                }

                if (dFile.exists())
                {
                    // A directory loses its files and every media row starting with its path; a
                    // single file loses its exact row, whether or not the disk delete worked.
                    if (dFile.isDirectory())
                    {
                        // remove all files recursive mode
                        deleteRecursively(dFile);
                        callerObject.getContentResolver().delete(mediaUri,
                            selection.toString(), new String[] {
                                dFile.getAbsolutePath() + "%"});
                    }
                    else
                    {
                        dFile.delete();
                        callerObject.getContentResolver().delete(mediaUri,
                            selection.toString(), new String[] {
                                dFile.getAbsolutePath()});
                    }
                }
            }
            status = "SUCCESS";
        } catch (JSONException e) {
            Logger.printException(e);
            status = "FAIL";
        }

        // Without a callback name the outcome is not reported anywhere.
        if (!TextUtils.isEmpty(callback)) {
            final StringBuffer b = new StringBuffer("javascript:").append(callback).append("( '")
                .append(status).append("')");

            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.debug(b.toString());
                    webView.loadUrl(b.toString());
                }
            });
        }
    }

    /**
     * Forwards to wn2TakeMovie, where a privacy value other than empty or "NO" stores INTERNAL.
     */
    public void wnTakeMovie(String path, String callback, String fileName, String authority) {
        wn2TakeMovie(path, callback, fileName, authority);
    }

    /**
     * Forwards to wn2TakePhoto, where a privacy value other than empty or "NO" stores INTERNAL.
     */
    public void wnTakePhoto(String path, String jsCall, String fileName, String authority) {
        wn2TakePhoto(path, jsCall, fileName, authority);
    }

    /**
     * Behaves like the four-argument wn2TakeVoice: raw path, "sample_1" for an empty name, and
     * INTERNAL storage for a privacy value other than empty or "NO".
     */
    public void wnTakeVoice(String path, String filename, String callback, String authority) {
        String nameStr = filename;
        if (TextUtils.isEmpty(nameStr)) {
            nameStr = "sample_1";
        }

        ParameterMap paramsMap = new ParameterMap();
        paramsMap.setValue("path", path);
        paramsMap.setValue("FileName", nameStr);
        String message = "TakeVoice_Callback:: " + callback;
        callerObject.getParameters().setValue("TakeVoice_Callback", callback);
        if(authority != null && !authority.equals("") && !authority.equals("NO")) {
            callerObject.getParameters().setValue("TARGET_STORAGE", "INTERNAL");
        } else {
            callerObject.getParameters().setValue("TARGET_STORAGE", "EXTERNAL");
        }
        AppConfig.getInstance().getController().openPage(61450, ResourceUtils.getDefaultOption(null),
            callerObject, null, paramsMap);
    }

    /**
     * webframework method.
     *
     * @param folderPath String
     * @param mediaType  String
     * @param callback   String
     * @param authority  String
     * @method wnGetMediaFilesInfo
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void wnGetMediaFilesInfo(String folderPath, String mediaType, String callback, String authority) {
        // photo if true, video or sound if false
        boolean photoOrVod = false;
        // Legacy listing with its own output: entries carry path, name, size and saveDate for
        // photos, or duration, startDate and endDate for audio and video, under mediaFileInfo. The
        // callback receives the status as a separate quoted argument, as cb(
        // 'SUCCESS',{"mediaFileInfo":[...]}). Unrecognized media types have no branch here, unlike
        // wn2GetMediaFilesInfo.
        Uri mediaUri = null;
        String[] projection = null;
        StringBuffer selection = new StringBuffer();
        StringBuffer searchingPath = new StringBuffer();

        if ("PHOTO".equals(mediaType.trim()))
        {
            photoOrVod = true;
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; // photo file uri
            selection.append(MediaStore.Images.Media.DATA);

            if (authority != null && !authority.equals("") && !authority.equals("NO"))
            {
                searchingPath.append(AppConfig.getInstance().intPhotoDir);
            }
            else
            {
                searchingPath.append(AppConfig.getInstance().extPhotoDir);
            }

            // Images are queried without ORIENTATION, so photo rows have four columns only.
            projection = new String[] {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE
            }; // file name, size, modified date
        }
        else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim()))
        {
            mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; // video uri
            selection.append(MediaStore.Video.Media.DATA);

            if (authority != null && !authority.equals("") && !authority.equals("NO"))
            {
                searchingPath.append(AppConfig.getInstance().intVideoDir);
            }
            else
            {
                searchingPath.append(AppConfig.getInstance().extVideoDir);
            }

            projection = new String[] {
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION
            }; // file name, size, modified date, duration
        }
        else if ("VOICE".equals(mediaType.trim()) || audioType.equals(mediaType.trim()))
        {
            mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; // audio uri
            selection.append(MediaStore.Audio.Media.DATA);

            if (authority != null && !authority.equals("") && !authority.equals("NO"))
            {
                searchingPath.append(AppConfig.getInstance().intVoiceDir);
            }
            else
            {
                searchingPath.append(AppConfig.getInstance().extVoiceDir);
            }

            projection = new String[] {
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION
            }; // file name, size, modified date, duration
        }
        // "/" searches the base directory itself; other folder paths lose their first '/' before
        // being appended.
        if (!"/".equals(folderPath))
        {
            searchingPath.append(folderPath.replaceFirst("/", ""));
        }
        selection.append(" like ?");

        ContentResolver resolver = callerObject.getContentResolver();
        // As in wn2GetMediaFilesInfo, rows from deeper subfolders also match this pattern and are
        // dropped by the exact-parent test.
        Cursor cursor = resolver.query(mediaUri, projection, selection.toString(),
            new String[] {
                searchingPath.toString() + "/%"}, null);
        cursor.moveToFirst();
        String list = "SUCCESS";

        JSONObject jObj = new JSONObject();
        JSONArray jArr = new JSONArray();
        Set<String> listed = new HashSet<String>(); // files the media store query has answered

        try
        {
            int count = cursor.getCount();
            if (count > 0)
            {
                JSONObject jObjFile;
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmssSSS");
                String timeStr;
                long longValue;
                if (photoOrVod)
                {
                    do
                    {
                        jObjFile = new JSONObject();
                        if (new File(cursor.getString(0)).exists()
                            && searchingPath.toString().equals(
                            new File(cursor.getString(0)).getParent()))
                        {
                            jObjFile.put("path", cursor.getString(0));
                            jObjFile.put("name", cursor.getString(1));
                            jObjFile.put("size", cursor.getLong(3));

                            // seconds are converted to milliseconds
                            longValue = cursor.getLong(2);
                            if (longValue < 1000000000000L)
                            {
                                longValue *= 1000;
                            }
                            timeStr = f.format(longValue);

                            jObjFile.put("saveDate", timeStr);
                            jArr.put(jObjFile);
                            listed.add(cursor.getString(0));
                        }
                        boolean moveToNext = cursor.moveToNext();
                        if (!moveToNext)
                        {
                            break;
                        }
                    }
                    while (true);
                }
                else
                {
                    do
                    {
                        String filePath = cursor.getString(0);

                        File temp = new File(filePath);
                        if (temp.exists()
                            && searchingPath.toString().equals(temp.getParent()))
                        {
                            jObjFile = new JSONObject();

                            jObjFile.put("path", cursor.getString(0));
                            jObjFile.put("name", cursor.getString(1));
                            jObjFile.put("size", cursor.getLong(3));
                            // 32,400,000 ms is nine hours, the same offset subtraction as in
                            // wn2GetMediaFilesInfo.
                            jObjFile.put("duration", dateFormat.format(cursor.getLong(4) - 32400000L)); // -9 hour offset

                            // seconds are converted to milliseconds
                            longValue = cursor.getLong(2);
                            if (longValue < 1000000000000L)
                            {
                                longValue *= 1000;
                            }
                            jObjFile.put("endDate", f.format(longValue));
                            // startDate is modification time minus duration, endDate the
                            // modification time itself.
                            jObjFile.put("startDate", f.format(longValue - cursor.getLong(4)));
                            jArr.put(jObjFile);
                            listed.add(filePath);
                        }
                        boolean moveToNext = cursor.moveToNext();
                        if (!moveToNext)
                        {
                            break;
                        }
                    }
                    while (true);
                }
            }
        }
        catch (Exception e)
        {
            list = "FAIL";
            Logger.printException(e);
        }
        finally
        {
            cursor.close();
        }

        File foldFile = new File(searchingPath.toString());

        FileFilter folderFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        if (foldFile.isDirectory()) {
            File list2[] = foldFile.listFiles(folderFilter);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            File[] dirFile = foldFile.listFiles(fileFilter); // files in the folder

            try {
                for (int i = 0; i < dirFile.length; i++) {
                    // Files already reported from MediaStore are skipped, so each file appears
                    // once.
                    if (listed.contains(dirFile[i].getAbsolutePath())) continue;
                    JSONObject mediaInfo = new JSONObject();
                    // Files found only on disk carry the search folder in path, whereas MediaStore
                    // rows carry the full file path there.
                    mediaInfo.put("path", searchingPath.toString());
                    mediaInfo.put("name", dirFile[i].getName());
                    mediaInfo.put("size", dirFile[i].length());

                    long l = dirFile[i].lastModified();
                    if (l < 1000000000000L)
                    {
                        l *= 1000;
                    }
                    if (photoOrVod)
                    {
                        mediaInfo.put("saveDate", format.format(l));
                    }
                    else
                    {
                        // read the play time of the media file
                        try
                        {
                            String debugPath = "searchPathm dirFile[j].getName():: " + searchingPath + "/"
                                + dirFile[i].getName();
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(searchingPath + "/" + dirFile[i].getName());
                            String duration = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                            // The zone's raw offset is subtracted so the millisecond duration
                            // formats as a clock time, e.g. 90,500 ms gives 00:01:30.500.
                            mediaInfo.put("duration", new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
                                .format(new Date(Long.parseLong(duration) - TimeZone.getDefault().getRawOffset())));
                            mediaInfo.put("startDate", format.format(l - Long.parseLong(duration)));
                            mediaInfo.put("endDate", format.format(l));
                            retriever.release();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            mediaInfo.put("saveDate", format.format(l));
                        }
                    }
                    jArr.put(mediaInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Each immediate subfolder adds one name-only entry per file, named "folder/file".
                for (int i = 0; i < list2.length; i++) {
                    File fileList[] = list2[i].listFiles(fileFilter);
                    for (int j = 0; j < fileList.length; j++) {
                        JSONObject forderInfo = new JSONObject();
                        forderInfo.put("name", list2[i].getName() + "/" + fileList[j].getName());
                        jArr.put(forderInfo);
                    }
                }
                jObj.put("mediaFileInfo", jArr);
            } catch (JSONException e) {
                Logger.printException(e);
                list = "FAIL";
            }
        }

        // EMPTY replaces the status whenever nothing was found; otherwise SUCCESS or FAIL from the
        // steps above is kept.
        String resultStatus = jArr.length() <= 0 ? "EMPTY" : list;

        final StringBuffer b = new StringBuffer("javascript:").append(callback).append("( '")
            .append(resultStatus).append("',").append(jObj.toString()).append(")");
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "callFunction:: " + b.toString();
                webView.loadUrl(b.toString());
            }
        });
    }

}
