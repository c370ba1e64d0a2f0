/*
 * Connects the page in a WebView to native Android features: the page calls public methods with
 * plain strings, often JSON text, and each call either returns a string or answers later by
 * running a "javascript:" call to a callback name the page supplied. Answers that arrive later
 * come back through sendResultToJs, BaseActivity.callJavascript or a direct loadUrl. These include
 * sub-activity results, the location-settings dialog, speech recognition, fingerprint checks and
 * location fixes. Callback names needed after an activity returns are kept in fields
 * (captureCallback, pendingCallback) until onActivityResult runs. Photo helpers read EXIF
 * orientation and GPS, resize, stamp a time band, re-encode in place and describe the result as
 * JSON. The static instance field holds the most recently constructed bridge.
 */
package kr.go.galrovel.implementation;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.kakao.plusfriend.PlusFriendService;
import com.kakao.util.exception.KakaoException;
import com.teltevio.stonepass.libstonepass_sdk.SSUserManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.push.core.PushHandler;

import kr.go.galrovel.BaseActivity;
import kr.go.galrovel.ChatBotManagerActivity;
import kr.go.galrovel.MemberProcessingActivity;
import kr.go.galrovel.R;
import kr.go.galrovel.SafetyReportGalleryActivity;
import kr.go.galrovel.custom.activity.EncImageDetailsActivity;
import kr.go.galrovel.custom.activity.EncGalleryCodes;
import kr.go.galrovel.fingerprint.FingerprintAuth;
import kr.go.galrovel.globals.PlateReader;
import kr.go.galrovel.patternlock.activity.ConfirmPatternLayoutActivity;
import kr.go.galrovel.patternlock.activity.SetPatternLayoutActivity;
import kr.go.galrovel.patternlock.util.PatternLockUtils;
import kr.go.galrovel.samples.activity.ImageDetailsActivity;
import kr.go.galrovel.share.BandShare;
import kr.go.galrovel.share.KakaoShare;
import kr.go.galrovel.share.LineShare;
import kr.go.galrovel.util.ActivityForTakingPictures;
import kr.go.galrovel.util.ImageSaver;
import kr.go.galrovel.util.ShareHelper;
import kr.go.galrovel.util.TranslateTask;

