/*
 * Static helpers with no state of their own. They read package, resource and system-service data,
 * turn app and device facts into JSON strings, and switch the app language by writing AppConfig
 * fields, saved preferences and the resources configuration, in that order. Path, MIME and EXIF
 * helpers work on plain strings and files. Errors are mostly caught and turned into a default or a
 * partial result rather than thrown.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobile.client.android.library.core.common.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱, 기기, 언어 설정 정보와 JSON, 경로, 리소스 이름을 다루는 도구
 */
public class ContentUtil {

	/**
	 * The 62 characters randomString draws from, each with equal chance at every position.
	 */
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	public static int getResourceId(Context context, String type, String name) {
		// getIdentifier returns 0 when no resource of that type and name exists in the app
		// package.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {
		// A key whose value is JSON null gives defaultValue instead of the text "null"; any other
		// value comes back in string form, so 5 gives "5".
		return json != null && json.has(key) && !json.isNull(key) ? json.optString(key, defaultValue) : defaultValue;
	}

	public static boolean hasKey(JSONObject json, String key) {
		return json != null && json.has(key);
	}

	public static Object getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data entries, so that case also
			// returns null.
			return info.metaData == null ? null : info.metaData.get(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Context getDialogContext(Activity activity) {
		return activity;
	}

	// ------------------------------------------------------------------ 언어

	/** [언어, 국가, 기본 언어] */
	public static String[] getLocaleInfo(Context context) {
		// Language and country come from the first locale of the current resources configuration,
		// and the third entry comes from the JVM default, which applyLocale can change.
		Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		return new String[] { locale.getLanguage(), locale.getCountry(), Locale.getDefault().getLanguage() };
	}

	public static void applyLocale(Context context, String language, String country) {
		Locale locale = new Locale(language, country == null ? "" : country);
		// Sets the process-wide default locale as well as this context's resources, so later
		// Locale.getDefault calls see the new language too.
		Locale.setDefault(locale);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/** "ko_KR" 형태의 현재 언어 설정 */
	public static String getLocale(Context context) {
		AppConfig config = AppConfig.getInstance();
		// An empty or null country gives the language alone, such as "ko"; otherwise the result is
		// "ko_KR".
		return config.countryCode == null || config.countryCode.isEmpty() ? config.languageCode
				: config.languageCode + "_" + config.countryCode;
	}

	/**
	 * 언어 설정을 바꾸어 저장하고 그 언어의 페이지 문자열 파일 주소를 돌려준다.
	 */
	public static String setLocale(Context context, String locale) {
		// Underscore and hyphen both split, so "en-US" and "en_US" give language en and country
		// US. "ko" gives an empty country, and a null locale gives an empty language.
		String[] parts = locale == null ? new String[] { "" } : locale.split("[_-]");
		AppConfig config = AppConfig.getInstance();
		config.languageCode = parts[0];
		config.countryCode = parts.length > 1 ? parts[1] : "";
		ResourceUtils.setPref("CF_SAVED_LOCALE", locale, context);
		ResourceUtils.setPref("CF_SAVED_LOCALE_LANG", config.languageCode, context);
		ResourceUtils.setPref("CF_SAVED_LOCALE_COUNTRY", config.countryCode, context);
		applyLocale(context, config.languageCode, config.countryCode);
		String www = config.wwwRoot == null ? "res/www/" : config.wwwRoot;
		return (www.startsWith("/") ? "file://" : "file:///android_asset/") + www + "locale/" + getLocale(context) + ".js";
	}

	// ------------------------------------------------------------------ 앱과 기기

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 버전 문자열을 점 단위 숫자로 비교한다. 1: client 가 required 보다 낮다, 0: 같다, -1: 높다,
	 * 99: 비교할 수 없다.
	 */
	public static int compareVersion(String client, String required) {
		try {
			String[] c = client.trim().split("\\.");
			String[] r = required.trim().split("\\.");
			// Missing parts count as 0, so "1.0" equals "1". Comparing "1.2" with "1.10" compares
			// 2 with 10 and returns 1. Any non-numeric part or null argument ends in 99.
			for (int i = 0; i < Math.max(c.length, r.length); i++) {
				int cv = i < c.length ? Integer.parseInt(c[i]) : 0;
				int rv = i < r.length ? Integer.parseInt(r[i]) : 0;
				if (cv != rv) {
					return cv < rv ? 1 : -1;
				}
			}
			return 0;
		} catch (Exception e) {
			return 99;
		}
	}

	public static String getAppInfoJson(Activity activity) {
		JSONObject app = new JSONObject();
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			AppConfig config = AppConfig.getInstance();
			app.put("app_name", config.appName);
			app.put("package_name", activity.getPackageName());
			app.put("app_version", info.versionName);
			// Every value is stored as a string; if any step throws, the object built so far is
			// still returned.
			app.put("version_code", String.valueOf(info.versionCode));
			app.put("release_version", config.releaseVersion);
			app.put("develop_mode", String.valueOf(config.developMode));
			app.put("locale", getLocale(activity));
		} catch (Exception e) {
			Logger.e(e);
		}
		return app.toString();
	}

	public static String getDeviceInfoJson(Context context) {
		JSONObject device = new JSONObject();
		try {
			AppConfig config = AppConfig.getInstance();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			PackageManager pm = context.getPackageManager();
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A missing device id, Android ID or phone number appears as "UNKNOWN" rather than
			// being left out.
			device.put("DEVINFO_DEVICE_ID", config.deviceId == null ? "UNKNOWN" : config.deviceId);
			device.put("DEVINFO_UUID", androidId == null ? "UNKNOWN" : androidId);
			device.put("DEVINFO_MODEL", Build.MODEL);
			device.put("DEVINFO_PHONE_NUMBER", config.phoneNumber == null ? "UNKNOWN" : config.phoneNumber);
			device.put("DEVINFO_COMM_BRAND", Build.BRAND);
			device.put("DEVINFO_COMM_MCCMNC", "");
			device.put("DEVINFO_DISP_WIDTH", String.valueOf(dm.widthPixels));
			device.put("DEVINFO_DISP_HEIGHT", String.valueOf(dm.heightPixels));
			JSONObject support = new JSONObject();
			support.put("TELEPHONE", pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ? "Y" : "N");
			support.put("CAMERA_FRONT", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ? "Y" : "N");
			support.put("CAMERA_BACK", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ? "Y" : "N");
			device.put("DEVINFO_SUPPORT", support);
		} catch (JSONException e) {
			Logger.e(e);
		}
		return device.toString();
	}

	/** 메모리 정보 (Kbyte) */
	public static String getMemoryInfo(Context context) {
		JSONObject memory = new JSONObject();
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(info);
			Runtime runtime = Runtime.getRuntime();
			// Byte counts are divided by 1024 with integer division, so the values are whole
			// kilobytes rounded down.
			memory.put("availMem", String.valueOf(info.availMem / 1024));
			memory.put("totalMem", String.valueOf(info.totalMem / 1024));
			memory.put("threshold", String.valueOf(info.threshold / 1024));
			memory.put("heapMax", String.valueOf(runtime.maxMemory() / 1024));
			memory.put("heapTotal", String.valueOf(runtime.totalMemory() / 1024));
			memory.put("heapFree", String.valueOf(runtime.freeMemory() / 1024));
		} catch (JSONException e) {
			Logger.e(e);
		}
		return memory.toString();
	}

