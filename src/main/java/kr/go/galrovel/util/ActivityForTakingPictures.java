/*
 * Runs one camera capture on behalf of a calling activity and reports back through setResult.
 * onCreate reads JSON options, starts location updates and a timeout timer, and asks for camera
 * permission. Once permission is granted, dispatchCameraIntent creates a target file and launches
 * a camera app. onActivityResult then runs processPhoto, which stamps the image, writes a
 * GPS-tagged thumbnail and an .enc copy. photoPath, lastLocation and timer are shared between
 * these callbacks, and every exit path returns at least "result" and "callback" extras under
 * resultCode.
 */
package kr.go.galrovel.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kr.go.galrovel.R;
import kr.go.galrovel.crypto.EncFileUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForTakingPictures extends Activity
{
    public static int requestCode = ActivityForTakingPictures.class.hashCode();
    /**
     * Every setResult call in this class passes this value instead of RESULT_OK, so callers must
     * compare the returned result code against this field. It is always one more than requestCode.
     */
    public static int resultCode = ActivityForTakingPictures.class.hashCode() + 1;

    // 위치 정보를 받아오기 위해 클라이언트.
    private FusedLocationProviderClient locationClient;
    // 위치 정보 설정을 설정하기 위한 파라미터.
    private LocationRequest locationRequest;
    // 위치 정보 설정을 설정하기 위한 파라미터.
    private LocationSettingsRequest locationSettingsRequest;
    /* 설정된 위치 정보 값에 대한 처리 콜백.
     * 위치 정보가 변경될 때마다 업데이트해서
     * 가장 최신의 정보를 갖는다.
     * */
    private LocationCallback locationCallback;
    // 위치 정보 설정값이 가능하도록 설정하는 클라이언트.
    private SettingsClient settingsClient;
    // 최신의 위치 정보를 받아오기 위한 저장 변수.
    private Location lastLocation;
    /**
     * Upper bound in pixels on the photo's longer edge, used by annotatePhoto. onCreate overwrites
     * this and the next three fields from the options JSON, where optInt yields 0 and optString
     * yields an empty string for a missing key.
     */
    private int defaultSize = 1500;
    private String textColor = "#000000";
    private int compressRate = 60;
    /**
     * Timeout in seconds. onCreate turns it into milliseconds for the timer, so 20 gives a 20000
     * ms countdown.
     */
    private int timeCount = 20;
    private CountDownTimer timer;

    /**
     * Absolute path of the capture target. dispatchCameraIntent sets it, copyToInternalStorage
     * repoints it, and onActivityResult and the timer read it. The empty-and-null checks elsewhere
     * cover the time before a file exists.
     */
    private String photoPath;
    private String callbackName;
    /**
     * "Y" pins the first camera app the package manager lists when more than one can handle the
     * capture; any other value lets the system resolve the intent.
     */
    private String useDefaultCam = "N";

    /**
     * Copies the capture from photoPath into files/media/photo under the same file name, 1024
     * bytes at a time. onActivityResult calls it only below API 24, where createImageFile placed
     * the file in external storage.
     */
    private void copyToInternalStorage()
    {
        String _plusFileName = photoPath.substring(photoPath.lastIndexOf("/")+1);
        String _plusDir = getFilesDir()+"/media/photo/"+_plusFileName;

        try {
            InputStream _inStream = new FileInputStream(photoPath);
            OutputStream _outStream = new FileOutputStream(_plusDir);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = _inStream.read(buffer)) != -1) {
                _outStream.write(buffer, 0, length);
            }

            _inStream.close();
            _outStream.flush();
            _outStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {

            // The finally block runs whether or not the copy succeeded, so the source is deleted
            // and photoPath always points at the internal path. The exists check in
            // onActivityResult then decides whether processing goes on.
            File _file = new File(photoPath);
            _file.delete();
            photoPath = _plusDir;
        }
    }

    /**
     * Creates an empty target file with the "IMG_" prefix, random digits and a ".jpg" suffix.
     * Below API 24 it goes in the external storage root; otherwise it goes in files/media/photo,
     * which onCreate creates beforehand.
     */
    private File createImageFile() throws IOException
    {
        String _timeStamp = "IMG_";
        File _storageDir = null;

        if (Build.VERSION.SDK_INT < 24) {
            _storageDir = Environment.getExternalStorageDirectory();
        } else {
            // A file in app-private storage can only be handed to the camera app through a
            // FileProvider content URI, which dispatchCameraIntent builds for API 24 and above.
            _storageDir = new File(getFilesDir(), "media/photo");
        }

        String _timeStamp_ = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File _image = File.createTempFile(
                _timeStamp,
                ".jpg",
                _storageDir
        );

        return _image;
    }

    /**
     * Rotates the photo upright from its EXIF orientation and scales it so the longer edge is at
     * most defaultSize. It then paints a light grey band across the top with the current date-time
     * and a fixed tag, and overwrites the same file as JPEG at compressRate quality. If the file
     * cannot be decoded, it shows a toast and finishes the activity.
     */
    private void annotatePhoto(String aPhotoPath)
    {
        try
        {
            ExifInterface _exif = new ExifInterface(aPhotoPath);
            Bitmap _originalBitmap = BitmapFactory.decodeFile(aPhotoPath);
            if (_originalBitmap == null)
            {
                Toast.makeText(this, "사진이 정상적으로 저장이 되지 않았습니다.다시 촬영하여 주시기 바랍니다.", Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }
            // Only the three rotation values change the matrix. Normal, flipped or unknown
            // orientations leave the image unrotated.
            int _orientation = _exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix _matrix = new Matrix();

            if (_orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                _matrix.postRotate(90);
            }
            else if (_orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                _matrix.postRotate(180);
            }
            else if (_orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                _matrix.postRotate(270);
            }

            int _outWidth = _originalBitmap.getWidth();
            int _outHeight = _originalBitmap.getHeight();

            int _reWidthMax = defaultSize;
            int _reHeightMax = defaultSize;

            // The longer edge is capped and the other edge is scaled in proportion. With
            // defaultSize 1500, a 4000x3000 image gets a height of 3000*1500/4000 = 1125, giving
            // 1500x1125. A 3000x4000 image gets 1125x1500, and a 2000x2000 image gets 1500x1500.
            if (_outWidth > _outHeight && _outWidth > _reWidthMax)
            {
                _reHeightMax = (int) ((float)_outHeight * _reWidthMax / (float)_outWidth);
            }
            else if (_outWidth < _outHeight && _outHeight > _reHeightMax)
            {
                _reWidthMax = (int) ((float)_outWidth * _reHeightMax / (float)_outHeight);
            }
            else if (_outWidth == _outHeight && _outWidth > _reWidthMax)
            {
                _reHeightMax = _reWidthMax;
            }

            // Images within the cap keep their size.
            if (_outWidth <= _reWidthMax && _outHeight <= _reHeightMax)
            {
                _reWidthMax = _outWidth;
                _reHeightMax = _outHeight;
            }

            // Both factors come from the unrotated size and are nearly equal, such as 0.375 and
            // 0.375 for 4000x3000. Applying them after the rotation therefore keeps the aspect
            // ratio even when width and height swap.
            float _scaleX = (float)_reWidthMax / (float)_originalBitmap.getWidth();
            float _scaleY = (float)_reHeightMax / (float)_originalBitmap.getHeight();
            _matrix.postScale(_scaleX, _scaleY);

            // The matrix-based createBitmap does the rotation and scaling in one pass. The
            // ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap.
            Bitmap _rotatedBitmap = Bitmap.createBitmap(_originalBitmap, 0, 0, _originalBitmap.getWidth(), _originalBitmap.getHeight(), _matrix, true);
            Bitmap _mutableBitmap = _rotatedBitmap.copy(Bitmap.Config.ARGB_8888, true);

            String _dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // Splits the 14-digit "yyyyMMddHHmmss" stamp into year/month/day and
            // hour:minute:second. The stamp is the device clock at processing time, not the EXIF
            // capture time.
            String _shootingDate = "촬영일시:" + _dateStr.substring(0,4) + "/" + _dateStr.substring(4,6) + "/" + _dateStr.substring(6,8) + " " + _dateStr.substring(8,10) + ":" + _dateStr.substring(10,12) + ":" + _dateStr.substring(12);

            String tag = "(안전신문고)";
            String _shootingDateTemp = _shootingDate + tag;
            _shootingDate = _shootingDateTemp;
            Canvas _mutableCanvas = new Canvas(_mutableBitmap);

            TextPaint _paint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(Color.parseColor(this.textColor));
            // The text is measured first at size 32 so the size can be rescaled against that
            // width.
            _paint.setTextSize(32);
            _paint.setTypeface(Typeface.SERIF);

            Rect _rect = new Rect();
            _paint.getTextBounds(_shootingDate, 0, _shootingDate.length(), _rect);

            int _reWidthMax2 = _mutableBitmap.getWidth();

            // Update the text size.
            _paint.setTextSize((((_reWidthMax2 - 200) * 32) / _rect.width()));
            _paint.getTextBounds(_shootingDate, 0, _shootingDate.length(), _rect);

            // The band is one and a half text heights tall, so a 40 px text height gives a 60 px
            // band.
            int _visualHeight = _rect.height() + _rect.height()/2;

            Paint _backPaiting = new Paint();
            _backPaiting.setColor(Color.rgb(240,240,240));

            _mutableCanvas.drawRect(0,0,_reWidthMax2,_visualHeight,_backPaiting);
            // The baseline sits at one text height from the top and 10 px from the left, inside
            // the band drawn just before.
            _mutableCanvas.drawText(_shootingDate, 10, _rect.height(),_paint);

            FileOutputStream fileOutputStream = new FileOutputStream(aPhotoPath);
            _mutableBitmap.compress(Bitmap.CompressFormat.JPEG, compressRate, fileOutputStream);
            fileOutputStream.close();

            // All three bitmaps are recycled only after the JPEG is written, which releases their
            // pixel memory before the thumbnail step decodes the file again.
            _originalBitmap.recycle();
            _rotatedBitmap.recycle();
            _mutableBitmap.recycle();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e1)
        {

        }
    }

    /**
     * Passes the annotated photo's path and that path with ".enc" appended to
     * EncFileUtil.copyFile, leaving the original file in place. Exceptions are only printed, so
     * onActivityResult still reports "ok".
     */
    private void encryptPhoto(String aPhotoPath)
    {
        try
        {
            EncFileUtil.copyFile(aPhotoPath, aPhotoPath + ".enc");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes a copy of the photo to the thumbnail directory, scaled toward a 400 px bound, as JPEG
     * at quality 100. It then writes GPS EXIF tags into that thumbnail, but only when neither
     * coordinate is zero.
     */
    private void saveThumbnailWithLocation(String aPhotoPath, float[] aLatLong)
    {
        Bitmap _originalBitmap = BitmapFactory.decodeFile(aPhotoPath);

        if (_originalBitmap == null)
        {
            Toast.makeText(this, "사진이 정상적으로 저장이 되지 않았습니다.다시 촬영하여 주시기 바랍니다.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        int _outWidth = _originalBitmap.getWidth();
        int _outHeight = _originalBitmap.getHeight();

        int _reWidthMax = 400;
        int _reHeightMax = 400;

        // Same proportional capping as annotatePhoto with a 400 px bound: a 1500x1125 photo gives
        // 400x300.
        if (_outWidth > _outHeight && _outWidth > _reWidthMax)
        {
            _reHeightMax = (int) ((float)_outHeight * _reWidthMax / (float)_outWidth);
        }
        else if (_outWidth < _outHeight && _outHeight > _reHeightMax)
        {
            _reWidthMax = (int) ((float)_outWidth * _reHeightMax / (float)_outHeight);
        }
        else if (_outWidth == _outHeight && _outWidth > _reWidthMax)
        {
            _reHeightMax = _reWidthMax;
        }

        if (_outWidth == _outHeight && _outWidth <= _reWidthMax)
        {
            _reWidthMax = _outWidth;
            _reHeightMax = _outHeight;
        }

        float _scaleX = (float)_reWidthMax / (float)_originalBitmap.getWidth();
        float _scaleY = (float)_reHeightMax / (float)_originalBitmap.getHeight();
        Matrix _matrix = new Matrix();
        _matrix.postScale(_scaleX, _scaleY);

        Bitmap _rotatedBitmap = Bitmap.createBitmap(_originalBitmap, 0, 0, _originalBitmap.getWidth(), _originalBitmap.getHeight(), _matrix, true);
        // String.replace swaps every "photo" in the path, turning .../media/photo/IMG_1.jpg into
        // .../media/photo/thumbnail/IMG_1.jpg, the directory onCreate creates.
        String _targetFileName = aPhotoPath.replace("photo","photo/thumbnail");

        try {
            File _thumbnailFile = new File(_targetFileName);
            FileOutputStream _out = new FileOutputStream(_thumbnailFile);

            _rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, _out);
            _out.flush();
            _out.close();
            _originalBitmap.recycle();
            _rotatedBitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }

        File _newFile = new File(_targetFileName);
        String _photoName = _newFile.getName();

        // processPhoto passes 0,0 when no location fix has arrived, and this check then leaves the
        // thumbnail without GPS tags.
        if (aLatLong[0] != 0 && aLatLong[1] != 0)
        {
            try
            {
                ExifInterface _exif = new ExifInterface(_newFile.getAbsolutePath());

                // Converts decimal degrees to degrees, minutes and thousandths of a second. For
                // 37.5665 this gives 37 degrees and floor(0.5665*60) = 33 minutes. The remainder
                // is (37.5665 - 37.55)*3600000 = 59400, written as a rational over 1000, that is
                // 59.4 seconds.
                int _dlat = (int) Math .floor(aLatLong[0]);
                int _mlat = (int) Math.floor((aLatLong[0] - _dlat) * 60);
                double _slat = (aLatLong[0] - (_dlat + _mlat / 60.0)) * 3600000;

                int _dlong = (int) Math.floor(aLatLong[1]);
                int _mlong = (int) Math.floor((aLatLong[1] - _dlong) * 60);
                double _slong = (aLatLong[1] - (_dlong + _mlong / 60.0)) * 3600000;

                _exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, _dlat + "/1," + _mlat + "/1," + _slat + "/1000");
                _exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, _dlong + "/1," + _mlong + "/1," + _slong + "/1000");

                // The EXIF coordinates hold magnitudes, so the hemisphere comes from the sign
                // here. Zero cannot reach these branches because of the earlier check.
                if (aLatLong[0] > 0)
                {
                    _exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                }
                else
                {
                    _exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                }

                if (aLatLong[1] > 0)
                {
                    _exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                }
                else
                {
                    _exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                }

                // Also keeps the raw decimal pair as "lat:long" text in the user comment tag.
                _exif.setAttribute(ExifInterface.TAG_USER_COMMENT, Float.toString(aLatLong[0]) + ":" + Float.toString(aLatLong[1]));
                // saveAttributes rewrites the thumbnail file in place with the new tags.
                _exif.saveAttributes();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.i("ddddddddd", "ddddddddddd exif exception:" + e);
            }
        }
    }

    /**
     * Clears photoPath, creates the target file and launches a camera app with EXTRA_OUTPUT, so
     * the full-size image is written into that file. If no app can handle ACTION_IMAGE_CAPTURE,
     * nothing is launched and the activity stays until the timer fires.
     */
    private void dispatchCameraIntent()
    {
        this.photoPath = "";

        Intent _intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (_intent.resolveActivity(getPackageManager()) != null)
        {
            File _photoFile = null;
            try
            {
                _photoFile = createImageFile();
                photoPath = _photoFile.getAbsolutePath();
                Uri _photoURI = null;
                // Below API 24 a plain file URI is passed. From API 24 the file sits in private
                // storage, so a content URI from the app's FileProvider authority is used.
                if (Build.VERSION.SDK_INT < 24)
                {
                    _photoURI = Uri.fromFile(_photoFile);
                }
                else
                {
                    if (_photoFile != null)
                    {
                        _photoURI = FileProvider.getUriForFile(this, "kr.go.galrovel.provider", _photoFile);
                    }
                }

                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(_intent, 0);

                // With "Y" and several camera apps, an explicit component for the first listed
                // entry bypasses the chooser. Otherwise the implicit intent is sent and the system
                // resolves it.
                if(useDefaultCam.equals("Y")) {
                    if (resInfoList.size() > 1) {
                        ResolveInfo packageInfo = resInfoList.get(0);
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageInfo.activityInfo.packageName, packageInfo.activityInfo.name));
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, _photoURI);
                        startActivityForResult(intent, ActivityForTakingPictures.PHOTO_REQUEST_CAMERA);
                    } else {
                        _intent.putExtra(MediaStore.EXTRA_OUTPUT, _photoURI);
                        startActivityForResult(_intent, ActivityForTakingPictures.PHOTO_REQUEST_CAMERA);
                    }
                }
                else{
                    _intent.putExtra(MediaStore.EXTRA_OUTPUT, _photoURI);
                    startActivityForResult(_intent, ActivityForTakingPictures.PHOTO_REQUEST_CAMERA);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens this app's page in system settings, then immediately cancels the timer, returns
     * "cancel" and finishes. After granting the permission there, the caller has to start a new
     * capture.
     */
    private void openAppSettings()
    {
        Intent _intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        _intent.setData(uri);
        startActivityForResult(_intent, 101);

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        Intent _resultIntent = new Intent();
        _resultIntent.putExtra("result", "cancel");
        _resultIntent.putExtra("callback", this.callbackName);

        setResult(ActivityForTakingPictures.resultCode, _resultIntent);
        this.finish();
    }

    /**
     * Order matters: annotatePhoto overwrites the file first, so both the thumbnail and the .enc
     * copy are made from the rotated, scaled and stamped image. A missing fix is passed as 0,0,
     * which saveThumbnailWithLocation treats as no location.
     */
    private void processPhoto(String aPhotoPath)
    {
        float[] _latLong = new float[2];
        if (lastLocation != null)
        {
            _latLong[0] = (float)lastLocation.getLatitude();
            _latLong[1] = (float)lastLocation.getLongitude();
        }
        else
        {
            _latLong[0] = 0;
            _latLong[1] = 0;
        }
        annotatePhoto(aPhotoPath);
        saveThumbnailWithLocation(aPhotoPath, _latLong);
        encryptPhoto(aPhotoPath);
    }


    /**
     * Request code for the camera launch. The timer also uses it to close the camera with
     * finishActivity.
     */
    public static final int PHOTO_REQUEST_CAMERA = 6994;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the camera request is handled. Results for request codes 100 (location settings
        // resolution) and 101 (app settings) fall through the switch with no action.
        switch(requestCode)
        {
            case PHOTO_REQUEST_CAMERA:
                // The camera has returned, so the timeout is stopped before processing, which
                // keeps onFinish from deleting the file or returning "timeOver" midway.
                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (resultCode == RESULT_OK)
                {
                    int _autoTime = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME, 0);
                    int _checkAutoTime2 = 0;
                    // Reads the automatic-time setting from Settings.Global from API 17 and from
                    // Settings.System before that. If it is off, the captured file is deleted and
                    // "autoTimerError" is returned without stamping.
                    if(Build.VERSION.SDK_INT >= 17){
                        _checkAutoTime2 = Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME, 0);
                    }
                    else{
                        _checkAutoTime2 = Settings.System.getInt(this.getContentResolver(), Settings.System.AUTO_TIME, 0);
                    }

                    if(_checkAutoTime2 == 0)
                    {
                        if (photoPath != null && photoPath.length() > 0) {
                            File _file = new File(photoPath);
                            _file.delete();
                        }
                        Intent _resultIntent = new Intent();
                        _resultIntent.putExtra("result", "autoTimerError");
                        _resultIntent.putExtra("callback", this.callbackName);

                        setResult(ActivityForTakingPictures.resultCode, _resultIntent);
                        this.finish();
                    }
                    else{
                        if (photoPath != null && photoPath.length() > 0) {
                            // Below API N the camera wrote to external storage, so the file is
                            // first moved into files/media/photo, which also changes photoPath.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                copyToInternalStorage();
                            }

                            String st = photoPath;
                            File _photoFile = new File(st);
                            // Covers a camera that reported success without writing the file, and
                            // a copy that failed in copyToInternalStorage.
                            if (!_photoFile.exists()) {
                                Toast.makeText(this, "사진이 정상적으로 저장이 되지 않았습니다.다시 촬영하여 주시기 바랍니다.", Toast.LENGTH_LONG).show();
                                this.finish();
                                return;
                            }

                            processPhoto(photoPath);
                            // Size, name and modified time are read after processPhoto, so they
                            // describe the annotated file. saveDate is the modification time in
                            // "yyyyMMddHHmmss" form.
                            File photoF = new File(photoPath);
                            long fileSize = photoF.length();
                            String fileName = photoF.getName();
                            long lastModifiedTime = photoF.lastModified();
                            String strLastModifiedTimeString = new SimpleDateFormat("yyyyMMddHHmmss").format(lastModifiedTime);
                            Intent _resultIntent = new Intent();
                            _resultIntent.putExtra("result", "ok");
                            _resultIntent.putExtra("imagePath", this.photoPath);
                            _resultIntent.putExtra("saveDate", strLastModifiedTimeString);
                            _resultIntent.putExtra("filename", fileName);
                            _resultIntent.putExtra("filename", fileName);
                            _resultIntent.putExtra("size", fileSize);
                            _resultIntent.putExtra("callback", this.callbackName);

                            setResult(ActivityForTakingPictures.resultCode, _resultIntent);
                            this.finish();
                        } else {
                            Intent _resultIntent = new Intent();
                            _resultIntent.putExtra("result", "cancel");
                            _resultIntent.putExtra("callback", this.callbackName);

                            setResult(ActivityForTakingPictures.resultCode, _resultIntent);
                            this.finish();
                        }
                    }
                }
                else if (resultCode == RESULT_CANCELED)
                {
                    // The camera was cancelled, so the empty file created before launch is removed
                    // before "cancel" is returned.
                    if (photoPath != null && photoPath.length() > 0)
                    {
                        File _file = new File(photoPath);
                        _file.delete();
                    }

                    Intent _resultIntent = new Intent();
                    _resultIntent.putExtra("result", "cancel");
                    _resultIntent.putExtra("callback", this.callbackName);
                    setResult(ActivityForTakingPictures.resultCode, _resultIntent);
                    this.finish();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Location updates start first, so lastLocation can fill while the user is still shooting.
        // The window is then shrunk to 0x0 with a light dim, so this activity shows nothing of its
        // own.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
            }
        };

        // Asks for high-accuracy fixes every 1000 ms, accepting them as often as every 500 ms. The
        // callback above keeps only the newest fix in lastLocation.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

        requestLocationSettings();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.1f;
        getWindow().setAttributes(lpWindow);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        getWindow().setLayout(0,0);

        setContentView(R.layout.activity_transparent);

        String options = getIntent().getStringExtra("options");
        // mkdir creates only the last path element, so media, photo and thumbnail must be created
        // in this parent-first order.
        File dirMedia = new File(getFilesDir()+"/media");
        if (!dirMedia.exists())
            dirMedia.mkdir();
        File dirPhoto = new File(getFilesDir()+"/media/photo");
        if (!dirPhoto.exists())
            dirPhoto.mkdir();
        File dirThumbnail = new File(getFilesDir()+"/media/photo/thumbnail");
        if (!dirThumbnail.exists())
            dirThumbnail.mkdir();

        try
        {
            // Reads the capture options. If the options string cannot be parsed, the JSONException
            // is printed and the field defaults stay in effect.
            JSONObject _camOptions = new JSONObject(options);
            defaultSize = _camOptions.optInt("default_size");
            textColor= _camOptions.optString("textColor");
            compressRate = _camOptions.optInt("compressRate");
            timeCount = _camOptions.optInt("timeCount");
            _camOptions.optBoolean("isMulti");
            callbackName = _camOptions.optString("callback");
            useDefaultCam = _camOptions.optString("useDefaultCam");

            // An absent key gives an empty string from optString, which falls back to "N", so
            // dispatchCameraIntent lets the system resolve the camera.
            if(TextUtils.isEmpty(useDefaultCam))
            {
                useDefaultCam = "N";
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The tick interval equals the duration, so the timer acts as a single timeout. It starts
        // before the permission prompt, so time spent there counts against timeCount.
        timer = new CountDownTimer(timeCount * 1000,timeCount * 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                // On timeout it closes the camera activity if one is running, deletes the target
                // file and returns "timeOver".
                ActivityForTakingPictures.this.finishActivity(ActivityForTakingPictures.PHOTO_REQUEST_CAMERA);

                if (photoPath != null && photoPath.length() > 0)
                {
                    File f = new File(photoPath);
                    f.delete();
                }

                Intent _intent = new Intent();
                _intent.putExtra("result", "timeOver");
                _intent.putExtra("callback", callbackName);
                ActivityForTakingPictures.this.setResult(ActivityForTakingPictures.resultCode, _intent);
                ActivityForTakingPictures.this.finish();
            }
        }.start();

        // Camera permission flow: granted launches the camera. Permanently denied shows a dialog
        // offering the settings page or cancel. Any other denial returns "cancel" at once. A
        // rationale request simply continues the system prompt without extra explanation.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse)
                    {
                        dispatchCameraIntent();
                    }
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                        if (permissionDeniedResponse.isPermanentlyDenied())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityForTakingPictures.this);
                            builder.setTitle("카메라 권한 요청");
                            builder.setMessage("사진을 촬영하기 위해서는 카메라 권한이 필요합니다. 권한을 부여하시겠습니까?");
                            builder.setPositiveButton("설정가기", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    openAppSettings();
                                }
                            });
                            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent _resultIntent = new Intent();
                                    _resultIntent.putExtra("result", "cancel");
                                    _resultIntent.putExtra("callback", ActivityForTakingPictures.this.callbackName);
                                    setResult(ActivityForTakingPictures.resultCode, _resultIntent);
                                    ActivityForTakingPictures.this.finish();
                                }
                            });
                            builder.show();
                        }
                        else
                        {
                            Intent _resultIntent = new Intent();
                            _resultIntent.putExtra("result", "cancel");
                            _resultIntent.putExtra("callback", ActivityForTakingPictures.this.callbackName);
                            setResult(ActivityForTakingPictures.resultCode, _resultIntent);
                            ActivityForTakingPictures.this.finish();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here keeps the timer from firing after the activity is gone. Location updates
        // are stopped so the callback no longer writes lastLocation.
        super.onDestroy();
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        locationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    /**
     * Checks whether the device's location settings satisfy locationRequest. On success it starts
     * updates on the calling thread's looper. When a fix is possible, it shows the system dialog
     * with request code 100. When settings cannot be changed, it shows a toast.
     */
    private void requestLocationSettings()
    {
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure is cast to ApiException to read its status code. Codes other than
                // the two handled cases are ignored, and no updates start.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // 위치 정보를 켤 수 있다.
                            ResolvableApiException rae = (ResolvableApiException) e;

                            rae.startResolutionForResult(ActivityForTakingPictures.this, 100);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i("TAG", "PendingIntent unable to execute request.");
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        /*위치정보를 가져올 수 없다. 설정 불가*/

                        Toast.makeText(ActivityForTakingPictures.this, "위치정보를 가져올수 없습니다.휴대폰 설정에서 위치정보 설정 확인 바랍니다.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

}