import lib.media.image.util.MediaImageUtils;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import mobile.client.utils.communication.ActivityForImageView;
import mobile.client.utils.communication.ActivityForSubmitReport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExtendWNInterface extends InterfaceJavascript {

	/**
	 * Display name of the photo the camera was last asked to write; captureImageWithCamera sets it
	 * and the request-8994 branch of onActivityResult looks the MediaStore row up by it.
	 */
	private static String captureFileName;
	/**
	 * Script function that receives the camera result; it is held here because onActivityResult
	 * only gets the request code, the result code and the intent.
	 */
	private static String captureCallback;
	/**
	 * Current speech engine; SentenceToSpeech replaces it on each call that is not ignored, and
	 * TtsStop and the utterance listener shut it down.
	 */
	private TextToSpeech tts;

	/** 마지막으로 만들어진 브리지 (wnExtendWNInterface 가 쓴다) */
	private static ExtendWNInterface instance;

	/**
	 * Each construction overwrites the static instance, so getInstance returns the newest bridge,
	 * or null before the first one is built.
	 */
	public ExtendWNInterface(AbstractActivity activity, WebView webView) {
		super(activity, webView);
		instance = this;
	}

	public static ExtendWNInterface getInstance() {
		return instance;
	}

	/**
	 * Rebinds the inherited activity and WebView; every later callback or script call made by this
	 * object goes to the new pair.
	 */
	public void setNecessaryObjects(MainActivity activity, WebView webView) {
		setActivity(activity);
		setWebview(webView);
	}

	/**
	 * Sends {"STATUS": result, "CODE": code} to the page function named by callback, e.g. ("done",
	 * "SUCCESS", 0) runs javascript:done({"STATUS":"SUCCESS","CODE":0});. The script runs on the
	 * UI thread because the WebView may only be touched there, and an empty callback sends
	 * nothing. Callers use 0 for success and -1 or -2 for failures. The name is spliced into the
	 * script as is, so it must be a valid script expression.
	 */
	final void sendResultToJs(final String callback, final String result, final int code) {
		try {
			//자바스크립에 콜백 결과를 전달하는 부분
			JSONObject resultObj = new JSONObject();
			resultObj.put("STATUS", result);
			resultObj.put("CODE", code);
			//최종 실행부분
			final String script = "javascript:" + callback + "(" + resultObj.toString() + ");";

			callerObject.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(callback)) {
						// evaluateJavascript exists from API 19; older versions run the same
						// javascript: URL through loadUrl.
						if(Build.VERSION.SDK_INT >= 19) webView.evaluateJavascript(script, null);
						else webView.loadUrl(script);
						DebugLog.print(script);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds every image row in external MediaStore whose DATA column equals filepath and deletes
	 * each one through the content URI built from its _ID; a path with no rows changes nothing.
	 */
	private void deleteMediaByPath(String filepath, Context context) {
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) {
			return;
		}
		String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
		String where = MediaStore.Images.ImageColumns.DATA + "=?";
		String[] selectionArgs = {filepath};
		Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = resolver.query(queryUri, projection, where, selectionArgs, null);
		// 쿼리 결과가 없으면 파일 삭제 안함
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			// Several rows can share one path, so the loop deletes each of them rather than only
			// the first.
			while (!cursor.isAfterLast()) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				int id = cursor.getInt(columnIndex);
				Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				context.getContentResolver().delete(uri, null, null);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Describes a file without changing it: source and path are the input path, webpath and alias
	 * come from PathUtils, size is the byte length as a string, and created and updated both hold
	 * the last-modified time as yyyyMMddHHmmss. A missing file gives size "0" and a last-modified
	 * time of 0, the epoch. Any exception leaves only the keys put so far.
	 */
	private JSONObject getFileInfo(String path){
		JSONObject obj = new JSONObject();
		File file = new File(path);
		try {
			String name = file.getName();
			Date date = new Date(file.lastModified());
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

			String source = path;
			String webpath = PathUtils.toWebPath(path);
			String alias = PathUtils.toAlias(path);
			String fullpath = path;
			String size = file.length() + "";
			String created = format.format(date);
			String updated = format.format(date);

			obj.put("source",   source);
			obj.put("webpath",   webpath);
			obj.put("path",   fullpath);
			obj.put("alias",  alias);
			obj.put("name",  name);
			obj.put("size",  size);
			obj.put("created",   created);
			obj.put("updated",   updated);

		} catch (Exception e) {
		}
		return obj;
	}

	/**
	 * Rewrites the photo at path in place and describes the result. The image is decoded, turned
	 * upright from its EXIF orientation and scaled by the size rules below. A light gray band
	 * holding the current time is drawn at the top, and the image is saved over the original as
	 * JPEG at the given quality. source and created are filled only when the file exists;
	 * otherwise they stay empty and the other keys are derived from an empty path.
	 */
	private JSONObject getWatermarkedFileInfo(String path, String color, int quality){
		JSONObject obj = new JSONObject();
		File file = new File(path);
		try {
			File original = new File(path);
			String name = original.getName();

			String source = "";
			String created = "";
			if(original.exists()){
				Bitmap bitmap =  BitmapFactory.decodeFile(original.getAbsolutePath());
				ExifInterface exif = new ExifInterface(original.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				Matrix matrix = new Matrix();
				// 6, 3 and 8 are the EXIF orientation values for a 90, 180 and 270 degree
				// clockwise turn; any other value leaves the matrix unrotated.
				if (orientation == 6) {
					matrix.postRotate(90);
				} else if (orientation == 3) {
					matrix.postRotate(180);
				} else if (orientation == 8) {
					matrix.postRotate(270);
				}

				int MAX_WIDTH = 1600;
				int originalWidth = bitmap.getWidth();
				int originalHeight = bitmap.getHeight();
				int newWidth = MAX_WIDTH;
				int newHeight = MAX_WIDTH;
				// A landscape image wider than 1600 keeps its aspect ratio: 4000x3000 gives
				// newWidth 1600 and newHeight 3000*1600/4000 = 1200. A portrait image taller than
				// 1600 is handled the same way on the height, squares above 1600 become 1600x1600,
				// and squares at or below 1600 keep their size.
				if ((originalWidth > originalHeight) && (originalWidth > MAX_WIDTH)) {
					newWidth = MAX_WIDTH;
					newHeight = (int) ((float) originalHeight * newWidth / originalWidth);
				} else if ((originalWidth < originalHeight) && (originalHeight > MAX_WIDTH)) {
					newHeight = MAX_WIDTH;
					newWidth = (int) ((float) originalWidth * newHeight / originalHeight);
				} else if ((originalWidth == originalHeight) && (originalWidth > MAX_WIDTH)) {
					newWidth = MAX_WIDTH;
					newHeight = MAX_WIDTH;
				} else if ((originalWidth == originalHeight) && (originalWidth <= MAX_WIDTH)) {
					newWidth = originalWidth;
					newHeight = originalHeight;
				}
				// The scale is applied after the rotation; in the aspect-keeping cases both
				// factors are equal (1600/4000 = 1200/3000 = 0.4), so it makes no difference which
				// side the rotation moved.
				matrix.postScale((float) newWidth / (float) bitmap.getWidth(), (float) newHeight / (float) bitmap.getHeight());

				// createBitmap applies the rotation and the scale in one pass, and true turns on
				// filtering while scaling.
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				//watermark
				Bitmap imageWaterMark = rotated.copy(Bitmap.Config.ARGB_8888, true);
				// The stamp uses the time of this call, not a date from the photo, cut from the
				// 14-digit yyyyMMddHHmmss string at fixed positions into yyyy/MM/dd HH:mm:ss after
				// the Korean label and before the fixed suffix.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String today = df.format(new Date());
				String strDatetime = "촬영일시:" + today.substring(0, 4) + "/" +  today.substring(4,6) + "/" + today.substring(6,8)
						+ " " + today.substring(8,10) + ":" + today.substring(10,12) + ":" +today.substring(12,14);
				strDatetime += "(안전신문고)";
				Canvas canvas = new Canvas(imageWaterMark);
				// Anti-aliasing and linear text smooth the glyphs as the size changes; color must
				// be a string Color.parseColor accepts, such as #RRGGBB.
				TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
				mTextPaint.setStyle(Paint.Style.FILL);
				mTextPaint.setColor(Color.parseColor(color));
				int textSize = 30;
				mTextPaint.setTextSize(textSize);
				mTextPaint.setTypeface(Typeface.SERIF);
				Rect textRect = new Rect();
				mTextPaint.getTextBounds(strDatetime, 0, strDatetime.length(), textRect);
				int textWidth = imageWaterMark.getWidth();
				// 글자가 이미지 폭에 들어갈 때까지 크기를 줄임
				while (textRect.width()+20 >= textWidth) {
					textSize -= 2;
					mTextPaint.setTextSize(textSize);
					mTextPaint.getTextBounds(strDatetime, 0, strDatetime.length(), textRect);
				}
				// The band is one and a half times the text height, e.g. a 20 px text box gives a
				// 30 px band. It is drawn across the full width before the text so the text lands
				// on top of it.
				int imageTopAreaHeight = textRect.height();
				imageTopAreaHeight += imageTopAreaHeight / 2;
				Paint paint = new Paint();
				paint.setColor(Color.rgb(239, 239, 239));
				canvas.drawRect(0, 0, textWidth, imageTopAreaHeight, paint);

				int offsetX = 10;
				// drawText takes the baseline as y, so placing it at the text height keeps the
				// glyphs inside the band, 10 px from the left edge.
				canvas.drawText(strDatetime, offsetX, textRect.height(), mTextPaint);

				// The JPEG overwrites the original file, so the caller's path now points to the
				// stamped copy; quality comes from ExtendfileInfo.
				FileOutputStream fos = new FileOutputStream(path);
				imageWaterMark.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				fos.close();

				// All three bitmaps are recycled only after the file has been written, since
				// imageWaterMark is still being compressed until then.
				bitmap.recycle();
				rotated.recycle();
				imageWaterMark.recycle();

				source = path;
				created = today;
			}

			// When the file did not exist, source is still empty, so the name, webpath, alias and
			// size below are computed from an empty path.
			File newFile = new File(source);
			String filename = newFile.getName();
			String webpath = PathUtils.toWebPath(source);
			String alias = PathUtils.toAlias(source);
			String size = newFile.length() + "";
			String updated = created;

			obj.put("source",   source);
			obj.put("webpath",   webpath);
			obj.put("path",   path);
			obj.put("alias",  alias);
			obj.put("name",  filename);
			obj.put("size",  size);
			obj.put("created",   created);
			obj.put("updated",   updated);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Same pipeline as getWatermarkedFileInfo with three differences: the size limit is maxSize
	 * instead of 1600, the text size is scaled to fill the width less 200 px instead of shrinking
	 * step by step, and the EXIF latitude and longitude read before re-encoding are written back
	 * into the saved file.
	 */
	private JSONObject getWatermarkedFileInfoWithLocation(String path, String color, int quality, int maxSize){
		JSONObject obj = new JSONObject();
		File file = new File(path);
		// Stays {0, 0} when the photo has no GPS tags, because getLatLong fills the array only
		// when it finds a position.
		float[] latlong = {0, 0};
		try {
			File original = new File(path);
			String name = original.getName();

			String source = "";
			String created = "";
			if(original.exists()){
				Bitmap bitmap =  BitmapFactory.decodeFile(original.getAbsolutePath());
				ExifInterface exif = new ExifInterface(original.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// The coordinates must be read here, before the file is rewritten from a Bitmap,
				// because the Bitmap carries no EXIF tags into the new JPEG.
				exif.getLatLong(latlong);
				Matrix matrix = new Matrix();
				if (orientation == 6) {
					matrix.postRotate(90);
				} else if (orientation == 3) {
					matrix.postRotate(180);
				} else if (orientation == 8) {
					matrix.postRotate(270);
				}

				// Same size rules as getWatermarkedFileInfo with maxSize in place of 1600, e.g.
				// maxSize 1200 turns a 3000x4000 portrait into 900x1200.
				int MAX_WIDTH = maxSize;
				int originalWidth = bitmap.getWidth();
				int originalHeight = bitmap.getHeight();
				int newWidth = MAX_WIDTH;
				int newHeight = MAX_WIDTH;
				if ((originalWidth > originalHeight) && (originalWidth > MAX_WIDTH)) {
					newWidth = MAX_WIDTH;
					newHeight = (int) ((float) originalHeight * newWidth / originalWidth);
				} else if ((originalWidth < originalHeight) && (originalHeight > MAX_WIDTH)) {
					newHeight = MAX_WIDTH;
					newWidth = (int) ((float) originalWidth * newHeight / originalHeight);
				} else if ((originalWidth == originalHeight) && (originalWidth > MAX_WIDTH)) {
					newWidth = MAX_WIDTH;
					newHeight = MAX_WIDTH;
				} else if ((originalWidth == originalHeight) && (originalWidth <= MAX_WIDTH)) {
					newWidth = originalWidth;
					newHeight = originalHeight;
				}
				matrix.postScale((float) newWidth / (float) bitmap.getWidth(), (float) newHeight / (float) bitmap.getHeight());

				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				//watermark
				Bitmap imageWaterMark = rotated.copy(Bitmap.Config.ARGB_8888, true);
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String today = df.format(new Date());
				String strDatetime = "촬영일시:" + today.substring(0, 4) + "/" +  today.substring(4,6) + "/" + today.substring(6,8)
						+ " " + today.substring(8,10) + ":" + today.substring(10,12) + ":" +today.substring(12,14);
				strDatetime += "(안전신문고)";
				Canvas canvas = new Canvas(imageWaterMark);
				TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
				mTextPaint.setStyle(Paint.Style.FILL);
				mTextPaint.setColor(Color.parseColor(color));
				int textSize = 32;
				mTextPaint.setTextSize(textSize);
				mTextPaint.setTypeface(Typeface.SERIF);
				Rect textRect = new Rect();

				// The text is measured at size 32 first so the size can be scaled in proportion.
				// If it is 700 px wide at 32 and the image is 1600 px wide, textSize =
				// (1600-200)*32/700 = 64, making the text about 1400 px wide. Integer division
				// rounds the size down.
				mTextPaint.getTextBounds(strDatetime, 0, strDatetime.length(), textRect);
				int textWidth = imageWaterMark.getWidth();
				// 이미지 폭에서 200px 을 뺀 너비에 맞게 글자 크기를 비례 조정
				textSize = ( ( textWidth-200 )*  textSize )/ textRect.width();
				mTextPaint.setTextSize(textSize);
				mTextPaint.getTextBounds(strDatetime, 0, strDatetime.length(), textRect);
				// The band is again 1.5 times the re-measured text height, this time in RGB
				// 240,240,240.
				int imageTopAreaHeight = textRect.height();
				imageTopAreaHeight += imageTopAreaHeight / 2;

				Paint paint = new Paint();
				paint.setColor(Color.rgb(240, 240, 240));
				canvas.drawRect(0, 0, textWidth, imageTopAreaHeight, paint);

				int offsetX = 10;
				canvas.drawText(strDatetime, offsetX, textRect.height(), mTextPaint);

				FileOutputStream fos = new FileOutputStream(path);
				imageWaterMark.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				fos.close();

				bitmap.recycle();
				rotated.recycle();
				imageWaterMark.recycle();

				source = path;
				created = today;
			}

			// The new ExifInterface is opened on the freshly written JPEG so the coordinates
			// captured earlier can be added to it.
			File newFile = new File(source);
			String filename = newFile.getName();

			//exif에 저장된 위치 정보 update
			ExifInterface exif = new ExifInterface(newFile.getAbsolutePath());

			// 도/분/초(1/1000 단위) 형식으로 변환
			int latDegree = (int) Math.floor(latlong[0]);
			// Latitude becomes degrees, minutes and thousandths of a second. For example, 37.5665
			// gives 37 degrees and floor(0.5665*60) = 33 minutes. The seconds part is (37.5665 -
			// 37.55)*3600000 = 59400, so the tag reads 37/1,33/1,59400/1000, which is 59.4
			// seconds.
			int latMinute = (int) Math.floor((latlong[0] - latDegree) * 60.0F);
			double latSecond = (latlong[0] - (latDegree + latMinute / 60.0)) * 3600000.0;

			// Longitude goes through the same steps on latlong[1].
			int lonDegree = (int) Math.floor(latlong[1]);
			int lonMinute = (int) Math.floor((latlong[1] - lonDegree) * 60.0F);
			double lonSecond = (latlong[1] - (lonDegree + lonMinute / 60.0)) * 3600000.0;

			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latDegree + "/1," + latMinute + "/1," + latSecond + "/1000");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lonDegree + "/1," + lonMinute + "/1," + lonSecond + "/1000");

			// Only a strictly positive value gets N, and E below; zero, including the {0, 0} left
			// when the photo had no position, is written as S, and W below.
			if (latlong[0] > 0)	exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			else				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");

			if (latlong[1] > 0)	exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			else				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");

			// saveAttributes writes the tags into the file; without it the setAttribute calls only
			// change the in-memory copy.
			exif.saveAttributes();

			String webpath = PathUtils.toWebPath(source);
			String alias = PathUtils.toAlias(source);
			String size = newFile.length() + "";
			String updated = created;

			obj.put("source",   source);
			obj.put("webpath",   webpath);
			obj.put("path",   path);
			obj.put("alias",  alias);
			obj.put("name",  filename);
			obj.put("size",  size);
			obj.put("created",   created);
			obj.put("updated",   updated);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Uses quality "70" and the watermark variant without location.
	 */
	public String ExtendfileInfo(String paths, boolean createWatermark, String datetimeColor){
		return ExtendfileInfo(paths, createWatermark, datetimeColor, "70");
	}

	/**
	 * paths is JSON text holding either an array of objects or a single object, each with a
	 * fullpath key, e.g. [{"fullpath":"/a.jpg"},{"fullpath":"/b.jpg"}]. The answer is a JSON array
	 * with one description per entry, in the same order. With createWatermark each file is
	 * rewritten in place; otherwise it is only described. A quality of 0 or below becomes 60, and
	 * a value that is not an integer makes parseInt throw before any file is touched.
	 */
	public String ExtendfileInfo(String paths, boolean createWatermark, String datetimeColor, String createFileQuality){
		int quality = Integer.parseInt(createFileQuality);
		if(quality <= 0){
			quality = 60;
		}

		JSONArray files = null;
		try {
			files = new JSONArray();
			// nextValue returns whatever value the text starts with. Anything other than an array
			// is cast to JSONObject, and a failed cast or a missing fullpath is caught here, so
			// entries already processed stay in the answer.
			Object options = new JSONTokener(paths).nextValue();
			if (options instanceof JSONArray) {
				int size = ((JSONArray) options).length();
				for (int i = 0; i < size; i++) {
					JSONObject temp = ((JSONArray) options).getJSONObject(i);
					String fullpath = temp.getString("fullpath");

					if(createWatermark) {
						files.put(getWatermarkedFileInfo(fullpath, datetimeColor, quality));
					}else {
						files.put(getFileInfo(fullpath));
					}
				}
			} else {
				String fullpath = ((JSONObject) options).getString("fullpath");
				if (createWatermark) {
					files.put(getWatermarkedFileInfo(fullpath, datetimeColor, quality));
				}else {
					files.put(getFileInfo(fullpath));
				}
			}
		} catch (JSONException | ClassCastException e) {
			e.printStackTrace();
		}

		return files.toString();
	}

	/**
	 * Same parsing and ordering as the four-argument form, but watermarking goes through
	 * getWatermarkedFileInfoWithLocation with maxSize as the size limit, which keeps the photo's
	 * GPS position in the rewritten file.
	 */
	public String ExtendfileInfo(String paths, boolean createWatermark, String datetimeColor, String createFileQuality, int maxSize){
		int quality = Integer.parseInt(createFileQuality);
		if(quality <= 0){
			quality = 60;
		}

		JSONArray files = null;
		try {
			files = new JSONArray();
			Object options = new JSONTokener(paths).nextValue();
			if (options instanceof JSONArray) {
				int size = ((JSONArray) options).length();
				for (int i = 0; i < size; i++) {
					JSONObject temp = ((JSONArray) options).getJSONObject(i);
					String fullpath = temp.getString("fullpath");

					if(createWatermark) {
						files.put(getWatermarkedFileInfoWithLocation(fullpath, datetimeColor, quality, maxSize));
					}else {
						files.put(getFileInfo(fullpath));
					}
				}
			} else {
				String fullpath = ((JSONObject) options).getString("fullpath");
				if (createWatermark) files.put(getWatermarkedFileInfoWithLocation(fullpath, datetimeColor, quality, maxSize));
				else files.put(getFileInfo(fullpath));
			}
		} catch (JSONException | ClassCastException e) {
			e.printStackTrace();
		}

		return files.toString();
	}

	/**
	 * Maps the five share codes sh_facebook, sh_twitter, sh_kakaotalk, sh_kastory and sh_band to
	 * the package names of their apps. Any other code yields null, which exWNShareCaptureImage
	 * reports as no shareable app.
	 */
	private String getSharePackageName(String type){
		String pkg = null;
		if(type.equals("sh_facebook")){
			pkg = "com.facebook.katana";
		}else if(type.equals("sh_twitter")){
			pkg = "com.twitter.android";
		}else if(type.equals("sh_kakaotalk")){
			pkg = "com.kakao.talk";
		}else if(type.equals("sh_kastory")){
			pkg = "com.kakao.story";
		}else if(type.equals("sh_band")){
			pkg = "com.nhn.android.band";
		}
		return  pkg;
	}

	/**
	 * Starts the shared English recognizer with callbacks that only log progress. The first
	 * hypothesis goes to the page as SUCCESS and a recognition error as FAIL, both through
	 * onSTTCompleted. An empty result list sends nothing.
	 */
	public void exWNStartEnSTT() {
		Logger.info("ExtendWNInterface", "Enter exWNStartSTT");
		EnglishVoiceRecognizer.getInstance().start(callerObject, new EnglishVoiceRecognizer.RecognitionCallback() {
			@Override
			public void onReady() {
				Logger.info("exWNStartSTT", "exWNStartSTT onReadyForSpeech.");
			}

			@Override
			public void onSpeechStarted() {
				Logger.info("exWNStartSTT", "exWNStartSTT onDictationStart.");
			}

			@Override
			public void onRecognitionResults(EnglishVoiceRecognizer voiceRecognizer, ArrayList<String> results) {
				Logger.info("exWNStartSTT", "exWNStartSTT Results: " + results);
				if (results.size() > 0) {
					sendEnSttResult("SUCCESS", results.get(0));
				}
			}

			@Override
			public void onRecognitionError(String errorMessage) {
				sendEnSttResult("FAIL", errorMessage);
			}

			@Override
			public void onSpeechEnded() {
				Logger.info("exWNStartSTT", "exWNStartSTT onDictationFinish.");
			}
		});
	}

	/**
	 * Stops the English recognizer singleton that exWNStartEnSTT started.
	 */
	public void exWNStopEnSTT() {
		Logger.info("ExtendWNInterface", "Enter exWNStopSTT");
		EnglishVoiceRecognizer.getInstance().stop();
	}

	/**
	 * Same flow as exWNStartEnSTT on the Korean recognizer singleton, answering through
	 * sendSttResult.
	 */
	public void exWNStartSTT() {
		Logger.info("ExtendWNInterface", "Enter exWNStartSTT");
		KoreanVoiceRecognizer.getInstance().start(callerObject, new KoreanVoiceRecognizer.RecognitionCallback() {
			@Override
			public void onReady() {
				Logger.info("exWNStartSTT", "exWNStartSTT onReadyForSpeech.");
			}

			@Override
			public void onSpeechStarted() {
				Logger.info("exWNStartSTT", "exWNStartSTT onDictationStart.");
			}

			@Override
			public void onRecognitionResults(KoreanVoiceRecognizer voiceRecognizer, ArrayList<String> results) {
				Logger.info("exWNStartSTT", "exWNStartSTT Results: " + results);
				if (results.size() > 0) {
					sendSttResult("SUCCESS", results.get(0));
				}
			}

			@Override
			public void onRecognitionError(String errorMessage) {
				sendSttResult("FAIL", errorMessage);
			}

			@Override
			public void onSpeechEnded() {
				Logger.info("exWNStartSTT", "exWNStartSTT onDictationFinish.");
			}
		});
	}

	public void exWNStopSTT() {
		Logger.info("ExtendWNInterface", "Enter exWNStopSTT");
		KoreanVoiceRecognizer.getInstance().stop();
	}

	/**
	 * Builds javascript:onSTTCompleted('SUCCESS',"text") and loads it on the UI thread through the
	 * activity's WebView rather than the webView field, so callerObject must be a MainActivity.
	 * JSONObject.quote wraps the text in double quotes and escapes quotes and backslashes, so
	 * recognized text containing a quote cannot end the literal early.
	 */
	private void sendEnSttResult(final String code, final String value) {
		// 인식 결과는 JS 문자열 리터럴로 이스케이프해서 전달
		final String sendStr = String.format("javascript:onSTTCompleted('%s',%s)", code, JSONObject.quote(value));
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.info("STTManager", "BaseActivity onActivityResult sendStr : " + sendStr);
				((MainActivity) callerObject).getOrCreateWebView().loadUrl(sendStr);
			}
		});
	}

	/**
	 * Korean counterpart of sendEnSttResult; both call the same page function, onSTTCompleted,
	 * with the same escaping.
	 */
	private void sendSttResult(final String code, final String value) {
		// 인식 결과는 JS 문자열 리터럴로 이스케이프해서 전달
		final String sendStr = String.format("javascript:onSTTCompleted('%s',%s)", code, JSONObject.quote(value));
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.info("STTManager", "BaseActivity onActivityResult sendStr : " + sendStr);
				((MainActivity) callerObject).getOrCreateWebView().loadUrl(sendStr);
			}
		});
	}

	/**
	 * Speaks sentence in Korean or English with a fresh engine each time. A call made while the
	 * current engine is still speaking is dropped rather than queued. Otherwise the old engine is
	 * shut down and a new one is created, and speech starts in onInit only once that engine is
	 * ready. QUEUE_FLUSH discards anything still queued, and when the utterance ends or fails the
	 * listener stops and shuts down the engine.
	 */
	public void SentenceToSpeech(final String sentence, boolean isKorean) {
		Locale locale = isKorean ? Locale.KOREAN : Locale.ENGLISH;
		// 이미 읽는 중이면 무시
		if (tts != null && tts.isSpeaking()) {
			return;
		}
		final Locale language = locale;
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(callerObject, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					// onInit reads the tts field, which by then holds the engine created by this
					// call unless a later call has replaced it.
					tts.setLanguage(language);
					// The four-argument speak that takes an utterance ID directly exists from API
					// 21; older versions pass the ID in a parameter map.
					if (Build.VERSION.SDK_INT >= 21) {
						tts.speak(sentence, TextToSpeech.QUEUE_FLUSH, null, "");
					} else {
						HashMap<String, String> params = new HashMap<>();
						params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
						tts.speak(sentence, TextToSpeech.QUEUE_FLUSH, params);
					}
				}
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onDone(String utteranceId) {
				tts.stop();
				tts.shutdown();
			}

			@Override
			public void onError(String utteranceId) {
				tts.stop();
				tts.shutdown();
			}

			@Override
			public void onStart(String utteranceId) {
			}
		});
	}

	/**
	 * Stops and shuts down the current engine if one was ever created; before the first
	 * SentenceToSpeech call it does nothing.
	 */
	public void TtsStop() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}

	/**
	 * msg is JSON text with a CALLBACK key; missing keys or bad JSON throw JSONException to the
	 * caller. The isAvailable answer is stored in the shared fingerPrintResult field and sent as
	 * javascript:(callback('answer')) on the UI thread. The runnable reads the field when it runs,
	 * not when it is posted.
	 */
	@JavascriptInterface public void exFingerPrintSettingCheck(String msg) throws JSONException{
		JSONObject callbackmsg = new JSONObject(msg);
		String callback = callbackmsg.getString("CALLBACK");
		FingerprintAuth manager = new FingerprintAuth();
		fingerPrintResult = manager.isAvailable(callerObject);
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String script = "javascript:(" + callback + "('%s'))";
				webView.loadUrl(String.format(script,fingerPrintResult));
			}
		});
	}

	/**
	 * Same as exFingerPrintSettingCheck but stores isSupported instead of isAvailable; both
	 * methods write the same fingerPrintResult field, and each posted runnable reads it when it
	 * runs.
	 */
	@JavascriptInterface public void exFingerPrintUserCheck(String msg) throws JSONException{
		JSONObject callbackmsg = new JSONObject(msg);
		String callback = callbackmsg.getString("CALLBACK");
		FingerprintAuth manager = new FingerprintAuth();
		fingerPrintResult = manager.isSupported(callerObject);
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String script = "javascript:(" + callback + "('%s'))";
				webView.loadUrl(String.format(script,fingerPrintResult));
			}
		});
	}
	/**
	 * Authenticator started by exFingerPrinterLock, kept so exFingerPrinterLockStop can cancel
	 * that same instance.
	 */
	private FingerprintAuth fingerPrinter;
	/**
	 * Last answer from isAvailable or isSupported, read by the runnables those two methods post.
	 */
	String fingerPrintResult = "";
	/**
	 * Starts fingerprint login with the page's CALLBACK name; the outcome is reported by
	 * FingerprintAuth, not by this method. Each call replaces the held reference with a new
	 * authenticator.
	 */
	@JavascriptInterface public void exFingerPrinterLock(String msg) throws JSONException{
		JSONObject callbackmsg = new JSONObject(msg);
		String callback = callbackmsg.getString("CALLBACK");
		fingerPrinter = new FingerprintAuth();
		fingerPrinter.startLogin(callerObject, callback);
	}

	/**
	 * Cancels the running login and forgets it; with nothing running it does nothing.
	 */
	public void exFingerPrinterLockStop(){
		if(fingerPrinter!=null){
			fingerPrinter.cancel(callerObject);
			fingerPrinter = null;
		}
	}

	public void exFingerSettingMove(){
		Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
		callerObject.startActivity(intent);
	}

	/**
	 * Returns the value stored under key in defaultPref, or "-1" when absent, and then always
	 * resets request_id to "-1". Reading key request_id therefore hands out a pending value once,
	 * and later reads return "-1". commit writes synchronously, so the reset is stored before the
	 * value is returned.
	 */
	public String exGetKakaolinkInfo(String key) {

		SharedPreferences sp = callerObject.getSharedPreferences("defaultPref", 0);
		String val = sp.getString(key, "-1");
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("request_id", "-1");
		editor.commit();
		return val;
	}


	/**
	 * Generates a one-time code through the StonePASS SDK in two steps on one new SSUserManager.
	 * REGMOTP first registers num1 as SECRETKEY. GENMOTP then asks for a code with HMAC_SHA256 and
	 * PERIOD num2, and its answer is returned. A failure in either step is printed and skipped,
	 * and the method returns "" when generation throws.
	 */
	public String exMOtpNumberGenerater(String num1, String num2) {

		// Create SSUserManager instance
		SSUserManager ustmgr = new SSUserManager();

		// SDK Initialize
		ustmgr.SSInit(callerObject, null, "MOTP");

		// SDK Status Set
		try {
			JSONObject confinfo_j = new JSONObject();
			confinfo_j.put("ACMD", "REGMOTP");
			confinfo_j.put("SECRETKEY", num1);
			ustmgr.StonePASS(confinfo_j.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String rval = "";

		// SDK Status Set
		try {
			JSONObject param1_j = new JSONObject();
			param1_j.put("ACMD", "GENMOTP");
			param1_j.put("HASH_ALG", "HMAC_SHA256");
			param1_j.put("PERIOD", num2);
			rval = ustmgr.StonePASS(param1_j.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rval;

	}

	/**
	 * Answers whether a lock pattern is stored; %b prints the Boolean as true or false, so the
	 * page receives callback('true') or callback('false').
	 */
	@JavascriptInterface public void exPatternLockSettingCheck(String msg) throws JSONException{
		JSONObject callbackmsg = new JSONObject(msg);
		final String callback = callbackmsg.getString("CALLBACK");
		final Boolean hasPattern = PatternLockUtils.hasPattern(callerObject);

		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String script = "javascript:(" + callback + "('%b'))";
				webView.loadUrl(String.format(script, hasPattern));
			}
		});
	}


	/**
	 * TYPE "reset" always opens the pattern setup screen. Any other TYPE opens the confirm screen
	 * when a pattern exists and the setup screen when none does. The CALLBACK name travels as the
	 * callbackName extra, and answering the page is left to the started screen.
	 */
	@JavascriptInterface public void exPatternLockActivity(String msg) throws JSONException{
		JSONObject callbackmsg = new JSONObject(msg);
		String callback = callbackmsg.getString("CALLBACK");
		String type = callbackmsg.getString("TYPE");

		if(type.equals("reset")){
			//패턴설정페이지
			Intent intent = new Intent(callerObject, SetPatternLayoutActivity.class);
			intent.putExtra("callbackName",callback);
			callerObject.startActivity(intent);
		}else{
			boolean hasPattern = PatternLockUtils.hasPattern(callerObject);
			if(hasPattern){
				//패턴로그인페이지
				Intent intent = new Intent(callerObject, ConfirmPatternLayoutActivity.class);
				intent.putExtra("callbackName",callback);
				callerObject.startActivity(intent);
			}else{
				//패턴설정페이지
				Intent intent = new Intent(callerObject, SetPatternLayoutActivity.class);
				intent.putExtra("callbackName",callback);
				callerObject.startActivity(intent);
			}
		}


	}

	
	/*네이버 번역 api */

	@JavascriptInterface public String exWNNaverTranslate(String a,String b,String c) {
		String clientId = b;
		String clientSecret = c;

		String result = "";

		if("".equals(clientId) || "".equals(clientSecret)){
		}
		// The credentials go into static fields of TranslateTask, so they apply to every task
		// created after this call.
		TranslateTask.clientId = clientId;
		TranslateTask.clientSecret = clientSecret;
		AsyncTask<String, String, String> task = new TranslateTask();
		try
		{
			// get() blocks this call until the task finishes and returns its text; a is passed
			// with en and ko as the task's arguments. Any failure is logged and "" is returned.
			result = task.execute(a.toString(),"en", "ko").get();
		}
		catch (Exception e)
		{
			Log.e("error",e.getMessage());
		}

		return result;
	}

	public String exWNTestReturnString(String msg) {
		return "I received ["+msg+"]";
	}

	/**
	 * Runs ScreenCaptureTask; the PNG gets a time-based name in onPostExecute, and the page
	 * receives the content URI, or FAIL, through callback.
	 */
	public void  exWNScreenCapture(String fileName, String callback) {
		ScreenCaptureTask task = new ScreenCaptureTask();
		task.execute(fileName, callback);
	}

	/**
	 * doInBackground only prepares the drawing cache and passes the callback along; drawing and
	 * saving happen in onPostExecute, which AsyncTask runs on the UI thread, where the WebView may
	 * be drawn.
	 */
	private class ScreenCaptureTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strings) {
			webView.setDrawingCacheEnabled(true);
			webView.buildDrawingCache(true);

			// strings[1] is the callback name from exWNScreenCapture; it becomes the argument of
			// onPostExecute.
			return strings[1];
		}

		@Override
		protected void onPostExecute(String callback) {
			super.onPostExecute(callback);
			Date date = new Date() ;
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd_hhmmss");
			String originFile = simpleDate.format(date);

			String result = "FAIL";
			webView.setDrawingCacheEnabled(true);
			webView.buildDrawingCache(true);
			float webviewScale = webView.getResources().getDisplayMetrics().density;
			// getContentHeight is in CSS pixels, so it is multiplied by the display density to
			// cover the whole page. A 2000-unit page at density 3 gives a 6000 px tall bitmap, as
			// wide as the view.
			float yPosition = webView.getContentHeight() * webviewScale;
			Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), (int)(yPosition), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			webView.draw(canvas);

			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, originFile+".png");//파일이름
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");

			//ContentResolver를 사용해서 파일 저장하고 저장한 파일에 엑세스할 수 있는 URI 주소 받아오기
			Uri uri;
			// From API 29 the file goes to Pictures through RELATIVE_PATH and MediaStore chooses
			// where it lives. Below that the absolute path is written to DATA, and a media scan is
			// broadcast for the new URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				String relativeLocation = Environment.DIRECTORY_PICTURES;
				values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation);
				uri = callerObject.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			else{
				File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), originFile+".png");
				values.put(MediaStore.Images.Media.DATA, directory.toString());
				uri = callerObject.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				// 갤러리에 새 파일을 알림
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(uri);
				callerObject.sendBroadcast(scanIntent);
			}
			// The result becomes the content URI string only after the PNG has been fully written;
			// an IOException keeps FAIL.
			try {
				OutputStream outputStream = callerObject.getContentResolver().openOutputStream(uri);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.close();
				result = uri.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}


			// The result is the only argument, in single quotes, e.g. cb('<uri>'), and it is
			// loaded into the activity's WebView.
			final String sendStr = String.format("javascript:"+callback+"('%s')", result);

			((MainActivity) callerObject).getOrCreateWebView().loadUrl(sendStr);
		}
	}

	/**
	 * Synchronous capture that draws the full page the same way as ScreenCaptureTask. It writes
	 * fileName.png under the app's external Pictures/capture folder, creating the folder if
	 * needed, and returns that path, or FAIL on any error.
	 */
	public String   exWNScreenCapture2(String fileName) {
		String rval = "FAIL";
		String path = "";
		path = callerObject.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+ File.separator + "capture";

		webView.setDrawingCacheEnabled(true);
		webView.buildDrawingCache(true);
		float webviewScale = webView.getResources().getDisplayMetrics().density;
		float webviewHeight = ((float)webView.getContentHeight()) * webviewScale;
		Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), (int)webviewHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		webView.draw(canvas);
		File dir = new File(path);
		if(!dir.isDirectory()) {
			dir.mkdirs();
		}

		try {
			FileOutputStream fos = new FileOutputStream(new File(path, fileName+".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			webView.setDrawingCacheEnabled(false);
			fos.close();
			bitmap.recycle();
			rval = path+File.separator+fileName+".png";
		} catch (IOException e) {
			Logger.error(e);
			System.out.println("IOException occured.");
		} catch (Exception e) {
			Logger.error(e);
			System.out.println("Exception occured.");
		}

		return rval;
	}

	/**
	 * Opens the gallery screen with msg as the data extra. The selection comes back in
	 * onActivityResult under EncGalleryCodes.RESULT_CODE, carrying callback and images extras.
	 */
	public void exWNPicker(String msg) {
		Intent i = new Intent(callerObject, SafetyReportGalleryActivity.class);
		i.putExtra("data", msg);
		callerObject.startActivityForResult(i, EncGalleryCodes.REQUEST_CODE);
	}

	//Common Module

	public String   exWNGetSession() {

		// Returns the JSESSIONID cookie as ResourceUtils reports it.
		return ResourceUtils.getCookie("JSESSIONID", true);
	}

	public String   exWNFileRename(String path, String newPath) {
		String rval = "";
		try {
			File file = new File(path);
			//public으로 변경
			if(newPath.startsWith("ext://")) {
				String canonical = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES ).getCanonicalPath();
				newPath = newPath.replace( "ext://", canonical );
			}

			if(file.renameTo(new File(newPath)) == true){
				rval = newPath;
			}
		} catch (IOException e) {
			Logger.error(e);
			System.out.println("IOException occured.");
		}
		return rval;
	}

	/**
	 * Opens the plain image viewer in zoom and two-button mode; longClickFlag is passed as
	 * langType and the color as backgroundColor.
	 */
	public void exWNImageViewer(String path, String longClickFlag, String configExtraMenuPriceColorHex) {

		String filepath = path;//경로

		Intent detailIntent = new Intent(callerObject, ImageDetailsActivity.class);
		detailIntent.putExtra("imagePath", filepath);

		detailIntent.putExtra("zoomMode", true);
		detailIntent.putExtra("imageMode", true);
		detailIntent.putExtra("langType", longClickFlag);

		detailIntent.putExtra("buttonMode", "TWO_BUTTON");
		detailIntent.putExtra("backgroundColor", configExtraMenuPriceColorHex);
		callerObject.startActivity(detailIntent);

	}
	/**
	 * Chooses the viewer by the text after the last dot, compared with enc ignoring case.
	 * photo.jpg.ENC opens EncImageDetailsActivity, while photo.jpg opens ImageDetailsActivity.
	 * Both receive the same extras, including createdDate and isChangeLayout.
	 */
	public void exWNImageViewerWithCreatedDate(String path, String createdDate, String longClickFlag, String configExtraMenuPriceColorHex) {
		String filepath = path;//경로
		String strCreateDate = createdDate;
		boolean isEnc = false;

		//enc or not
		String[] fileExt = filepath.split("\\.");
		if(fileExt[fileExt.length-1].equalsIgnoreCase("enc")){
			isEnc = true;
		}

		if(isEnc){
			Intent detailIntent = new Intent(callerObject, EncImageDetailsActivity.class);
			detailIntent.putExtra("imagePath", filepath);
			detailIntent.putExtra("createdDate", strCreateDate);
			detailIntent.putExtra("isChangeLayout", true);
			detailIntent.putExtra("zoomMode", true);
			detailIntent.putExtra("imageMode", true);
			detailIntent.putExtra("buttonMode", "TWO_BUTTON");
			detailIntent.putExtra("langType", longClickFlag);

			detailIntent.putExtra("backgroundColor", configExtraMenuPriceColorHex);
			callerObject.startActivity(detailIntent);
		}else{
			Intent detailIntent = new Intent(callerObject, ImageDetailsActivity.class);
			detailIntent.putExtra("imagePath", filepath);
			detailIntent.putExtra("createdDate", strCreateDate);
			detailIntent.putExtra("isChangeLayout", true);
			detailIntent.putExtra("zoomMode", true);
			detailIntent.putExtra("imageMode", true);
			detailIntent.putExtra("buttonMode", "TWO_BUTTON");
			detailIntent.putExtra("langType", longClickFlag);

			detailIntent.putExtra("backgroundColor", configExtraMenuPriceColorHex);
			callerObject.startActivity(detailIntent);
		}
	}

	/**
	 * Reports a photo's position as {"GPSLatitude": .., "GPSLongitude": ..}. Every .enc in the
	 * path is removed first, so a.jpg.enc is read as a.jpg. The EXIF GPS tags are used when
	 * present. A UserComment of the form lat:lon with both parts nonzero fills in when there are
	 * no GPS tags or the tag latitude is 0, so 37.5:127.0 gives 37.5 and 127.0. An IOException
	 * returns {}.
	 */
	public String exWNGetExif(String path) {

		String imgPath = path;
		String enc = ".enc";
		imgPath = imgPath.replace(enc, "");
		JSONObject callbackManager = new JSONObject();

		try{
			ExifInterface exif = new ExifInterface(imgPath);

			float[] latlong = new float[2];

			boolean hasLatLong = exif.getLatLong(latlong);
			// UserComment 에 "위도:경도" 형식으로 저장된 위치 정보를 보조로 사용
			String strUserComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
			if( strUserComment != null ) {
				String[] latlongs = strUserComment.split( ":" );
				if( latlongs.length == 2 ) {
					if( Float.parseFloat( latlongs[0] ) != 0 && Float.parseFloat( latlongs[1] ) != 0 ) {
						if( hasLatLong == true ) {
							if( latlong[0] == 0 ) {
								hasLatLong = true;
								latlong[0] = Float.parseFloat( latlongs[0] );
								latlong[1] = Float.parseFloat( latlongs[1] );
							}
						}
						else {
							hasLatLong = true;
							latlong[0] = Float.parseFloat( latlongs[0] );
							latlong[1] = Float.parseFloat( latlongs[1] );
						}
					}
				}
			}

			// A latitude of exactly 0 counts as no position: both keys get NO_LATI and NO_LONG,
			// and a toast is shown.
			if(hasLatLong){
				if(latlong[0]==0){
					callbackManager.put("GPSLatitude", "NO_LATI");
					callbackManager.put("GPSLongitude", "NO_LONG");
					Toast.makeText(callerObject, "사진에 위치정보가 존재하지 않습니다.", Toast.LENGTH_LONG).show();
				}else{
					callbackManager.put("GPSLatitude", latlong[0]);
					callbackManager.put("GPSLongitude", latlong[1]);
				}
			}else{
				callbackManager.put("GPSLatitude", "NO_LATI");
				callbackManager.put("GPSLongitude", "NO_LONG");
				Toast.makeText(callerObject, "사진에 위치정보가 존재하지 않습니다.", Toast.LENGTH_LONG).show();
			}

		} catch(IOException e){
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return callbackManager.toString();
	}

	/**
	 * path is JSON text with path, latitude, longitude and callback keys. The EXIF write runs on a
	 * new thread, and the page is answered through sendResultToJs, which posts to the UI thread
	 * itself.
	 */
	public void exWNSetExif(String path) {

		ExifWriterThread thread = new ExifWriterThread(path);
		thread.start();
	}

	/**
	 * Carries the JSON text to writeGpsExif on its own thread.
	 */
	class ExifWriterThread extends Thread {
		String path;

		ExifWriterThread(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			writeGpsExif(path);
		}
	}

	/**
	 * Writes the given latitude and longitude into the file's EXIF and answers SUCCESS 0, FAIL -1
	 * on an I/O error or FAIL -2 on bad JSON. If the JSON text itself cannot be parsed, callback
	 * is still empty, so sendResultToJs sends nothing. The path is converted with
	 * PathUtils.toRealPath before it is opened.
	 */
	private void writeGpsExif(String params) {
		String callback = "";
		try{
			JSONObject callbackManager = new JSONObject(params);
			String path = callbackManager.optString("path");
			String lon = callbackManager.optString("longitude");
			String lat = callbackManager.optString("latitude");
			callback = callbackManager.optString("callback");

			String realPath = PathUtils.toRealPath(callerObject, path);

			double longitude = Double.parseDouble(lon);
			double latitude = Double.parseDouble(lat);

			ExifInterface exif = new ExifInterface(realPath);

			// 도/분/초(1/1000 단위) 형식으로 변환
			int latDegree = (int) Math.floor(latitude);
			// Same degree, minute and thousandth-of-a-second split as in
			// getWatermarkedFileInfoWithLocation, here in double precision.
			int latMinute = (int) Math.floor((latitude - latDegree) * 60.0);
			double latSecond = (latitude - (latDegree + latMinute / 60.0)) * 3600000.0;

			int lonDegree = (int) Math.floor(longitude);
			// For example, longitude 126.978 gives 126 degrees and floor(0.978*60) = 58 minutes.
			// The seconds are (126.978 - 126.9667)*3600000, about 40800, so the tag reads
			// 126/1,58/1,40800/1000.
			int lonMinute = (int) Math.floor((longitude - lonDegree) * 60.0);
			double lonSecond = (longitude - (lonDegree + lonMinute / 60.0)) * 3600000.0;

			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latDegree + "/1," + latMinute + "/1," + latSecond + "/1000");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lonDegree + "/1," + lonMinute + "/1," + lonSecond + "/1000");

			// Strictly positive latitude is N and anything else S; longitude below uses E and W in
			// the same way.
			if (latitude > 0)
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			else
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");

			if (longitude > 0)
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			else
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");

			exif.saveAttributes();

			sendResultToJs(callback, "SUCCESS", 0);
			exWNGetExif(path);

		} catch (IOException e) {
			DebugLog.debug("PictureActivity" + e.getLocalizedMessage());
			sendResultToJs(callback, "FAIL", -1);
		}catch (JSONException e) {
			e.printStackTrace();
			sendResultToJs(callback, "FAIL", -2);
		}
	}

	/**
	 * Opens path in another app through a content URI from the kr.go.galrovel.provider
	 * FileProvider, with read permission granted to the receiver. The MIME type comes from the
	 * extension, e.g. report.PDF gives application/pdf. If no installed app resolves the intent, a
	 * toast naming the path is shown instead.
	 */
	public void exWNViewFile(String path) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		Uri uri = FileProvider.getUriForFile(callerObject, "kr.go.galrovel.provider", new File(path));
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String ext = getExtension(path);

		if (ext.equalsIgnoreCase("mp3")) {
			i.setDataAndType(uri, "audio/*");
		} else if (ext.equalsIgnoreCase("mp4")) {
			i.setDataAndType(uri, "video/*");
		} else if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
				|| ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("png")
				|| ext.equalsIgnoreCase("bmp")) {
			i.setDataAndType(uri, "image/*");
		} else if (ext.equalsIgnoreCase("txt")) {
			i.setDataAndType(uri, "text/*");
		} else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
			i.setDataAndType(uri, "application/msword");
		}else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
			i.setDataAndType(uri, "application/vnd.ms-excel");
		}else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
			i.setDataAndType(uri, "application/vnd.ms-powerpoint");
		} else if (ext.equalsIgnoreCase("pdf")) {
			i.setDataAndType(uri, "application/pdf");
		} else if (ext.equalsIgnoreCase("hwp")) {
			i.setDataAndType(uri, "application/haansofthwp");
		}
		PackageManager pm = callerObject.getPackageManager();
		List<ResolveInfo> appList = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
		if (appList.size() == 0) {
			Toast.makeText(callerObject, path+" 을 확인할 수 있는 앱이 설치되지 않았습니다.",
					Toast.LENGTH_SHORT).show();
		} else {
			callerObject.startActivity(i);
		}
	}

	/**
	 * Returns the text after the last dot, e.g. a/b.tar.gz gives gz; with no dot lastIndexOf is
	 * -1, so the whole path comes back.
	 */
	public String getExtension(String path) {
		return path.substring(path.lastIndexOf(".") + 1, path.length());

	}

	/**
	 * Reports whether location is switched on. From KitKat the LOCATION_MODE setting decides: any
	 * mode other than OFF counts as on, and a missing setting as off. Before KitKat any non-empty
	 * list of allowed providers counts as on.
	 */
	public boolean exWNGPSCheck() {
		DebugLog.debug("");

		boolean enabled = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			try {
				int locationMode = Settings.Secure.getInt(callerObject.getContentResolver(), Settings.Secure.LOCATION_MODE);
				enabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		} else{
			String locationProviders = Settings.Secure.getString(callerObject.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			DebugLog.debug(""+!TextUtils.isEmpty(locationProviders));
			return !TextUtils.isEmpty(locationProviders);
		}

		return enabled;
	}

	/**
	 * Client used for the settings check; each exWNGpsOn disconnects the previous one and builds a
	 * fresh client.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * Asks the system to switch location on if needed, answering callback with SUCCESS 0, CANCEL
	 * -1 or FAIL -2. The new client is connected before requestLocationSettings hands it to the
	 * settings API.
	 */
	public void exWNGpsOn(String callback) {
	 	if(googleApiClient!=null) googleApiClient.disconnect();
	 	googleApiClient = buildApiClient();
	 	if(googleApiClient!=null) googleApiClient.connect();
	 	requestLocationSettings(callback);
	}

	private GoogleApiClient buildApiClient() {
		return new GoogleApiClient.Builder(callerObject)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * Request code of the resolution dialog; onActivityResult recognizes the dialog's answer by
	 * it.
	 */
	protected static final int REQUEST_CHECK_SETTINGS = 1;

	/**
	 * Callback for the resolution dialog's answer, set by requestLocationSettings and read by
	 * onActivityResult when REQUEST_CHECK_SETTINGS returns; each exWNGpsOn call overwrites it.
	 */
	static String pendingCallback = "";

	/**
	 * Checks whether the device settings satisfy a high-accuracy request with a 2000 ms interval
	 * and a 500 ms fastest interval. The callback is stored in pendingCallback for the dialog path
	 * and also given to LocationSettingsCallback for direct answers.
	 */
	private void requestLocationSettings(String callback) {
		pendingCallback = callback;
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(2000);
		mLocationRequest.setFastestInterval(500);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);

		// 위치 설정 변경 다이얼로그를 항상 표시
		builder.setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result =
				LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
		result.setResultCallback(new LocationSettingsCallback(this, callback));
	}

	/**
	 * Reports the outcome of a location-settings check to the script function named callbackName.
	 */
	static class LocationSettingsCallback implements ResultCallback<LocationSettingsResult> {
		/**
		 * Bridge used to reach the activity and sendResultToJs.
		 */
		final ExtendWNInterface outer;
		/**
		 * Script function that receives the SUCCESS or FAIL answer.
		 */
		final String callbackName;

		LocationSettingsCallback(final ExtendWNInterface extendInterface, final String cb) {
			super();
			this.outer = extendInterface;
			this.callbackName = cb;
		}

		@Override
		public void onResult(LocationSettingsResult result) {
			Status status = result.getStatus();
			switch (status.getStatusCode()) {
				// Success is reported on the UI thread.
				case CommonStatusCodes.SUCCESS:
					outer.callerObject.runOnUiThread(new SuccessRunnable(this));
					return;
				// RESOLUTION_REQUIRED shows the system dialog with request code REQUEST_CHECK_SETTINGS, and that
				// result goes to the activity, not to this callback.
				case CommonStatusCodes.RESOLUTION_REQUIRED:
					try {
						status.startResolutionForResult(outer.callerObject, REQUEST_CHECK_SETTINGS);
						return;
					} catch (IntentSender.SendIntentException e) {
						// If the dialog cannot be launched, the page is told FAIL -2, the same
						// answer as when the settings cannot be changed.
						outer.sendResultToJs(this.callbackName, "FAIL", -2);
						return;
					}
				// SETTINGS_CHANGE_UNAVAILABLE means the settings cannot be changed, and it is reported as FAIL -2.
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					outer.sendResultToJs(this.callbackName, "FAIL", -2);
					return;
				// Any other code sends nothing back to the script.
				default:
					return;
			}
		}

		/**
		 * Sends "SUCCESS" with code 0 to the stored callback. It is posted to the UI thread by the
		 * enclosing callback.
		 */
		static class SuccessRunnable implements Runnable {
			/**
			 * Gives the runnable both the bridge and the callback name.
			 */
			final LocationSettingsCallback locationCallback;

			SuccessRunnable(final LocationSettingsCallback callback) {
				super();
				this.locationCallback = callback;
			}

			@Override
			public void run() {
				this.locationCallback.outer.sendResultToJs(this.locationCallback.callbackName, "SUCCESS", 0);
			}
		}
	}

	public String exWNGetManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * Returns the device's line-1 number with +82 turned into a leading 0, e.g. +8210xxxxxxxx
	 * becomes 010xxxxxxxx. A missing permission, an unknown number or any other failure returns
	 * "".
	 */
	public String exWNGetPhoneNumber() {
		String rval = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) callerObject.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager.getLine1Number() != null){
				rval = telephonyManager.getLine1Number().replace("+82", "0");
			}
		} catch (SecurityException e) {
			Logger.error(e);
			System.out.println("Exception occured.");
		} catch (Exception e) {
			Logger.error(e);
			System.out.println("Exception occured.");
		}
		return rval;
	}

	public int isTimeAutoMatic() {
		//Return non-zero value if time is set automatically.
		//However, zero value means a time set manually.
		int timeAuto = 0;
		// AUTO_TIME is read from Settings.Global from API 17 and from Settings.System before; both
		// reads give 0, meaning manual, when the setting is missing.
		if(Build.VERSION.SDK_INT >= 17) {
			// 안드로이드 4.2 버전 이상에서 사용가능
			timeAuto = Settings.Global.getInt(callerObject.getContentResolver(),
					Settings.Global.AUTO_TIME, 0);
		}else {
			timeAuto = Settings.System.getInt(callerObject.getContentResolver(),
					Settings.System.AUTO_TIME, 0);
		}

		return timeAuto;
	}

	public void showTimeSetting() {

		Intent intent	= new Intent(Settings.ACTION_DATE_SETTINGS);
		callerObject.startActivity(intent);
	}

	/**
	 * Converts a file's EXIF orientation to clockwise degrees: ROTATE_90, ROTATE_180 and
	 * ROTATE_270 give 90, 180 and 270. A missing tag (-1), normal or mirrored orientations and any
	 * read error give 0.
	 */
	public int getExifRotation(String originfile) {
		int degree = 0;// 디폴트 0도

		try {
			ExifInterface exif = new ExifInterface(originfile);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			switch (exifOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return degree;
	}

	public void getAvailableStorage()
	{
		StatFs stat2 = new StatFs(Environment.getDataDirectory().getPath());
		long availablesize2 = stat2.getBlockSizeLong() * stat2.getAvailableBlocksLong();

		if (availablesize2 >= 1024)
			availablesize2 = availablesize2/1024;

		String RamSize = Long.toString(availablesize2);


		File ext = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(ext.getPath());
		long availablesize = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();

		if (availablesize >= 1024)
			availablesize = availablesize/1024;

		String ExternalSize = Long.toString(availablesize);
	}

	/**
	 * Returns false when all eight location, phone, storage, camera and audio permissions are
	 * already granted. Otherwise it requests all eight at once with code 255 and returns true, so
	 * true means a request was made.
	 */
	public boolean setMapPermission() {

		if (ContextCompat.checkSelfPermission(callerObject, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(callerObject, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(callerObject, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(callerObject, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(callerObject, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(callerObject, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(callerObject, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(callerObject, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		this.requestPermissions();
		return true;
	}

	public void testMatcher(){

		String sd = "/storage/9016-4EF8/Camera/aaa/20161015_133254.jpg";
		Log.e("NAVITE_INTERFACE", "testMatcher: "+Pattern.compile("/storage/..*/DCIM/Camera/..*").matcher(sd).matches() );
	}

	// 가장 최근에 찍힌 갤러리 이미지를 삭제
	public void wnExRemoveGallery() {
		// Images are sorted newest first by datetaken, so the first row is the latest photo; its
		// _data path goes to deleteMediaByPath, which removes every row with that path.
		String[] projection = {"bucket_id", "bucket_display_name", "datetaken", "_data", "isprivate"};
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = callerObject.getContentResolver().query(uri, projection, null, null, "datetaken DESC");
		if (cursor.moveToFirst()) {
			int bucketNameColumn = cursor.getColumnIndex("bucket_display_name");
			int dateTakenColumn = cursor.getColumnIndex("datetaken");
			int dataColumn = cursor.getColumnIndex("_data");
			int bucketIdColumn = cursor.getColumnIndex("bucket_id");
			cursor.getString(dataColumn);
			String bucketName = cursor.getString(bucketNameColumn);
			String dateTaken = cursor.getString(dateTakenColumn);
			String data = cursor.getString(dataColumn);
			DebugLog.debug(bucketName + ":" + dateTaken + ":" + data + ":" + (long) cursor.getInt(bucketIdColumn));
			deleteMediaByPath(data, callerObject.getApplicationContext());
		}
		cursor.close();
	}

	/**
	 * Same eight permissions as setMapPermission, requested with code 255, the code reqPermission
	 * also uses.
	 */
	private void requestPermissions() {
        String Permission[] = {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO
        };
		ActivityCompat.requestPermissions(callerObject, Permission, 255);
	}

	/**
	 * When Build.MANUFACTURER exactly matches the lowercase string checked here, the package named
	 * below is opened with ACTION_VIEW; on any other device the battery saver settings open.
	 */
	public void exWNGoSettingsDisplay(){
		if(Build.MANUFACTURER.equals("samsung")){
			callerObject.startActivity(new Intent(Intent.ACTION_VIEW).setPackage("com.samsung.android.lool"));
		}else {
			Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
			callerObject.startActivity(intent);
		}
	}

	public void callShow(){
		Intent intent = new Intent(callerObject, ShowNoticeMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", "notice");
		callerObject.startActivity(intent);
	}

	/**
	 * OverlaySettingActivity starts only on API 29 and above, and only while overlay permission is
	 * missing; otherwise nothing happens.
	 */
	public void checkDrawOverlayPermission() {
		if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(callerObject)) {
			Intent intent = new Intent(callerObject, OverlaySettingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			callerObject.startActivity(intent);
		}
	}

	/**
	 * Returns a frame thumbnail of the video as a data:image/png;base64 URI. createVideoThumbnail
	 * returns null when no frame can be read, and the exception that follows is caught, so the
	 * answer is then "".
	 */
	public String exWNGetThumnailPath(String strOriginPath){

		Bitmap bitmap = null;
		String encodedString = "";
		try {
			bitmap = ThumbnailUtils.createVideoThumbnail(strOriginPath, MediaStore.Images.Thumbnails.MINI_KIND);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

			byte[] byteArray = byteArrayOutputStream.toByteArray();
			encodedString = "data:image/png;base64," + Base64.encodeToString(byteArray, 0);

		}catch (Exception e){
			Logger.error(e);
			System.out.println("Exception occured.");
		}

		return encodedString;
	}

	//홈페이지 오픈
	public void openHomePage(String url) {
		// url is parsed as is and opened by whichever app handles ACTION_VIEW for it, in a new
		// task.
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callerObject.startActivity(intent);
	}

	/**
	 * Asks for one permission with the shared request code 255; the answer goes to the activity's
	 * permission callback.
	 */
	public void reqPermission(String permStr){
		Log.e("reqPermission", permStr);
		ActivityCompat.requestPermissions(callerObject, new String[]{permStr}, 255);
	}

	/**
	 * Returns the system's rationale hint for permStr, which is false both before the first
	 * request and after the user has chosen not to be asked again.
	 */
	public boolean showRationale(String permStr){
		boolean isRation = ActivityCompat.shouldShowRequestPermissionRationale(callerObject, permStr);
		Log.e("showRationale", String.valueOf(isRation) );
		return isRation;
	}

	/**
	 * True when permStr is not yet granted.
	 */
	public boolean needPermission(String permStr){
		return ContextCompat.checkSelfPermission(callerObject, permStr) != PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Opens this app's page in system settings; NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
	 * screen off the back stack and out of the recents list once the user leaves it.
	 */
	public void startInstalledAppDetailsActivity() {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + callerObject.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		callerObject.startActivity(intent);
	}

	public void wnCBSecurityKeyboard(Intent intent){
	}


	/**
	 * Sends the last known position as {"latitude": .., "longitude": ..} to callback through
	 * BaseActivity.callJavascript, with both values -1 when no fix is cached. The listener is tied
	 * to the activity, so if the activity stops before the answer arrives the listener is removed
	 * and nothing is sent.
	 */
	public void getLastLocations(String callback){

		FusedLocationProviderClient fusedLocationClient;
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(callerObject);
		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(callerObject, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						double latitude = -1;
						double longitude = -1;
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}

						JSONObject temp = new JSONObject();
						try {
							temp.put("latitude", latitude);
							temp.put("longitude", longitude);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						BaseActivity at = (BaseActivity) callerObject;
						at.callJavascript(temp.toString(), callback);
					}
				});

	}

	/**
	 * Answers exactly like getLastLocations; it also reads the cached last location instead of
	 * requesting a new fix.
	 */
	public void getCurrentLocation(String callback){

		FusedLocationProviderClient fusedLocationClient;
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(callerObject);
		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(callerObject, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						double latitude = -1;
						double longitude = -1;
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}

						JSONObject temp = new JSONObject();
						try {
							temp.put("latitude", latitude);
							temp.put("longitude", longitude);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						BaseActivity at = (BaseActivity) callerObject;
						at.callJavascript(temp.toString(), callback);
					}
				});

	}

	/**
	 * Request code for the permission request made by requestUserPermissions.
	 */
	public static final int PERMISSION_REQUEST_CODE = 1002;
    /**
     * options text from the last requestUserPermissions call on API 23 and above, kept in a static
     * field.
     */
    public static String optionsForAlertDialog;
    /**
     * From API 23 on, stores options and, if any of nine permissions is denied, requests a
     * version-specific set with code 1002. API 29 and above ask for READ_PHONE_NUMBERS and
     * ACCESS_MEDIA_LOCATION but not READ_PHONE_STATE; lower versions ask for READ_PHONE_STATE but
     * neither of the other two. When everything is granted, the responseCallback named in options
     * gets {"result":"null"} at once. Below API 23 nothing is done.
     */
    public void requestUserPermissions(String options) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ExtendWNInterface.optionsForAlertDialog = options;
			// -1 is PackageManager.PERMISSION_DENIED, so a single denied permission is enough to
			// trigger the request.
			if (ContextCompat.checkSelfPermission(callerObject, Manifest.permission.ACCESS_COARSE_LOCATION) == -1
					|| ContextCompat.checkSelfPermission(callerObject, Manifest.permission.ACCESS_FINE_LOCATION) == -1
					|| ContextCompat.checkSelfPermission(callerObject, Manifest.permission.READ_PHONE_STATE) == -1
					|| ContextCompat.checkSelfPermission(callerObject, Manifest.permission.READ_PHONE_NUMBERS) == -1
					|| ContextCompat.checkSelfPermission(callerObject, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1
					|| ContextCompat.checkSelfPermission(callerObject, Manifest.permission.READ_EXTERNAL_STORAGE) == -1
					|| ContextCompat.checkSelfPermission(callerObject, Manifest.permission.CAMERA) == -1
					|| ContextCompat.checkSelfPermission(callerObject, Manifest.permission.ACCESS_MEDIA_LOCATION) == -1
					|| ContextCompat.checkSelfPermission(callerObject, Manifest.permission.RECORD_AUDIO) == -1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					String permission[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.READ_PHONE_NUMBERS,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.CAMERA,
							Manifest.permission.ACCESS_MEDIA_LOCATION,
							Manifest.permission.RECORD_AUDIO
					};
					ActivityCompat.requestPermissions(callerObject, permission, PERMISSION_REQUEST_CODE);
				} else {
					String permission[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.CAMERA,
							Manifest.permission.RECORD_AUDIO
					};
					ActivityCompat.requestPermissions(callerObject, permission, PERMISSION_REQUEST_CODE);
				}
			} else {
				JSONObject temp = new JSONObject();
				String callback = "";
				try {
					JSONObject callbackJsonObj = new JSONObject(options);
					callback = callbackJsonObj.getString("responseCallback");
					temp.put("result", "null");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				BaseActivity at = (BaseActivity) callerObject;
				at.callJavascript(temp.toString(), callback);
			}

		}
    }

	public String getSystemLang(){
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Sets the JVM default locale, which getSystemLang then reports, so changeLanguage("en") makes
	 * it return en. The same locale is also pushed into the activity's resources so later string
	 * lookups use that language.
	 */
	public void changeLanguage(String lang){

		Locale newLocale= new Locale(lang);
		Locale.setDefault(newLocale);
		Configuration config = new Configuration();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			config.setLocale(newLocale);
		}else {
			config.locale = newLocale;
		}
		config.locale = newLocale;

		// createConfigurationContext 는 새 context 만 돌려주므로, 앱의 언어는 모든 버전에서 이렇게 바꾼다
		callerObject.getResources().updateConfiguration(config, callerObject.getResources().getDisplayMetrics());
	}

	/**
	 * filename lists names separated by !, and an empty marker file name.txt is created for each
	 * in files/media/photo, e.g. a!b creates a.txt and b.txt. An existing marker is left as is,
	 * and a failure such as a missing folder is printed before the next name is tried.
	 */
	public void saveReportedPhotoInfo(String filename){

		//저장경로
		File photosDir = new File(callerObject.getFilesDir(), "media/photo");
		String[] photoNameList = filename.split("!");
		for(int i = 0; i < photoNameList.length; i++){
			File saveFile = new File(photosDir + File.separator + photoNameList[i]+".txt");
			try{
				saveFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Resets the push badge count to 0 through PushHandler. On API 26 and above it also cancels
	 * all of this app's notifications and returns CLEAR_OREO; otherwise it returns CLEAR_NORMAL.
	 */
	public String clearBadge() {
		PushHandler.getInstance().initBadgeNo(callerObject.getApplicationContext(), "0");
		PushHandler.getInstance().updateBadgeCount(callerObject, "0");
		String rval = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rval = "CLEAR_OREO";
			NotificationManager notificationManager = (NotificationManager) callerObject.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
        } else {
            rval = "CLEAR_NORMAL";
        }
		return rval;
    }

	/**
	 * Stored in defaultPref, the same preferences file exGetKakaolinkInfo reads; commit writes
	 * synchronously.
	 */
	public void setBackgroundMode(String backgroundMode) {

		SharedPreferences sp = callerObject.getSharedPreferences("defaultPref",0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("backgroundMode", backgroundMode);
		editor.commit();
	}

	public int extendShouldOverrideUrlLoading(WebView view, String url){
		return URL_LOADING_RETURN_STATUS_NONE;
	}

	public void onExtendPageStarted(WebView view, String url, Bitmap favicon){
		Logger.debug("", ">>> 여기는 ExtendWNInterface onPageStarted입니다!!!");
	}

	public void onExtendPageFinished(WebView view, String url){
		Logger.debug("", ">>> 여기는 ExtendWNInterface onPageFinished!!!");
	}

	public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data){
		Logger.debug("", ">>> 여기는 ExtendWNInterface onExtendActivityResult!!!  requestCode => [ " + requestCode + " ], resultCode => [ " + resultCode + " ]");
	}


	public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event){
		return false;
	}

	/**
	 * Shares an image to the app chosen by snsCode. An unknown code shows a toast, and a missing
	 * app opens its store page through ShareHelper. The facebook code decodes filename as a
	 * content URI with ImageDecoder and shows the share dialog with that bitmap. Every other code
	 * sends ACTION_SEND with the URI as EXTRA_STREAM and adds msg as text, except for
	 * sh_kakaotalk.
	 */
	public void exWNShareCaptureImage(String snsCode, String filename, String msg) {

		String packageName = getSharePackageName(snsCode);

		if(TextUtils.isEmpty(packageName)) {
			Toast.makeText(callerObject, "공유가능한 앱이 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!ShareHelper.isInstalled(callerObject, packageName)) {
			ShareHelper.openMarket(callerObject, packageName);
			return;
		}
		if ("com.facebook.katana".equals(packageName)) {

			FacebookDialogBase<ShareContent<?, ?>, Sharer.Result> shareDialog = new ShareDialog(callerObject);
			if(ShareDialog.canShow(ShareLinkContent.class)) {
				String shareImagePath = filename;
				ImageDecoder.Source source = ImageDecoder.createSource(callerObject.getContentResolver(), Uri.parse(shareImagePath));
				Bitmap shareImage = null;
				try {
					shareImage = ImageDecoder.decodeBitmap(source);
				} catch (IOException e) {
					e.printStackTrace();
				}

				SharePhotoContent content = new SharePhotoContent.Builder()
						.addPhoto(new SharePhoto.Builder().setBitmap(shareImage).build())
						.build();
				shareDialog.show(content);
			}
		} else {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setPackage(packageName);
			share.setType("image/*");
			if( !TextUtils.isEmpty(msg) && !snsCode.equals("sh_kakaotalk")) {
				share.putExtra(Intent.EXTRA_TEXT, msg);
			}
			Uri uri = Uri.parse(filename);
			share.putExtra(Intent.EXTRA_STREAM, uri);
			callerObject.startActivity(share);
		}
	}

	/**
	 * Shows the share dialog for a link: the quote is [app name], a newline and title, body is the
	 * shared URL, and hashTag is attached. Nothing is shown when the dialog cannot display link
	 * content.
	 */
	public void exWNShareFacebook(String title, String body, String imageUrl, String hashTag){

		FacebookSdk.sdkInitialize(callerObject.getApplicationContext());
		String title_text = "[" + callerObject.getString(R.string.app_name) + "]";
		title_text += "\n";
		String caption = title_text+title;
		FacebookDialogBase<ShareContent<?, ?>, Sharer.Result> shareDialog = new ShareDialog(callerObject);
		if(ShareDialog.canShow(ShareLinkContent.class)) {
			String caption_title = caption;
			ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder()
					.setQuote(caption_title)
					.setContentUrl(Uri.parse(body))
					.setShareHashtag(new ShareHashtag.Builder()
							.setHashtag(hashTag)
							.build());

			// The share SDK has no image field for a link: Facebook shows the image of the linked page.
			ShareContent linkContent = linkContentBuilder.build();
			shareDialog.show(linkContent);
		}
	}

	/**
	 * Shares title, body and an optional tag joined by newlines. Without the app installed, a
	 * tweet web intent with the URL-encoded text is opened with ACTION_VIEW. With it installed,
	 * ACTION_SEND targets the app, and a non-empty imageUrl is downloaded synchronously, saved
	 * through ImageSaver and attached as EXTRA_STREAM.
	 */
	public void exWNShareTwitter(String title, String body, String imageUrl, String tag){

		String content = title+"\n"+body;
		if(!TextUtils.isEmpty(tag)) content += "\n"+tag;

		if(!ShareHelper.isInstalled(callerObject, "com.twitter.android")){
			String tweetUrl = null;
			try {
				tweetUrl = String.format("http://twitter.com/intent/tweet?text=%s&url=%s", URLEncoder.encode(content, "UTF-8"), URLEncoder.encode("", "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
			callerObject.startActivity(intent);
		}else {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setPackage("com.twitter.android");
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_TEXT, content);

			if(!TextUtils.isEmpty(imageUrl)){
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(callerObject).build();
				ImageLoader.getInstance().init(config);
				Bitmap bt = ImageLoader.getInstance().loadImageSync(imageUrl);
				String path = ImageSaver.saveBitmap(bt);
				Uri uri = Uri.parse(path);
				share.putExtra(Intent.EXTRA_STREAM, uri);
			}
			callerObject.startActivity(share);
		}
	}

	/**
	 * Without the app installed, its store page opens. Otherwise a storylink posting URI is built.
	 * post is the URL-encoded title, newline, body and optional footer. appid is the package name
	 * and appver the key hash from ShareHelper. urlinfo is a literal holding title [app name],
	 * desc set to the encoded title, and imageurl when imageUrl is given.
	 */
	public void exWNShareKakaostory(String title, String body, String imageUrl, String footerDesc) {

		if (!ShareHelper.isInstalled(callerObject, "com.kakao.story")) {
			ShareHelper.openMarket(callerObject, "com.kakao.story");
		}else {

			String strtmp = title+"\n"+body;

			if(!TextUtils.isEmpty(footerDesc)) strtmp += "\n"+footerDesc;

			String content = null;
			try {
				content = URLEncoder.encode(strtmp, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				// title is replaced by its encoded form here, and that encoded form is what goes
				// into desc below.
				title = URLEncoder.encode(title, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String APPID = callerObject.getPackageName(); //android :package 명
			String APPVER = ShareHelper.getKeyHash(callerObject);
			String APPNAME = callerObject.getString(R.string.app_name);

			//urlinfo 구성요소
			String jsonTitle = "title:'[" + callerObject.getString(R.string.app_name) + "]'";
			String jsonDesc = "desc:'" + title + "'";
			String newUrlInfo = "{"+jsonTitle+","+jsonDesc;

			//대표이미지 프로퍼티 추가처리
			if(!TextUtils.isEmpty(imageUrl)){
				String jsonImageUrls = "imageurl:['" + imageUrl + "']";

				newUrlInfo += ","+jsonImageUrls;
			}

			newUrlInfo += "}";

			// 스토리 공유하기
			String urlInfo = String.format("storylink://posting?post=%s&appid=%s&appver=%s&apiver=1.0&appname=%s&urlinfo=%s", content, APPID, APPVER, APPNAME, newUrlInfo);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlInfo));
			callerObject.startActivity(intent);
		}

	}

	public void exWNShareKakaotalk(String title, String body, String imageUrl) {

		if (!ShareHelper.isInstalled(callerObject, "com.kakao.talk")) {
			ShareHelper.openMarket(callerObject, "com.kakao.talk");
		}
	}

	/**
	 * A missing launch intent is turned into ActivityNotFoundException so that case reaches the
	 * store-page branch and returns. Otherwise the post screen opens through the bandapp
	 * create/post URI, with text and title encoded by Uri.encode, so a space becomes %20.
	 */
	public void exWNShareBand(String title, String body) {

		try {
			Intent intent = callerObject.getPackageManager().getLaunchIntentForPackage("com.nhn.android.band");
			if (intent == null) throw new ActivityNotFoundException();
		} catch (ActivityNotFoundException e) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.band"));
			callerObject.startActivity(marketIntent);
			return;
		} catch (Exception e) {
			Logger.error(e);
			System.out.println("Exception occured.");
		}

		String content = Uri.encode(body);

		Uri uri = Uri.parse("bandapp://create/post?text="+content+"&title="+Uri.encode(title));

		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		callerObject.startActivity(it);
	}

	/**
	 * Starts DocumentViewerActivity with the five strings as the origin, url, fileName, showMsg
	 * and storagePos extras.
	 */
	public void exWNShowDocumentViewer(String strOrigin, String strUrl, String strFileNm, String strDownMsg, String strStoreFolderMsg){
		Intent intent = new Intent(callerObject, DocumentViewerActivity.class);

		intent.putExtra("origin", strOrigin);
		intent.putExtra("url", strUrl);
		intent.putExtra("fileName", strFileNm);
		intent.putExtra("showMsg", strDownMsg);
		intent.putExtra("storagePos", strStoreFolderMsg);
		callerObject.startActivity(intent);
	}

	/**
	 * Same extras as exWNShowDocumentViewer without origin, passed to TransparentActivity.
	 */
	public void exWNDownloadFile(String strUrl, String strFileNm, String strDownMsg, String strStoreFolderMsg){
		Intent intent = new Intent(callerObject, TransparentActivity.class);
		intent.putExtra("url", strUrl);
		intent.putExtra("fileName", strFileNm);
		intent.putExtra("showMsg", strDownMsg);
		intent.putExtra("storagePos", strStoreFolderMsg);
		callerObject.startActivity(intent);
	}

	/**
	 * origin is JSON text. link becomes both the origin and url extras, while fileName, folderMsg
	 * and downloadMsg map to fileName, storagePos and showMsg. optString gives "" for missing
	 * keys; text that is not JSON is printed and nothing opens.
	 */
	public void exWNDisplayAttachFiles(String origin) {
		try {
			JSONObject obj =  new JSONObject(origin);
			String link = obj.optString("link");
			String strFileNm = obj.optString("fileName");
			String strPath = obj.optString("folderMsg");
			String strDownMsg = obj.optString("downloadMsg");

			Intent detailIntent = new Intent(callerObject, ActivityForImageView.class);
			detailIntent.putExtra("origin", link);
			detailIntent.putExtra("url", link);
			detailIntent.putExtra("fileName", strFileNm);
			detailIntent.putExtra("showMsg", strDownMsg);
			detailIntent.putExtra("storagePos", strPath);
			callerObject.startActivity(detailIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the first run of digits in the text to setCertNumbers, so code 123456 sent gives
	 * setCertNumbers('123456'); text without digits sends nothing.
	 */
	public void setCertificateNumbers(String certificateNumbers) {

		Pattern pattern = Pattern.compile("\\d+");
		Matcher matcher = pattern.matcher(certificateNumbers);
		if(matcher.find()) {
			String certNumber = matcher.group(0);
			String jsStr = "javascript:setCertNumbers('" + certNumber + "')";
			((MainActivity) callerObject).getOrCreateWebView().loadUrl(jsStr);

		}

	}

	public void setPhoneNumber() {
		((MainActivity) callerObject).getOrCreateWebView().loadUrl("javascript:setPhoneNumber()");
	}

	public void openMemeberProcessingPage() {
		Intent intent = new Intent(callerObject, MemberProcessingActivity.class);
		callerObject.startActivity(intent);
	}


	/**
	 * Two-argument form: sends body as plain text straight to the app by package, and if no
	 * activity accepts it the store page opens instead.
	 */
	public void exWNShareKakaostory(String title, String body) {

		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.setPackage("com.kakao.story");
			callerObject.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id=com.kakao.story"));
			callerObject.startActivity(marketIntent);
		} catch (Exception e) {
			Logger.error(e);
			System.out.println("Exception occured.");
		}
	}

	/**
	 * Adds the given id through PlusFriendService; a KakaoException is only logged.
	 */
	public void openFriendPlus(String id){

		try {
			PlusFriendService.getInstance().addFriend(callerObject, id);

		} catch (KakaoException e) {
			Log.i("ExtendWnInterface", "openFriendPlus error msg:" + e.getMessage());
		}


	}
	/**
	 * Dispatches on the exact snsName to a share class built with action and returns its answer.
	 * kakao and kakaoShare both go to KakaoShare, and any other name returns NOT_SUPPORT.
	 */
	public String exWNSns(String snsName, String action, String data) {

		if( snsName.equals("line") ) return new LineShare(action).share(callerObject, data);
		if( snsName.equals("band") ) return new BandShare(action).share(callerObject, data);
		if( snsName.equals("kakao") ) return new KakaoShare(action).share(callerObject, data);
		if( snsName.equals("kakaoShare") ) return new KakaoShare(action).share(callerObject, data);

		return "NOT_SUPPORT";
	}

	/**
	 * YES when power saving is on. Below Lollipop the check is not made and NO is returned.
	 */
	public String exWNGetPowerMode() {
		String result = "NO";

		boolean Powser = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			PowerManager powerManager = (PowerManager) callerObject.getSystemService(Context.POWER_SERVICE);
			Powser = powerManager.isPowerSaveMode();

			if(Powser) result = "YES";
			else 		result = "NO";
		}

		return result;
	}

	/**
	 * Opens the camera screen with options. The answer returns to onActivityResult matched by
	 * ActivityForTakingPictures.resultCode and is read from its result, callback, imagePath,
	 * saveDate, filename and size extras.
	 */
	public void takePicture(String options) {

		Intent i = new Intent(callerObject, ActivityForTakingPictures.class);
		i.putExtra("options", options);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		callerObject.startActivityForResult(i, ActivityForTakingPictures.requestCode);
	}

	/**
	 * Hands the upload to ActivityForSubmitReport; its answer is matched in onActivityResult by
	 * ActivityForSubmitReport.RESULT_CODE and carries result, callback and sttemntNo.
	 */
	public void submitDataToServer(String filesToUpload, String userInputData, String callback, String urlToSaveFile, String urlToSaveData) {
		Intent i = new Intent(callerObject, ActivityForSubmitReport.class);
		i.putExtra("filesToUpload", filesToUpload);
		i.putExtra("userInputData", userInputData);
		i.putExtra("callback", callback);
		i.putExtra("urlToSaveFile", urlToSaveFile);
		i.putExtra("urlToSaveData", urlToSaveData);
		i.putExtra("callback", callback);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		callerObject.startActivityForResult(i, ActivityForSubmitReport.REQUEST_CODE);
	}

	/**
	 * Launches the system camera to write into a new MediaStore image whose URI is passed as
	 * EXTRA_OUTPUT, with request code 8994. The callback and display name are kept in static
	 * fields for onActivityResult. Below API 29 a file is created in public Pictures and its path
	 * stored in DATA; from 29 on, RELATIVE_PATH Pictures lets MediaStore place it.
	 */
	public void captureImageWithCamera(String callback) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureCallback = callback;
		String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
		if (Build.VERSION.SDK_INT < 29) {
			File file;
			try {
				// createTempFile inserts random digits between prefix and suffix, so the name on
				// disk differs from the display name; the later lookup uses DISPLAY_NAME, which is
				// set explicitly above.
				file = File.createTempFile(fileName, ".jpg",
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		} else {
			values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
		}
		// 촬영 결과 조회 시 표시 이름으로 찾음
		captureFileName = fileName + ".jpg";
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				callerObject.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		callerObject.startActivityForResult(intent, 8994);
	}

	/**
	 * Routes sub-activity results to the page. Camera (request 8994), submit, take-picture and
	 * gallery results are each checked in turn, the last three by result code alone, so those
	 * custom result codes must be distinct. None of these branches returns. super.onActivityResult
	 * therefore runs for every result that is neither the gallery result nor
	 * REQUEST_CHECK_SETTINGS, including results already handled above.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int sdkInt = Build.VERSION.SDK_INT;
		// 카메라 촬영 결과
		if (requestCode == 8994 && resultCode == Activity.RESULT_OK) {
			// Below API 29 column 1 is _data, the file path; from 29 on it is bucket_display_name,
			// which is resolved to a path further down.
			String[] projection = sdkInt < 29
					? new String[]{"_id", "_data", "_display_name", "orientation", "date_modified"}
					: new String[]{"_id", "bucket_display_name", "_display_name", "orientation", "date_modified"};
			JSONObject result = new JSONObject();
			try {
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String selection = "_display_name = '" + captureFileName + "'";
				Cursor cursor = callerObject.getContentResolver().query(uri, projection, selection, null, null);
				String displayName = "";
				String created = "";
				int orientation = 0;
				String imagePath = null;
				if (cursor != null) {
					// If several rows share the display name, the last one read wins.
					while (cursor.moveToNext()) {
						cursor.getLong(0);
						imagePath = cursor.getString(1);
						displayName = cursor.getString(2);
						orientation = cursor.getInt(3);
						// date_modified is in seconds, so it is multiplied by 1000 to milliseconds
						// before being formatted as yyyyMMddHHmmss.
						created = new SimpleDateFormat("yyyyMMddHHmmss").format(cursor.getLong(4) * 1000L);
					}
					cursor.close();
				}
				// Q 이상에서는 두 번째 컬럼이 폴더 이름이므로 실제 경로를 구함
				if (sdkInt >= 29) {
					imagePath = MediaImageUtils.getImagePath(callerObject.getApplicationContext(), imagePath, displayName);
				}
				// A thumbnail made with size argument 100 and turned by the row's orientation is
				// sent as base64 in src, while source and path carry the full image path.
				String thumbnail = MediaImageUtils.toBase64(MediaImageUtils.createThumbnail(imagePath, 100, orientation));
				result.put("status", "success");
				result.put("src", thumbnail);
				result.put("source", imagePath);
				result.put("path", imagePath);
				result.put("created", created);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((BaseActivity) callerObject).callJavascript(result.toString(), captureCallback);
		}
		// 신고 전송 결과
		if (resultCode == ActivityForSubmitReport.RESULT_CODE) {
			// Here the callback name comes back in the intent from the submit screen, not from a
			// field.
			String status = data.getStringExtra("result");
			String callback = data.getStringExtra("callback");
			String sttemntNo = data.getStringExtra("sttemntNo");
			JSONObject result = new JSONObject();
			try {
				result.put("status", status);
				result.put("sttemntNo", sttemntNo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final String script = "javascript:" + callback + "(" + result.toString() + ")";
			callerObject.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= 19) webView.evaluateJavascript(script, null);
					else webView.loadUrl(script);
				}
			});
		}
		// 사진 촬영 화면 결과
		if (resultCode == ActivityForTakingPictures.resultCode) {
			JSONObject result = new JSONObject();
			String status = data.getStringExtra("result");
			String callback = data.getStringExtra("callback");
			// Status ok fills the full description; timeOver and autoTimerError are passed through
			// as the status, and any other value becomes cancel.
			if (status.equals("ok")) {
				String imagePath = data.getStringExtra("imagePath");
				String saveDate = data.getStringExtra("saveDate");
				String filename = data.getStringExtra("filename");
				String filesize = String.valueOf(data.getLongExtra("size", 0));
				// Every occurrence of photo in the path becomes photo/thumbnail, so
				// .../media/photo/a.jpg gives .../media/photo/thumbnail/a.jpg.
				String thumbnailPath = imagePath.replace("photo", "photo/thumbnail");
				try {
					result.put("status", "success");
					result.put("imagePath", imagePath);
					result.put("alias", imagePath);
					result.put("source", imagePath);
					result.put("fullpath", imagePath);
					result.put("created", saveDate);
					result.put("updated", saveDate);
					result.put("saveDate", saveDate);
					result.put("filename", filename);
					result.put("name", filename);
					result.put("size", filesize);
					result.put("filesize", filesize);
					result.put("thumbnailPath", thumbnailPath);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (status.equals("timeOver")) {
				try {
					result.put("status", "timeOver");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (status.equals("autoTimerError")) {
				try {
					result.put("status", "autoTimerError");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					result.put("status", "cancel");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			final String script = "javascript:" + callback + "(" + result.toString() + ")";
			callerObject.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= 19) webView.evaluateJavascript(script, null);
					else webView.loadUrl(script);
				}
			});
		}
		// 갤러리 선택 결과
		if (resultCode == EncGalleryCodes.RESULT_CODE) {
			data.getStringExtra("result");
			String callback = data.getStringExtra("callback");
			String images = data.getStringExtra("images");
			JSONObject result = new JSONObject();
			try {
				// A null, empty or [] images extra becomes FAIL, with files set to the string "[]"
				// rather than an array.
				if (images != null && !images.equals("") && !images.equals("[]")) {
					result.put("status", "SUCCESS");
					result.put("files", new JSONArray(images));
				} else {
					result.put("status", "FAIL");
					result.put("files", "[]");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final String script = "javascript:" + callback + "(" + result.toString() + ")";
			callerObject.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= 19) webView.evaluateJavascript(script, null);
					else webView.loadUrl(script);
				}
			});
		} else if (requestCode == REQUEST_CHECK_SETTINGS) {
			// 위치 설정 변경 다이얼로그 결과
			if (resultCode == Activity.RESULT_OK) {
				// RESULT_OK from the location dialog sends SUCCESS 0 and RESULT_CANCELED sends
				// CANCEL -1 to the callback stored by requestLocationSettings.
				sendResultToJs(pendingCallback, "SUCCESS", 0);
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				sendResultToJs(pendingCallback, "CANCEL", -1);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * paramsStr is a JSON array handed to PlateReader.recognizePlates; each returned string
	 * becomes one element of the answer, and input that fails to parse yields [].
	 */
	public String exWNSendOcr( String paramsStr ) {
		JSONArray resultJsonArray = new JSONArray();
		try {
			JSONArray recognizeJsonArray = new JSONArray( paramsStr );
			ArrayList<String> plateRois = PlateReader.recognizePlates( recognizeJsonArray );

			for (int i = 0; i < plateRois.size(); i++) {
				resultJsonArray.put( plateRois.get( i ) );
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 인식 중 어떤 오류가 나도 지금까지의 결과를 반환
			return resultJsonArray.toString();
		}
	}

	/**
	 * Loads a frame of the video as a bitmap through Glide and waits on the future. The frame is
	 * saved as a quality-90 JPEG with a random UUID name under <dataDir>/files/thumbTemp, and that
	 * path is returned; any failure returns null.
	 */
	public String getThumbnailofVideo(String videoPath) {
		String result = null;

		try {
			RequestBuilder<Bitmap> requestBuilder = Glide.with(callerObject)
					.asBitmap();
			requestBuilder.load(Uri.fromFile(new File(videoPath)));
			Bitmap bitmap = requestBuilder.submit().get();


			String fileName = UUID.randomUUID().toString() + ".jpg";
			// 썸네일 생성
			PackageManager m = callerObject.getPackageManager();
			String s	 = callerObject.getPackageName();
			PackageInfo p = null;
			try
			{
				p = m.getPackageInfo(s, 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			s = p.applicationInfo.dataDir;

			String path = s+"/files/thumbTemp";
			File thumbTempDir = new File(path);
			// mkdir creates only the last folder, so this step depends on <dataDir>/files already
			// existing.
			if(!thumbTempDir.isDirectory()) {
				thumbTempDir.mkdir();
			}

			File saveFile = new File(path, fileName);
			if (saveFile.exists()) {
				saveFile.delete();
			}

			FileOutputStream out = new FileOutputStream(saveFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			result = path + "/" + fileName;

		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Answers YES when the su command can be started at all and NO when exec throws IOException;
	 * the process is destroyed right after it starts, so nothing is run through it.
	 */
	public String isJailbroken() {
		String rval = "";
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		try {
			process = runtime.exec("su");
			process.destroy();
			rval = "YES";
		} catch (IOException e) {
			e.printStackTrace();
			rval = "NO";
		}
	return rval;
	}

	public void killTaskChatBot() {
		// Closes the chat bot screen through its static closeInstance.
		ChatBotManagerActivity.closeInstance();
	}

}