	/** 웹뷰 쿠키를 저장소에 반영한다 */
	public static void update(Context context) {
		CookieManager.getInstance().flush();
	}

	public static void clearCache(Context context) {
		File[] files = context.getCacheDir().listFiles();
		// Only files directly in the cache folder are deleted; subfolders and what they hold stay.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile()) {
				files[i].delete();
			}
		}
	}

	// ------------------------------------------------------------------ 파일과 경로

	/** 폴더 아래의 모든 파일 (하위 폴더 포함) */
	public static List<File> getFileList(File dir) {
		List<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a readable folder, which yields an empty
		// list. Folders themselves are never added, only the files found inside them at any depth.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				list.addAll(getFileList(files[i]));
			} else {
				list.add(files[i]);
			}
		}
		return list;
	}

	/** "." 과 ".." 를 정리한 경로 */
	public static String normalizePath(String path) {
		if (path == null) {
			return null;
		}
		int scheme = path.indexOf("://");
		String prefix = scheme >= 0 ? path.substring(0, scheme + 3) : "";
		String rest = scheme >= 0 ? path.substring(scheme + 3) : path;
		List<String> parts = new ArrayList<String>();
		String[] segments = rest.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			String s = segments[i];
			// Empty segments are dropped except at the two ends, which keeps a leading or trailing
			// slash, so "/x//y/" becomes "/x/y/".
			if (s.equals(".") || s.isEmpty() && i > 0 && i < segments.length - 1) {
				continue;
			}
			// ".." removes the previous segment only when it is a real name. "a/b/../c" gives
			// "a/c", while "/../a" keeps its ".." because the previous part is the empty root.
			if (s.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).isEmpty()) {
				parts.remove(parts.size() - 1);
				continue;
			}
			parts.add(s);
		}
		return prefix + android.text.TextUtils.join("/", parts);
	}

	/** 화면 대상(URL 이나 클래스 이름)을 스택의 화면 이름과 비교할 형태로 */
	public static String toClassName(String target) {
		int query = target.indexOf('?');
		// Drops any query string, so "page.html?id=3" becomes "page.html".
		return query >= 0 ? target.substring(0, query) : target;
	}

	public static String getMimeType(String path) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(path);
		if (ext == null || ext.isEmpty()) {
			// When MimeTypeMap finds no extension in the text, whatever follows the last dot is
			// tried instead.
			int dot = path.lastIndexOf('.');
			ext = dot >= 0 ? path.substring(dot + 1) : "";
		}
		// The extension is lowercased before lookup, so "PHOTO.JPG" maps like "jpg"; an unknown
		// extension gives application/octet-stream.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		return type == null ? "application/octet-stream" : type;
	}

	public static String getMimeType(Context context, Uri uri) {
		String type = context.getContentResolver().getType(uri);
		// The content resolver's type is preferred; for URIs it cannot type, the extension in the
		// URI text decides.
		return type != null ? type : getMimeType(uri.toString());
	}

	/** 사진 파일의 EXIF 회전 각도 */
	public static int getFileOrientation(String path) {
		try {
			// Only the three plain rotation values map to degrees; mirrored orientations, a
			// missing tag and an unreadable file all give 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static String randomString(int length) {
		SecureRandom random = new SecureRandom();
		// A length of 0 returns an empty string, and a negative length makes the StringBuilder
		// constructor throw.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}
}
