package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import java.io.File;
import java.net.URL;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.net.http.TlsSocketFactory;
import app.net.http.TrustingSslSocketFactory;
import client.android.library.core.managers.ActivityStack;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.MainActivity;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.ParameterMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 프레임워크 공통 리소스 도구: 앱 설정 저장소와 페이지 저장 변수 저장소, 이름으로 찾는 문자열, 화면 전환 코드와
 * 애니메이션, 쿠키, 미디어 경로.
 */
public class ResourceUtils {

	/** 앱 설정 저장소 이름 */
	public static final String PREF_NAME = "app_config";

	/** 화면 전환 종류 (ActivityNavigator 가 쓰는 코드 순서) */
	private static final String[] ACTION_NAMES = { "NEW_SCR", "SINGLE_TOP", "NEW_TASK", "NO_HISTORY",
			"REORDER_TO_FRONT", "CLEAR_TOP" };

	/** 애니메이션 종류 */
	private static final String[] ANIMATION_NAMES = { "NONE", "DEFAULT", "FADE", "SLIDE_LEFT", "SLIDE_RIGHT" };

	/** 화면 방향 종류 (CallbackWebClient 의 코드 순서) */
	private static final String[] ORIENTATION_NAMES = { "DEFAULT", "PORT", "LAND", "ALL", "LAND_ALL", "PORT_ALL" };

	private static final int[] ORIENTATIONS = { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT };

	private static Context appContext = null;

	/** 이름별 쿠키 값 */
	private static final Map<String, String> cookies = new HashMap<String, String>();

	/**
	 * 페이지와 네이티브가 외부 앱에 넘길 콜백 등 앱 전체에서 공유할 연결 객체
	 */
	public interface ExtNativeCallBack {
		public void onResult(String code, String appInfo);

		public void onCallBack(String code, String appInfo);

		public void onProgress(int count, int total, int partition, int partitionTotal);
	}

	public static void initialize(Activity activity) {
		appContext = activity.getApplicationContext();
	}

	private static Context context(Context ctx) {
		if (ctx != null) {
			return ctx.getApplicationContext();
		}
		if (appContext == null) {
			appContext = AppConfig.getInstance().getContext();
		}
		return appContext;
	}

	// ------------------------------------------------------------------ 저장소

	private static SharedPreferences prefs(Context ctx) {
		return context(ctx).getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** 페이지 저장 변수(wnSetVariableToStorage) 저장소 */
	private static SharedPreferences storage(Context ctx) {
		return context(ctx).getSharedPreferences("page_storage", Context.MODE_PRIVATE);
	}

	/** 페이지 저장 변수, 저장된 값이 없으면 null */
	public static String readStorageValue(String key, Context ctx) {
		return storage(ctx).getString(key, null);
	}

	public static void writeStorageValue(String key, String value, Context ctx) {
		storage(ctx).edit().putString(key, value).commit();
	}

	/** 저장된 값이 없으면 "" */
	public static String getPref(String key, Context ctx) {
		String value = prefs(ctx).getString(key, null);
		return value == null ? "" : value;
	}

	public static void setPref(String key, String value, Context ctx) {
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static String getPrefFromApp(String key, Context ctx) {
		return getPref(key, ctx);
	}

	public static void setPrefFromApp(String key, String value, Context ctx) {
		setPref(key, value, ctx);
	}

	public static String getProperty(String key, Context ctx) {
		return getPref(key, ctx);
	}

	public static void setProperty(String key, String value, Context ctx) {
		setPref(key, value, ctx);
	}

	public static String getPreference(String key, Context ctx) {
		return getPref(key, ctx);
	}

	public static void putPreference(String key, String value, Context ctx) {
		setPref(key, value, ctx);
	}

	public static String getConfigValue(String key, Context ctx) {
		return getPref(key, ctx);
	}

	public static void setConfigValue(String key, String value, Context ctx) {
		setPref(key, value, ctx);
	}

	public static String getSavedPreference(String key, Context ctx) {
		return getPref(key, ctx);
	}

	public static String getPrefValue(String key, Context ctx) {
		return getPref(key, ctx);
	}

	public static void putPrefValue(String key, String value, Context ctx) {
		setPref(key, value, ctx);
	}

	public static String getStoredValue(String key, Context ctx) {
		return getPref(key, ctx);
	}

	public static String getStoredValue(String key) {
		return getPref(key, null);
	}

	public static void putStoredValue(String key, String value, Context ctx) {
		setPref(key, value, ctx);
	}

	public static void setStoredValue(String key, String value, Context ctx) {
		setPref(key, value, ctx);
	}

	public static void setStoredValue(String key, String value) {
		setPref(key, value, null);
	}

	public static void putString(String key, String value) {
		setPref(key, value, null);
	}

	/** 저장소에 없는 값은 앱 실행 중 보관한 값(AppConfig)에서 찾는다 */
	public static String getStoredValueFallback(String key, Context ctx) {
		return AppConfig.getInstance().getSessionStoredValue(key);
	}

	public static void removeStoredValue(String key, Context ctx) {
		storage(ctx).edit().remove(key).commit();
		AppConfig.getInstance().removeStoredValue(key);
	}

	public static String listStorageVariables(Context ctx) {
		ParameterMap map = new ParameterMap();
		for (Map.Entry<String, ?> entry : storage(ctx).getAll().entrySet()) {
			map.setValue(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return map.toJsonString();
	}

	public static String resetAllStorageVariables(Context ctx) {
		storage(ctx).edit().clear().commit();
		return new ParameterMap().toSuccessJson();
	}

	public static String listAllVariables() {
		return AppConfig.getInstance().getLocaleSetting();
	}

	public static String resetAllVariables() {
		return AppConfig.getInstance().getStoredStatus();
	}

	// ------------------------------------------------------------------ 문자열

	/** 이름으로 찾은 문자열 리소스. 없으면 이름을 그대로 돌려준다. */
	public static String getString(Context ctx, String name) {
		int id = ContentUtil.getResourceId(ctx, "string", name);
		return id == 0 ? name : ctx.getString(id);
	}

	public static String getStringRes(Context ctx, String name) {
		return getString(ctx, name);
	}

	public static String getStringResource(Context ctx, String name) {
		return getString(ctx, name);
	}

	public static String getStringByName(Context ctx, String name) {
		return getString(ctx, name);
	}

	public static String getMessage(Context ctx, String name) {
		return getString(ctx, name);
	}

	public static String getStringResOrDefault(Context ctx, String name, String defaultValue) {
		int id = ContentUtil.getResourceId(ctx, "string", name);
		return id == 0 ? defaultValue : ctx.getString(id);
	}

	public static String[] toStringArray(JSONArray array) throws JSONException {
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.getString(i);
		}
		return result;
	}

	// ------------------------------------------------------------------ 화면 전환

	private static int indexOf(String[] names, String name, int defaultValue) {
		if (name == null) {
			return defaultValue;
		}
		String n = name.trim().toUpperCase(Locale.US);
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(n)) {
				return i;
			}
		}
		try {
			return Integer.parseInt(n);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int getActionType(String name) {
		return indexOf(ACTION_NAMES, name, 0);
	}

	public static int getNavigationStyle(String name) {
		return getActionType(name);
	}

	public static String getActionName(int type) {
		return type >= 0 && type < ACTION_NAMES.length ? ACTION_NAMES[type] : ACTION_NAMES[0];
	}

	/** 전환 옵션이 없으면 새 화면(0) */
	public static int getDefaultOption(String name) {
		return getActionType(name);
	}

	public static int getAnimationType(String name) {
		return indexOf(ANIMATION_NAMES, name, 1);
	}

	public static String getAnimationName(int code) {
		return code >= 0 && code < ANIMATION_NAMES.length ? ANIMATION_NAMES[code] : ANIMATION_NAMES[1];
	}

	public static int getAnimationCode(String name) {
		return getAnimationType(name);
	}

	/** 매니페스트의 animate 설정 (Y/N 또는 숫자) */
	public static int parseAnimate(String value) {
		if (value == null) {
			return 1;
		}
		if (value.trim().equalsIgnoreCase("N")) {
			return 0;
		}
		if (value.trim().equalsIgnoreCase("Y")) {
			return 1;
		}
		return indexOf(ANIMATION_NAMES, value, 1);
	}

	public static int parseInt(String orientation) {
		return getOrientationCode(orientation);
	}

	public static int getOrientationCode(String name) {
		return indexOf(ORIENTATION_NAMES, name, 0);
	}

	public static String getOrientationName(int code) {
		return code >= 0 && code < ORIENTATION_NAMES.length ? ORIENTATION_NAMES[code] : ORIENTATION_NAMES[0];
	}

	public static void setOrientation(Activity activity, String orientation) {
		activity.setRequestedOrientation(ORIENTATIONS[Math.min(getOrientationCode(orientation), ORIENTATIONS.length - 1)]);
	}

	/** Activity 전환 애니메이션 */
	public static void applyTransition(String name, Activity activity) {
		switch (getAnimationType(name)) {
		case 0:
			activity.overridePendingTransition(0, 0);
			break;
		case 2:
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case 3:
		case 4:
			activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	public static void applyAnimation(String name, Activity activity) {
		applyTransition(name, activity);
	}

	private static Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		animation.setDuration(300);
		return animation;
	}

	private static void setFlipperAnimation(ViewFlipper flipper, int animationType, boolean back) {
		switch (animationType) {
		case 0:
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			break;
		case 2:
			Animation in = new AlphaAnimation(0, 1);
			Animation out = new AlphaAnimation(1, 0);
			in.setDuration(300);
			out.setDuration(300);
			flipper.setInAnimation(in);
			flipper.setOutAnimation(out);
			break;
		default:
			boolean fromLeft = back ^ (animationType == 4);
			flipper.setInAnimation(slide(fromLeft ? -1 : 1, 0));
			flipper.setOutAnimation(slide(0, fromLeft ? 1 : -1));
			break;
		}
	}

	/** 새 탭 웹뷰를 보일 때의 애니메이션. 보이는 탭은 호출한 쪽이 넘긴다. */
	public static void applyTransitionAnimation(MainActivity activity, ViewFlipper flipper, int animationType,
			MPWebView webView, int mode) {
		setFlipperAnimation(flipper, animationType, mode == 2);
	}

	/**
	 * 탭 전환. mode 1 은 앞으로(호출한 쪽이 다음 탭을 보인다), mode 2 는 뒤로: 맨 위 탭을 닫고 그 아래 탭을
	 * 현재 웹뷰로 보인다.
	 */
	public static void animateTabTransition(MainActivity activity, ViewFlipper flipper, int animationType,
			MPWebView webView, int mode) {
		setFlipperAnimation(flipper, animationType, mode == 2);
		if (mode == 2) {
			webView.loadUrl("javascript:onDestroyPage();");
			flipper.removeView(webView);
			int last = flipper.getChildCount() - 1;
			MPWebView previous = (MPWebView) flipper.getChildAt(last);
			activity.setWebView(previous);
			flipper.setDisplayedChild(last);
			previous.loadUrl("javascript:onRestorePage();");
		}
	}

	/** 다음 화면을 띄우기 전 현재 화면의 입력 상태 정리 */
	public static void prepareForStart(Activity activity) {
		if (activity.getCurrentFocus() != null) {
			activity.getCurrentFocus().clearFocus();
		}
	}

	/** 남아 있는 로딩 표시를 닫는다 */
	public static void stopIndicator(MainActivity activity) {
		if (activity.getDialog() != null) {
			activity.getDialog().dismiss();
			activity.setDialog(null);
		}
	}

	public static void releaseResources(MainActivity activity) {
		stopIndicator(activity);
	}

	public static boolean isNativePage(String pageName) {
		return pageName != null && !pageName.contains("/") && !pageName.contains(".htm");
	}

	public static boolean isRemoteUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean isLocalFile(String url) {
		return url != null && !url.contains("://");
	}

	public static JSONObject getPageInfo(Activity activity) {
		JSONObject info = new JSONObject();
		try {
			if (activity instanceof MainActivity) {
				info = ((MainActivity) activity).getJsonState();
			} else if (activity != null) {
				info.put("key", activity.getClass().getName());
			}
			info.put("status", activity == null ? "NOT_FOUND" : "SUCCESS");
			info.put("index", ActivityStack.getInstance().indexOfActivity(activity));
		} catch (JSONException e) {
			Logger.e(e);
		}
		return info;
	}

	public static JSONObject getPageStackInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("status", "SUCCESS");
			info.put("stack", ActivityStack.getInstance().toJsonArray());
		} catch (JSONException e) {
			Logger.e(e);
		}
		return info;
	}

	/** 스택에서 화면을 빼고 닫은 뒤 그 화면의 정보를 돌려준다 */
	public static JSONObject buildActivityInfo(Activity activity, int index, String key) {
		JSONObject info = getPageInfo(activity);
		try {
			info.put("removedIndex", index >= 0 ? index : ActivityStack.getInstance().indexOfActivity(activity));
			info.put("removedKey", key);
			info.put("status", ActivityStack.getInstance().removeActivity(activity) ? "SUCCESS" : "NOT_FOUND");
		} catch (JSONException e) {
			Logger.e(e);
		}
		return info;
	}

	/** 탭한 푸시로 열 페이지가 있으면 그 페이지를 띄운다 (없으면 시작 페이지가 start_push_info 를 읽는다) */
	public static void startPushPage(int actionType, int animation, String page, Activity activity) {
		if (page == null || page.isEmpty()) {
			return;
		}
		ParameterMap params = new ParameterMap();
		params.setValue("TARGET_URL", isRemoteUrl(page) ? page : AppConfig.getInstance().htmlBaseUrl + page);
		AppConfig.getInstance().getController().openPage(61442, actionType, activity, getAnimationName(animation), params);
	}

	public static void exitApp(Activity activity) {
		ActivityStack.getInstance().clearAll();
		activity.finishAffinity();
	}

	public static void exitProgram(Activity activity) {
		exitApp(activity);
	}

	/** 루팅된 기기 여부. allow 가 true 이면 루팅된 기기도 허용한다. */
	public static boolean checkRooting(Activity activity, boolean allow) {
		boolean rooted = false;
		for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" }) {
			rooted |= new File(path).exists();
		}
		if (rooted && !allow) {
			exitApp(activity);
		}
		return rooted;
	}

	// ------------------------------------------------------------------ 라이선스

	/** 라이선스의 앱 코드가 namespace mask 아래의 패키지인가 */
	public static boolean verifyLicense(String mpcn, String namespaceMask, String packageName) {
		if (namespaceMask == null || packageName == null) {
			return false;
		}
		String mask = namespaceMask.replace("*", "");
		return packageName.startsWith(mask);
	}

	/** 라이선스의 앱 코드와 네이티브 토큰의 해시가 같은가 */
	public static boolean verifyKey(String mpcn, String namespaceMask, String key) {
		if (mpcn == null || key == null) {
			return false;
		}
		return FileHashUtil.computeHash((mpcn + namespaceMask).getBytes()).equalsIgnoreCase(key);
	}

	// ------------------------------------------------------------------ 네트워크와 쿠키

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context(null).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable() {
		return isNetworkConnected();
	}

	/** -1 연결 없음, 1 WIFI(근거리), 2 그 밖의 망 */
	public static int getNetworkAreaType() {
		ConnectivityManager cm = (ConnectivityManager) context(null).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/** http 는 일반 소켓, https 는 TLS 소켓 (trustAll 이면 모든 인증서를 믿는다) */
	public static SocketFactory getSocketFactory(URL url, boolean trustAll) {
		if (url != null && "http".equalsIgnoreCase(url.getProtocol())) {
			return PlainSocketFactory.getSocketFactory();
		}
		if (trustAll) {
			try {
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(null, null);
				return new TrustingSslSocketFactory(keyStore);
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		return new TlsSocketFactory();
	}

	/** 요청 헤더에 넣을 "이름=값" 쿠키, 없으면 "" */
	public static String getCookie(String name, boolean session) {
		synchronized (cookies) {
			String value = cookies.get(name);
			return value == null || value.isEmpty() ? "" : name + "=" + value;
		}
	}

	public static String getCookieValue(String name, boolean session) {
		return getCookie(name, session);
	}

	/** 값은 "이름=값" 으로 받아도 된다. 빈 값은 쿠키를 지운다. */
	public static void setCookie(String name, String value, boolean session) {
		synchronized (cookies) {
			if (value != null && value.startsWith(name + "=")) {
				value = value.substring(name.length() + 1);
			}
			if (value == null || value.isEmpty()) {
				cookies.remove(name);
			} else {
				cookies.put(name, value);
			}
		}
	}

	public static void handleResponseHeaders(Header[] headers) {
		if (headers == null) {
			return;
		}
		for (Header header : headers) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getName())) {
				continue;
			}
			for (HeaderElement element : header.getElements()) {
				setCookie(element.getName(), element.getValue(), true);
			}
		}
	}

	// ------------------------------------------------------------------ 미디어

	private static String mediaDir(String type) {
		AppConfig config = AppConfig.getInstance();
		if ("MOVIE".equals(type)) {
			return config.extVideoDir;
		}
		if ("VOICE".equals(type)) {
			return config.extVoiceDir;
		}
		return config.extPhotoDir;
	}

	private static String withExtension(String type, String name) {
		if (name == null || name.isEmpty()) {
			name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		}
		if (name.contains(".")) {
			return name;
		}
		return name + ("MOVIE".equals(type) ? ".mp4" : ".jpg");
	}

	private static String uniquePath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return path;
		}
		int dot = path.lastIndexOf('.');
		String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
		String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
		int i = 1;
		while (new File(base + "_" + i + ext).exists()) {
			i++;
		}
		return base + "_" + i + ext;
	}

	private static boolean isOverwrite(String overwrite) {
		return overwrite == null || overwrite.equalsIgnoreCase("Y") || overwrite.equalsIgnoreCase("YES")
				|| overwrite.equalsIgnoreCase("true");
	}

	/** 사진(PHOTO)이나 동영상(MOVIE)을 저장할 앱 미디어 폴더 아래 경로 */
	public static String getMediaFilePath(String path, String type, String name) {
		String folder = path == null ? "" : path.replaceFirst("^/+", "");
		File dir = new File(mediaDir(type), folder);
		dir.mkdirs();
		return new File(dir, withExtension(type, name)).getAbsolutePath();
	}

	public static String getMediaFilePathWithOverwrite(String path, String type, String name, String overwrite) {
		String file = getMediaFilePath(path, type, name);
		return isOverwrite(overwrite) ? file : uniquePath(file);
	}

	/** 공용 앨범(DCIM/Camera)의 파일 경로 */
	public static String getAlbumFilePath(String name, String extension, String overwrite) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		String file = new File(dir, name + extension).getAbsolutePath();
		return "Y".equalsIgnoreCase(overwrite) ? file : uniquePath(file);
	}

	/** content:// 나 file:// Uri 의 파일 경로 */
	public static String getRealPath(Context ctx, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		try (Cursor cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
				null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return null;
	}

	/** 고른 미디어 하나를 페이지에 돌려줄 파일 정보 배열로 */
	public static JSONArray getMediaArray(Context ctx, Uri uri, String type) {
		JSONArray files = new JSONArray();
		String path = getRealPath(ctx, uri);
		if (path == null) {
			return files;
		}
		File file = new File(path);
		try {
			JSONObject info = new JSONObject();
			info.put("type", type);
			info.put("source", path);
			info.put("path", PathUtils.toWebPath(path));
			info.put("alias", PathUtils.toAlias(path));
			info.put("name", file.getName());
			info.put("size", file.length());
			String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(file.lastModified()));
			info.put("created", date);
			info.put("updated", date);
			files.put(info);
		} catch (JSONException e) {
			Logger.e(e);
		}
		return files;
	}

	public static void updateMediaStore(Context ctx, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		ctx.sendBroadcast(intent);
	}
}
