/*
 * Holds the process-wide configuration of a hybrid web-view app and drives its launch sequence.
 * start calls startInternal, which runs checkLicense. checkLicense sets the locale, checks the
 * license file's hash and fields and its expiry, then runs loadManifest to copy the XML or JSON
 * manifest into fields. It then picks useAppDir and calls initPaths, which builds document roots,
 * media folders, page base URLs, device info and the JavaScript bridge text. startInternal then
 * runs checkVersionChange and checkProxyWarning before launchStartPage hands off to openStartPage.
 * Network entries parsed into netInfoMap feed sendHttpRequest, whose manager objects
 * getNetworkManager builds by reflection and caches inside those entries, while static maps hold
 * stored values, session values and font bytes shared by every instance.
 */
package mobile.client.android.library.core.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import app.net.http.BaseConnection;
import app.net.socket.AsyncSocketNetwork;
import app.request.RequestOptions;
import client.android.library.core.control.ActivityNavigator;
import client.android.library.core.control.ActivityNavigator2;
import client.android.library.core.managers.PluginManager;
import client.android.library.core.managers.ResourceCopier;
import m.client.android.library.core.receiver.EventReceiver;
import m.client.android.library.core.utils.ConfigStore;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.FileDecryptor;
import m.client.android.library.core.utils.FileHashUtil;
import m.client.android.library.core.utils.FileProviderUtils;
import m.client.android.library.core.utils.JsonUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.ProxyUtils;
import m.client.android.library.core.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fields are public and unsynchronized and are read and written directly by other code; only
 * creation of the shared instance in getInstance takes a lock.
 */
public class AppConfig {
	/**
	 * Backs putStoredValue, removeStoredValue, getSessionStoredValue, getLocaleSetting and
	 * getStoredStatus. It is static, so every instance shares it, and each constructor run
	 * replaces it with a new empty map.
	 */
	private static ParameterMap localStore = null;
	/**
	 * Backs putSessionValue, getSessionValue and removeSessionValue; shared by all instances and
	 * reset to empty by each constructor run.
	 */
	private static ParameterMap sessionStore = null;
	/**
	 * Font bytes keyed by the URI string passed to cacheFont and read back by getLargeMemory.
	 * Reset by each constructor run; an entry once stored is not replaced.
	 */
	private static Hashtable<String, byte[]> fontCache = null;
	public static JSONObject sharedConfig;
	public static Camera camera;

	/**
	 * Filled on first use by getController from ActivityNavigator2; stays null if that lookup
	 * throws, and getController then retries on its next call.
	 */
	private ActivityNavigator control = null;
	/**
	 * Class name read from the XML manifest's controller element; the JSON path leaves it null.
	 */
	public String controllerName = null;
	/**
	 * Read from extend-wninterface in the XML manifest or from the top-level ext key in the JSON
	 * manifest, where a missing key keeps the previous value.
	 */
	public String extension = null;
	/**
	 * Add-on class names. The XML path overwrites it with a fixed list after parsing; the JSON
	 * path fills it from library.addons through parseStringArray, or sets null when nothing is
	 * listed.
	 */
	public String[] addonClasses = null;
	/**
	 * Plugin class names; a non-empty array after loadManifest makes checkLicense notify
	 * PluginManager.
	 */
	public String[] pluginClasses = null;
	/**
	 * Network entries keyed by server name. Each value is a HashMap with NETTYPE plus some of
	 * MANAGERPKG, ADDRESS, PORT, TIMEOUT, ENCODING and RESOURCEUPDATEURI, and NETMANAGEROBJ once
	 * getNetworkManager has built the manager. The XML parsers store String-typed maps and the
	 * JSON parser Object-typed ones; generic types are erased, so both kinds are read through the
	 * same unchecked cast.
	 */
	public HashMap<String, Object> netInfoMap = null;
	public String dataFormat = "json";
	/**
	 * Together with useAppDir and useExtStorage this picks the document root in initPaths and the
	 * start-page URL base in openStartPage. Set from develop-mode in XML or from resource.target
	 * in JSON.
	 */
	public boolean developMode = true; // true, false
	public String languageCode = "en";
	public String countryCode = "";
	/**
	 * Six-digit resource version, "000000" by default. The JSON path compares it numerically with
	 * the stored CF_CURRENT_VERSION and raises the stored value when that is lower.
	 */
	public String baseVersion = "000000";
	public String appVersion = "";
	public String userAgent = "Morpheus/NT";
	public String appName = "Morpheus";
	public String osName = "Android";
	/**
	 * True means pages load from the bundled assets rather than the document root. checkLicense
	 * decides it after loading the manifest, and checkVersionChange may clear it in restricted
	 * mode.
	 */
	public boolean useAppDir = true;
	/**
	 * Size read from resource-size in the XML manifest and handed to ResourceCopier when initPaths
	 * starts a copy to external storage.
	 */
	public long resourceSize = 0;
	public String startPageName = "";
	public String errorPageName = "";
	/**
	 * Orientation of the start page, sent as ORIENT_TYPE. The XML start-page section overrides it
	 * only while it still holds "DEFAULT"; the JSON path reads startpage.orient and, on tablets,
	 * orient-tablet.
	 */
	public String orientationMode = "DEFAULT";
	public boolean securityEnabled = false;
	/**
	 * Set when the start page name lacks ".html" and ResourceUtils.isNativePage accepts it;
	 * openStartPage then opens it as a native screen instead of a web URL. Nothing in this class
	 * sets it back to false.
	 */
	private boolean nativeStartPage = false;
	/**
	 * Resource update mode, from resource-update-mode in XML or resource.update.mode in JSON.
	 */
	public String deployMode = "";
	public boolean showIndicator = true;
	public String deviceId = null;
	public String deviceModel = null;
	public String osVersion = null;
	public String phoneNumber = null;
	public String deviceHash = TElDRU5TRQ.b();
	/**
	 * Filled from TElDRU5TRQ when the object is built; checkLicense compares it, ignoring case,
	 * with the hash of the license file bytes, and a mismatch shows the broken-license dialog.
	 */
	public String deviceCode = TElDRU5TRQ.c();
	public String licenseKey = null;

	public String releaseVersion = "2.1.7.66";
	public String releaseDate = "2020.06.04";

	/**
	 * Snapshot of the parsed manifest. The JSON path copies the whole ConfigStore; the XML path
	 * builds it key by key under underscore names such as develop_mode and adds start_page and
	 * network_setting at the closing manifest tag.
	 */
	public JSONObject configJson = null;
	public JSONObject httpNetworkJson = null;
	public JSONObject socketNetworkJson = null;
	public String deviceInfo = null;
	/**
	 * Chooses the htmlBaseUrl layout: true gives a base ending in res/, false one ending in
	 * res/www/html/. loadManifest sets it from the chosen manifest path, and initPaths forces it
	 * true when res/AppManifest.xml or its .enc form exists in assets.
	 */
	public boolean multiPath = false;
	public boolean displayStackInfo = false;
	public boolean useExtStorage = false;
	public String orientation = "DEFAULT";
	public String securityServer = "";
	public String rootingCheck = "";
	public String androidHash = "";
	public String versionCheck = "";
	public String licenseMpsn = null;
	public String licenseMpcn = null;
	public String namespaceMask = null;
	public String expirationDate = null;
	/**
	 * The expiry test in checkLicense runs only when this is true; it starts false.
	 */
	public boolean checkExpiration = false;
	public String applicationId = null;
	public String serialNumber = null;
	public String target = "";
	public String updateServer = "";
	public String updateTrcode = "";
	/**
	 * True when the chosen manifest path contains "AppManifest"; loadManifest then parses XML,
	 * otherwise JSON through ConfigStore.
	 */
	public boolean isOldFormat = true;
	public String logEnabled = "N";
	/**
	 * From application.options.check_proxy in JSON; when true, checkProxyWarning blocks launch on
	 * a device with a proxy set.
	 */
	public boolean checkProxy = false;
	/**
	 * Animation level from default_action.animate, converted by ResourceUtils.parseAnimate.
	 */
	public int animateLevel = 1;
	/**
	 * Set by checkLicense to the application context and by checkVersionChange and initPaths to
	 * the context they receive; null until then. isPowerSaveMode and the license dialogs read it,
	 * so they need one of those calls first.
	 */
	private Context context = null;
	private String dataPath = "";
	public boolean scriptLoaded = false;
	boolean extStorageFlag;
	public boolean activeFlag;
	public boolean readyFlag;

	public boolean enabledFlag = true;
	public int retryLimit = 0;
	public int retryCount;
	private String externalFilesDir = "";
	private String internalFilesDir = "";
	/**
	 * Root folder for downloaded resources, ending in a separator. While null, initPaths rebuilds
	 * every path; checkVersionChange sets it back to null so a later initPaths call starts over.
	 */
	public String documentRoot = null;
	/**
	 * Web root as a path: the relative "res/www/" when pages come from assets, otherwise
	 * documentRoot plus "res/www/".
	 */
	public String wwwRoot = null;
	/**
	 * Media folders under the external files dir; e.g. with external dir /e the voice folder is
	 * /e/media/voice/.
	 */
	public String extVoiceDir = null;
	public String extVideoDir = null;
	public String extPhotoDir = null;
	/**
	 * The same three media folders under the internal files dir.
	 */
	public String intVoiceDir = null;
	public String intVideoDir = null;
	public String intPhotoDir = null;
	public String htmlBaseUrl = null;
	public String assetHtmlBaseUrl = null;
	/**
	 * Config dump lines gathered by appendLog and written to Logger once, when the XML manifest's
	 * closing tag is reached.
	 */
	StringBuffer logBuffer = new StringBuffer();
	/**
	 * Set by checkLicense when the license application id starts with one fixed prefix or mpcn
	 * starts with "DL"; launchStartPage then posts a LicenseNoticeTask to the UI thread instead of
	 * opening the page itself.
	 */
	public boolean useUiThread = false;
	public EventReceiver eventReceiver = new EventReceiver();
	/**
	 * The first entry of NetworkMessages.PathConstants.licensePaths that yielded bytes;
	 * FileProviderUtils.loadParams reads the license fields from it.
	 */
	public String licensePath = null;
	public int cacheSize = 0;
	public int pendingCount = 0;
	public static int loadCount = 0;
	/**
	 * JSON application.android settings, exposed through getHardwareAccel, isUserTheme,
	 * isYoutubeEnabled and isKeepKeyboard.
	 */
	private String hardwareAccel = "software";
	private boolean userTheme = false;
	private boolean useYoutube = false;
	private boolean keepKeyboard = false;
	public boolean proxyNoticeShown = false;
	/** 페이지가 로드되면 false */
	public boolean keepAlive = false;
	/** HTTP 요청의 쿠키를 웹뷰 쿠키에 맞출 것인가 (wnUsingHttpCookie) */
	public boolean cookieSyncEnabled = false;
	/** 리소스 업데이트 확인 뒤 캐시를 쓸 것인가 */
	public boolean useCache = false;
	/** 화면 아래, 위의 시스템 버튼 영역 높이 (px) */
	public int m_BottomViewHeight = 0;
	public int m_TopViewHeight = 0;

	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully built object to other
	 * threads.
	 */
	private static volatile AppConfig instance = null;

	public ViewBase baseHolder;

	/**
	 * Returned as the live list by getPendingList, so callers change it in place.
	 */
	private ArrayList<String> pendingList = new ArrayList<String>();

	/**
	 * Each run rebinds the three static maps, so building a second instance drops stored values,
	 * session values and cached fonts for every holder; getInstance builds at most one.
	 */
	public AppConfig() {
		super();
		netInfoMap = new HashMap<String, Object>();
		localStore = new ParameterMap();
		sessionStore = new ParameterMap();
		AppConfig.fontCache = new Hashtable<String, byte[]>();
	}

	/**
	 * Asks PowerManager whether battery saver is on. Any exception, including the
	 * NullPointerException from a null context, yields false; isRestrictedMode calls it only on
	 * Lollipop or later.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean isPowerSaveMode() {
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			return pm.isPowerSaveMode();
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Builds the parameters for the first screen, asks the navigator to open it, then finishes the
	 * launching activity so it does not stay below the start page.
	 */
	final void openStartPage(final Activity activity) {
		ParameterMap params = new ParameterMap();
		params.setValue("ORIENT_TYPE", this.orientationMode);
		params.setValue("IS_START_PAGE", "true");
		// Native start pages skip the URL logic; TARGET_URL is just the page name, opened with
		// code 61456 and the "NONE" transition.
		if (this.nativeStartPage) {
			params.setValue("TARGET_URL", this.startPageName);
			getController().openPage(61456, 0, activity, "NONE", params);
		} else {
			if (this.startPageName.startsWith("http://")
					|| this.startPageName.startsWith("https://")) {
				params.setValue("TARGET_URL", this.startPageName);
			} else if (developMode) {
				params.setValue("TARGET_URL", this.htmlBaseUrl + this.startPageName);
			} else if (useAppDir) {
				params.setValue("TARGET_URL", this.assetHtmlBaseUrl + this.startPageName);
			} else {
				params.setValue("TARGET_URL", this.htmlBaseUrl + this.startPageName);
			}
			// Every web start page, bundled or remote, opens with code 61442 and the "FADE"
			// transition.
			getController().openPage(61442, 0, activity, "FADE", params);
		}
		activity.finish();
	}

	/**
	 * Looks up a top-level key in the loaded ConfigStore.
	 */
	private Object getConfig(String key, Object defaultValue) {
		return getConfigFrom(null, key, defaultValue);
	}

	/**
	 * With a null json the key is read from the ConfigStore, otherwise from json through
	 * JsonUtils.getValue; a null result becomes defaultValue. Callers cast the result, so a
	 * present value of another type throws ClassCastException instead of falling back, and passing
	 * a null section reads the top level instead.
	 */
	private Object getConfigFrom(JSONObject json, String key, Object defaultValue) {
		ConfigStore config = ConfigStore.getInstance();
		Object value = null;
		if (json == null) {
			value = config.get(key);
		} else {
			value = JsonUtils.getValue(json, key);
		}
		if (value == null)
			value = defaultValue;
		return value;
	}

	/**
	 * Restricted-mode step run after checkLicense. When the stored version code is missing or
	 * differs from the installed one, or the first-run flag is "Y", it records the installed code
	 * and sets the flag to "N". It then switches to the document root by clearing useAppDir and
	 * documentRoot, but only if PathUtils accepts the freshly read internal files dir. With target
	 * "app" it does nothing.
	 */
	private void checkVersionChange(final Context ctx) {
		// Stored because isPowerSaveMode reads the field, not the argument.
		context = ctx;

		DebugLog.info("isPowerSaveMode [" + isRestrictedMode() + "]");
		DebugLog.debug(target);
		// Compared after trimming and lower-casing, so " App " is skipped as well.
		if (!TextUtils.isEmpty(target) && target.trim().toLowerCase().equals("app")) {
			DebugLog.debug("target [ app ] is ignore");
			return;
		}

		// Outside restricted mode nothing here changes, even after an app update.
		if (isRestrictedMode()) {
			// Stays 0 if the package lookup fails, so any stored non-zero code then counts as
			// changed.
			int currentVersionCode = 0;
			try {
				PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				currentVersionCode = packageInfo.versionCode;
			} catch (Exception e) {
				DebugLog.info("versionCode error.");
			}

			String prefVersionCode = ResourceUtils.getPref("CF_CURRENT_VERSIONCODE", ctx);
			String prefIsFirstExecute = ResourceUtils.getPref("CF_IS_FIRST_EXECUTING", ctx);

			// Example: stored "41", installed 42 and flag "N" is a mismatch and the block runs;
			// stored "42", installed 42 and flag "N" leaves everything as it is. A non-numeric
			// stored code throws NumberFormatException out of this method.
			if (TextUtils.isEmpty(prefVersionCode) || TextUtils.isEmpty(prefIsFirstExecute)
					|| Integer.valueOf(prefVersionCode) != currentVersionCode || prefIsFirstExecute.equals("Y")) {
				// initInternalFilesDir refreshes the internal dir from ctx before PathUtils checks
				// it; if the check fails the prefs stay as they were, so the same test repeats on
				// the next start.
				if(PathUtils.isPathValid(getContext(), getInstance().initInternalFilesDir(ctx))) {
					ResourceUtils.setPref("CF_CURRENT_VERSIONCODE", String.valueOf(currentVersionCode), ctx);
					ResourceUtils.setPref("CF_IS_FIRST_EXECUTING", "N", ctx);

					// Writes through getInstance rather than this, so the change lands on the
					// shared instance.
					getInstance().useAppDir = false;
					getInstance().documentRoot = null;
				}
			}
		}
	}

	/**
	 * Copies the JSON manifest, already loaded into ConfigStore by loadManifest, into fields
	 * section by section. Logging comes first so later steps log at the chosen level. A missing
	 * network section returns early and skips the application section too; exceptions not caught
	 * inside reach loadManifest's catch and stop the rest.
	 */
	private void parseConfigJson(final Activity activity) {
		try {
			// Round-trips the store through its text form so configJson is a separate JSONObject;
			// on a parse error configJson keeps its old value.
			configJson = new JSONObject(ConfigStore.getInstance().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Defaults to "N"; console and file logging are on only for "Y" in any case.
		logEnabled = (String) getConfig("log", "N");
		boolean enableLog = logEnabled.equalsIgnoreCase("Y");
		Logger.setLogEnabled(logEnabled);
		DebugLog.consoleEnabled = enableLog;
		DebugLog.fileEnabled = enableLog;

		String lang = (String) getConfig("lang", "");
		// The manifest language is applied once per install, since CF_SAVED_LOCALE becomes "Y"
		// afterwards. "system" keeps the device locale, an empty lang uses the third entry of
		// ContentUtil.getLocaleInfo, and anything else is applied as given.
		String isSavedLocale = ResourceUtils.getPref("CF_SAVED_LOCALE", activity);
		if (isSavedLocale == null || isSavedLocale.equals("")) {
			String[] locale = ContentUtil.getLocaleInfo(activity);
			if (!lang.equals("system")) {
				ContentUtil.setLocale(activity, lang.equals("") ? locale[2] : lang);
			}
			ResourceUtils.setPref("CF_SAVED_LOCALE", "Y", activity);
		}

		// Reconciles the stored resource version with base_version and reads the target and update
		// settings.
		JSONObject resource = (JSONObject) getConfig("resource", null);
		if (resource != null) {
			baseVersion = (String) getConfigFrom(resource, "base_version", baseVersion);
			// An empty base_version is treated as "000000".
			if (baseVersion.equals("")) {
				baseVersion = "000000";
			}
			ResourceUtils.setPref("CF_DEFAULT_VERSION", baseVersion, activity);
			String version = ResourceUtils.getPrefFromApp("CF_CURRENT_VERSION", activity.getApplicationContext());
			// With no stored version the default is copied into CF_CURRENT_VERSION. Otherwise both
			// are compared as numbers, e.g. stored "000105" and base "000200" give 105 < 200, so
			// the stored value becomes "000200", while a stored "000300" stays. A non-numeric
			// value throws NumberFormatException, which ends parsing here.
			if (TextUtils.isEmpty(version)) {
				ResourceUtils.setPrefFromApp("CF_CURRENT_VERSION", ResourceUtils.getPrefFromApp("CF_DEFAULT_VERSION", activity), activity);
			} else {
				long numVersion = Long.parseLong(version);
				long defaultVersion = Long.parseLong(baseVersion);
				if (numVersion < defaultVersion) {
					String.format("%06d", defaultVersion);
					ResourceUtils.setPrefFromApp("CF_CURRENT_VERSION", baseVersion, activity);
				}
			}

			// "app" means develop mode from assets, "doc" means the document root, "sdcard" means
			// develop mode from external storage; any other value leaves developMode and
			// useExtStorage unchanged. checkVersionChange reads the same target later.
			target = (String) getConfigFrom(resource, "target", target);
			if (target.equalsIgnoreCase("app")) {
				developMode = true;
				useExtStorage = false;
			} else if (target.equalsIgnoreCase("doc")) {
				developMode = false;
				useExtStorage = false;
			} else if (target.equalsIgnoreCase("sdcard")) {
				developMode = true;
				useExtStorage = true;
			}

			// Only keys present in resource.update replace the current server, trcode and mode.
			JSONObject update = (JSONObject) getConfigFrom(resource, "update", null);
			if (update != null) {
				updateServer = (String) getConfigFrom(update, "server", updateServer);
				updateTrcode = (String) getConfigFrom(update, "trcode", updateTrcode);
				deployMode = (String) getConfigFrom(update, "mode", deployMode);
			}
		}


		JSONObject startpage = (JSONObject) getConfig("startpage", null);
		if (startpage != null) {
			try {
				// The page name is URL-decoded as UTF-8, e.g. "main%20page.html" becomes "main
				// page.html"; the catch falls back to the raw name.
				startPageName = URLDecoder.decode(((String) getConfigFrom(startpage, "name", startPageName)), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				startPageName = (String) getConfigFrom(startpage, "name", startPageName);
			}
			// Phone orientation first; on devices isTablet accepts, orient-tablet replaces it when
			// present.
			orientationMode = (String) getConfigFrom(startpage, "orient", orientationMode);
			// for tablet size
			if (isTablet(getContext())) {
				orientationMode = (String) getConfigFrom(startpage, "orient-tablet", orientationMode);
			}
			// A name containing ".html", or one isNativePage rejects, stays a web page; otherwise
			// the start page is native.
			if (startPageName.indexOf(".html") >= 0 || !ResourceUtils.isNativePage(startPageName)) {
			} else {
				nativeStartPage = true;
			}
		}

		// Top-level errorpage-name, empty when missing.
		errorPageName = (String) getConfig("errorpage-name", "");

		// Defaults for later screens: orientation with the same tablet override, the animation
		// level when animate is present, and the indicator, which stays on unless indicator is set
		// to something other than "Y".
		JSONObject defaultAction = (JSONObject) getConfig("default_action", null);
		if (defaultAction != null) {
			orientation = (String) getConfigFrom(defaultAction, "orient", orientation);
			// for tablet size
			if (isTablet(getContext())) {
				orientation = (String) getConfigFrom(defaultAction, "orient-tablet", orientation);
			}
			Object animate = getConfigFrom(defaultAction, "animate", null);
			if (animate != null)
				animateLevel = ResourceUtils.parseAnimate((String) animate);
			showIndicator = ((String) getConfigFrom(defaultAction, "indicator", "Y")).equalsIgnoreCase("Y");
		}

		JSONObject settings = null;
		try {
			// A settings value that is not an object throws ClassCastException here, which is
			// swallowed so the whole section is ignored.
			settings = (JSONObject) getConfig("settings", null);
		} catch (ClassCastException e) {
		}

		if (settings != null) {
			// The android hash and version are read only when a prevention object exists, and they
			// come from settings.android, not from inside prevention.
			JSONObject prevention = (JSONObject) getConfigFrom(settings, "prevention", null);
			if (prevention != null) {
				securityServer = (String) getConfigFrom(prevention, "server", securityServer);
				rootingCheck = (String) getConfigFrom(prevention, "rooting", rootingCheck);

				JSONObject android = (JSONObject) getConfigFrom(settings, "android", null);
				if (android != null) {
					androidHash = (String) getConfigFrom(android, "hash", androidHash);
					versionCheck = (String) getConfigFrom(android, "version", versionCheck);
				}
			}
		}

		// parseStringArray returns null for a missing library section, so both arrays may end up
		// null.
		JSONObject library = (JSONObject) getConfig("library", null);
		addonClasses = parseStringArray(library, "addons");
		pluginClasses = parseStringArray(library, "plugins");

		extension = (String) getConfig("ext", extension);

		// Everything after this return, including the application section, needs a network
		// section.
		JSONObject network = (JSONObject) getConfig("network", null);
		if (network == null) return;
		Iterator<String> ikeys = network.keys();

		try {
			// Two levels: outer keys name the connection type, inner keys name servers. E.g.
			// {"http":{"main":{"address":...,"type":"rest"}}} yields netInfoMap["main"] with
			// NETTYPE "HTTP". A server name repeated under two types keeps the last one read, and
			// a non-object server value throws into the catch, dropping the entries not yet read.
			while (ikeys.hasNext()) {
				String ikey = ikeys.next();
				Object ivalue = network.get(ikey);
				if (ivalue instanceof JSONObject) {

					Iterator<String> jkeys = ((JSONObject) ivalue).keys();
					while (jkeys.hasNext()) {
						HashMap<String, Object> netInfo = new HashMap<String, Object>();
						// A fresh map per server, so entries share no state.
						netInfo.put("NETTYPE", ikey.toUpperCase());

						String jkey = jkeys.next();
						Object jvalue = ((JSONObject) ivalue).get(jkey);

						// Missing fields default to empty strings.
						netInfo.put("MANAGERPKG", getConfigFrom((JSONObject) jvalue, "path", ""));
						netInfo.put("ADDRESS", getConfigFrom((JSONObject) jvalue, "address", ""));
						netInfo.put("PORT", getConfigFrom((JSONObject) jvalue, "port", ""));
						netInfo.put("TIMEOUT", getConfigFrom((JSONObject) jvalue, "timeout", ""));
						netInfo.put("ENCODING", getConfigFrom((JSONObject) jvalue, "encoding", ""));

						// Only a type of "rest", in any case, gets an update URI; other types get
						// none.
						String type = getConfigFrom((JSONObject) jvalue, "type", "").toString();
						jkey.equalsIgnoreCase(updateServer);
						// REST servers get RESOURCEUPDATEURI set to the update trcode, or to a
						// single space when no trcode is configured.
						if (type.equalsIgnoreCase("rest")) {
							if (updateTrcode.length() != 0)
								netInfo.put("RESOURCEUPDATEURI", updateTrcode);
							else
								netInfo.put("RESOURCEUPDATEURI", " ");
						}

						DebugLog.log("_netInfo", netInfo.toString());
						// Stored under the server name, replacing any earlier entry with that
						// name.
						netInfoMap.put(jkey, netInfo);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If application is missing, getConfigFrom falls back to the ConfigStore, so top-level
		// android and options keys are read instead.
		JSONObject application = (JSONObject) getConfig("application", null);
		JSONObject android = (JSONObject) getConfigFrom(application, "android", null);
		JSONObject options = (JSONObject) getConfigFrom(application, "options", null);
		if (android != null) {
			// Defaults: "software" acceleration and the three flags off unless set to "Y" in any
			// case.
			hardwareAccel = (String) getConfigFrom(android, "hardwareaccelerated", "software");
			userTheme = ((String) getConfigFrom(android, "user-theme", "n")).equalsIgnoreCase("Y");
			useYoutube = ((String) getConfigFrom(android, "use-youtube", "n")).equalsIgnoreCase("Y");
			keepKeyboard = ((String) getConfigFrom(android, "keep-keyboard-edittext", "n")).equalsIgnoreCase("Y");
		}
		if (options != null) {
			// check_proxy switches on the proxy block in checkProxyWarning.
			checkProxy = ((String) getConfigFrom(options, "check_proxy", "N")).equalsIgnoreCase("Y");
		}
	}
	/**
	 * Reads the XML manifest with a pull parser. A START_TAG of a leaf element raises a flag; the
	 * next TEXT event stores its trimmed text into a field and configJson, logs it and lowers the
	 * flag. The start-page and network-setting sections go to sub-parsers that advance the same
	 * parser to their own closing tag. The closing manifest tag writes start_page and
	 * network_setting into configJson, dumps the log and ends the loop; any exception is logged
	 * and ends parsing early.
	 */
	private void parseManifestXml(final XmlPullParser parser, final Activity activity) {

		appendLog("======================================== Morpheus Config ========================================\n");

		try {
			configJson = new JSONObject();
			httpNetworkJson = new JSONObject();
			socketNetworkJson = new JSONObject();

			// Flags stay raised until a TEXT event arrives, so a leaf element with no text takes
			// the next text event's value, which may be the empty trimmed whitespace between tags.
			boolean parsing = true;
			int event;
			event = parser.getEventType();

			boolean isDefaultVersion = false;
			boolean isDevelopMode = false;
			boolean isLogging = false;
			boolean isLanguage = false;
			boolean isSecurity = false;
			boolean isDispalyStackInfo = false;
			boolean isUsingExtStorage = false;
			boolean isDefaultOrtientationMode = false;
			boolean isMasterOrientationMode = false;
			boolean isResourceSize = false;
			boolean isStartpageName = false;
			boolean isErrorpageName = false;
			boolean isShowScreenSwitchingIndicator = false;
			boolean isController = false;
			boolean isExtendWninterface = false;
			boolean isResourceUpdateMode = false;
			boolean isFileLogging = false;

			// Each pass handles the current event and then reads the next; the flags carry state
			// from a START_TAG to the following TEXT.
			while (parsing) {
				switch (event) {
					case XmlPullParser.START_TAG: {
						// Unknown tags, and manifest itself, raise no flag.
						String tag = parser.getName();
						if (tag.compareTo("manifest") == 0) {
						} else if (tag.compareTo("default-version") == 0) {
							isDefaultVersion = true;
						} else if (tag.compareTo("develop-mode") == 0) {
							isDevelopMode = true;
						} else if (tag.compareTo("logging") == 0) {
							isLogging = true;
						} else if (tag.compareTo("default-language") == 0) {
							isLanguage = true;
						} else if (tag.compareTo("security") == 0) {
							isSecurity = true;
						} else if (tag.compareTo("display-stack-info") == 0) {
							isDispalyStackInfo = true;
						} else if (tag.compareTo("using-ext-storage") == 0) {
							isUsingExtStorage = true;
						} else if (tag.compareTo("default-orientation-mode") == 0) {
							isDefaultOrtientationMode = true;
						} else if (tag.compareTo("master-orientation-mode") == 0) {
							isMasterOrientationMode = true;
						} else if (tag.compareTo("resource-size") == 0) {
							isResourceSize = true;
						} else if (tag.compareTo("startpage-name") == 0) {
							isStartpageName = true;
						} else if (tag.compareTo("errorpage-name") == 0) {
							isErrorpageName = true;
						} else if (tag.compareTo("start-page") == 0) {
							// The sub-parser reads one event past its closing tag before
							// returning, and the parser.next() at the bottom of this loop reads
							// one more.
							this.parseStartPage(parser, activity);
						} else if (tag.compareTo("show-screen-switching-indicator") == 0) {
							isShowScreenSwitchingIndicator = true;
						} else if (tag.compareTo("controller") == 0) {
							isController = true;
						} else if (tag.compareTo("extend-wninterface") == 0) {
							isExtendWninterface = true;
						} else if (tag.compareTo("network-setting") == 0) {
							this.parseNetworkSetting(parser, activity);
						} else if (tag.compareTo("resource-update-mode") == 0) {
							isResourceUpdateMode = true;
						} else if (tag.compareTo("file-logging") == 0) {
							isFileLogging = true;
						}
					}
					break;
					// Only one flag is served per text event, tested in the order below.
					case XmlPullParser.TEXT: {

						// Unlike the JSON path, an existing CF_CURRENT_VERSION is left alone even
						// when it is lower than the new default.
						if (isDefaultVersion) {
							baseVersion = parser.getText().trim();
							ResourceUtils.setPref("CF_DEFAULT_VERSION", baseVersion, activity);
							String version = ResourceUtils.getPrefFromApp("CF_CURRENT_VERSION", activity.getApplicationContext());
							if(version.equals(""))
								ResourceUtils.setPrefFromApp("CF_CURRENT_VERSION", ResourceUtils.getPrefFromApp("CF_DEFAULT_VERSION", activity), activity);
							appendLog("Default-version\t\t\t\t==> [" + " " + baseVersion + " " +  "]" + " \n");

							configJson.put("default_version", baseVersion);

							isDefaultVersion = false;
						} else if (isDevelopMode) {
							String value = parser.getText().trim();
							// Exact, case-sensitive "Y"; "y" turns develop mode off.
							developMode = value.trim().equals("Y");
							appendLog("DevMode\t\t\t\t==> [" + " " + value + " " +  "]" + " \n");

							configJson.put("develop_mode", value);
							isDevelopMode = false;
						} else if (isLogging) {
							boolean enableLog = false;
							String value = parser.getText().trim();

							Logger.setLogEnabled(value.trim());
							appendLog("Logging\t\t\t\t==> [" + " " + value.trim() + " " +  "]" + " \n");

							configJson.put("logging", value.trim());

							enableLog = value.equalsIgnoreCase("Y");
							DebugLog.consoleEnabled = enableLog;
							DebugLog.fileEnabled = enableLog;

							isLogging = false;
						} else if (isLanguage) {
							// As in the JSON path, the language is applied only until
							// CF_SAVED_LOCALE is "Y"; after that the text is neither logged nor
							// put in configJson.
							String isSavedLocale = ResourceUtils.getPref("CF_SAVED_LOCALE", activity);
							if (isSavedLocale == null || isSavedLocale.equals("")) {
								String value = parser.getText().trim().toLowerCase();
								appendLog("Lang\t\t\t\t==> [" + " " + value + " " +  "]" + " \n");
								configJson.put("lang", value);
								String[] locale = ContentUtil.getLocaleInfo(activity);
								if (!value.equals("system")) {
									if (value.equals(""))
										value = locale[2];
									ContentUtil.setLocale(activity, value);
								}
								ResourceUtils.setPref("CF_SAVED_LOCALE", "Y", activity);
							}
							isLanguage = false;
						} else if (isSecurity) {
							String value = parser.getText().trim();
							securityEnabled = value.trim().equals("Y");
							appendLog("security\t\t\t\t==> [" + " " + value.trim() + " " +  "]" + " \n");
							configJson.put("security", value.trim());
							isSecurity = false;
						} else if (isDispalyStackInfo) {
							String value = parser.getText().trim();
							displayStackInfo = value.trim().equals("Y");
							appendLog("display-stack-info\t\t\t\t==> [" + " " + value.trim() + " " +  "]" + " \n");
							configJson.put("display_stack_info", value.trim());
							isDispalyStackInfo = false;
						} else if (isUsingExtStorage) {
							String value = parser.getText().trim();
							useExtStorage = value.trim().equals("Y");
							appendLog("UsingExtStorage\t\t\t\t==> [" + " " + value.trim() + " " +  "]" + " \n");
							configJson.put("using_ext_storage", value.trim());
							isUsingExtStorage = false;
						} else if (isDefaultOrtientationMode) {
							// Both orientation elements write the same field, so whichever comes
							// later in the manifest wins.
							orientation = parser.getText().trim();
							appendLog("default-orientation-mode\t\t\t\t==> [" + " " + orientation.trim() + " " +  "]" + " \n");
							configJson.put("default_orientation_mode", orientation);
							isDefaultOrtientationMode = false;
						} else if (isMasterOrientationMode) {
							orientation = parser.getText().trim();
							appendLog("master-orientation-mode\t\t\t\t==> [" + " " + orientation.trim() + " " +  "]" + " \n");
							configJson.put("master_orientation_mode", orientation);
							isMasterOrientationMode = false;
						} else if (isResourceSize) {
							String value = parser.getText().trim();
							// Integer.valueOf throws on non-numeric text; the outer catch then
							// stops the whole parse, skipping later elements and the closing-tag
							// steps.
							resourceSize = Integer.valueOf(value).intValue();
							appendLog("resource-size\t\t\t\t==> [" + " " + resourceSize + " " +  "]" + " \n");
							configJson.put("resource_size", resourceSize);
							isResourceSize = false;
						} else if (isStartpageName) {
							// A name already set, e.g. by an earlier start-page section, is kept;
							// the text is used only while startPageName is empty.
							if (startPageName == null || startPageName.length() == 0) {
								String value = parser.getText().trim();
								startPageName = value;
							}

							if (startPageName.indexOf(".html") >= 0 || !ResourceUtils
									.isNativePage(startPageName)) {
								appendLog("[Web]startpage-name\t\t\t\t==> [" + " " + startPageName + " " + "]" + " \n");
							} else{
								nativeStartPage = true;
								appendLog("[Navtive]startpage-name\t\t\t\t==> [" + " " + startPageName + " " + "]" + " \n");
							}

							configJson.put("startpage_name", startPageName);
							isStartpageName = false;
						} else if (isErrorpageName) {
							String value = parser.getText().trim();
							errorPageName = value;
							appendLog("errorpage-name\t\t\t\t==> [" + " " + value.trim() + " " +  "]" + " \n");
							configJson.put("errorpage_name", errorPageName);
							isErrorpageName = false;
						} else if (isShowScreenSwitchingIndicator) {
							// Compared after upper-casing, so "y" also turns the indicator on,
							// unlike develop-mode.
							String value = parser.getText().trim();
							// 화면전환 표시 label
							showIndicator = value.toUpperCase().trim().equals("Y");
							appendLog("show-screen-switching-indicator\t\t\t\t==> [" + " " + value.trim() + " " +  "]" + " \n");
							configJson.put("show_screen_switching_indicator", value);
							isShowScreenSwitchingIndicator = false;
						} else if (isController) {
							controllerName = parser.getText().trim();
							appendLog("controller\t\t\t\t==> [" + " " + controllerName + " " +  "]" + " \n");
							configJson.put("controller", controllerName);
							isController = false;
						} else if (isExtendWninterface) {
							extension = parser.getText().trim();
							appendLog("extend-wninterface\t\t\t\t==> [" + " " + extension + " " +  "]" + " \n");
							configJson.put("extend_wninterface", extension);
							isExtendWninterface = false;
						} else if(isResourceUpdateMode) {
							deployMode = parser.getText().trim();
							appendLog("deploy-mode\t\t\t\t==> [" + " " + deployMode.trim() + " " +  "]" + " \n");
							configJson.put("deploy_mode", deployMode);

							isResourceUpdateMode = false;
						} else if(isFileLogging) {
							String value = parser.getText().trim();
							// File logging accepts "Y" in any case and is passed to Logger
							// together with the activity.
							Logger.setFileLogging(value.toUpperCase().trim().equals("Y"), activity);
							appendLog("file-logging\t\t\t\t==> [" + " " + value.trim() + " " +  "]" + " \n");
							configJson.put("file_logging", value.trim());
							isFileLogging = false;
						}

					}
					break;
					case XmlPullParser.END_TAG: {
						String tag = parser.getName();
						// The whole manifest ends here; the sub-parsers stop on their own closing
						// tags, not this one.
						if (tag.compareTo("manifest") == 0) {
							appendLog("=================================================================================================\n");
							Logger.debug("Morpheus Config", logBuffer.toString());
							parsing = false;

							// start_page is written unless a startpage-name element is still
							// waiting for its text.
							if (!isStartpageName) {
								JSONObject startpageJO = new JSONObject();
								startpageJO.put("page_name", startPageName);
								startpageJO.put("page_mode", orientationMode);
								configJson.put("start_page", startpageJO);
							}

							// Collects whatever the network sub-parsers stored in httpNetworkJson
							// and socketNetworkJson.
							JSONObject network = new JSONObject();
							network.put("http-network", httpNetworkJson);
							network.put("socket-network", socketNetworkJson);
							configJson.put("network_setting", network);

						}
					}
					break;
					default:
						break;
				}
				// Runs even on the pass that cleared parsing, so one event past the closing
				// manifest tag is read.
				event = parser.next();
			}

		} catch (Exception e) {
			Logger.error(e);
		}

		// Set after the parse whatever the manifest holds and even after a parse failure.
		addonClasses = new String[]{
				"m.client.library.addon.db.WNInterfaceDB",
				"m.client.library.addon.file.WNInterfaceFile",
				"m.client.library.addon.media.WNInterfaceMedia",
				"m.client.library.addon.net.WNInterfaceNet",
				"m.client.library.addon.netext.WNInterfaceNetExt",
				"m.client.library.addon.popup.WNInterfacePopup",
				"m.client.library.addon.zip.WNInterfaceZip"
		};

		pluginClasses = new String[]{
				"com.google.zxing.client.android.WNInterfaceQR"
		};
	}

	/**
	 * Reads one http-network section, starting on its opening tag, into a netInfo map and a JSON
	 * object. Leaf elements are matched as in the main parser, but whitespace-only text is skipped
	 * so it cannot consume a raised flag. The closing http-network tag registers the map in
	 * netInfoMap under networkKey with NETTYPE "HTTP" and ends the loop; an exception is logged
	 * and leaves the entry unregistered.
	 */
	private void parseHttpNetwork(final String networkKey, final XmlPullParser parser, final Context context) {
		JSONObject networkJson = new JSONObject();
		HashMap<String, String> netInfo = new HashMap<String, String>();
		try {
			boolean parsing = true;
			int event;
			event = parser.getEventType();

			boolean isManager = false;
			boolean isUrl = false;
			boolean isTimeout = false;
			boolean isEncoding = false;
			boolean isResourceUpdateUri = false;

			while (parsing) {
				switch (event) {
					case XmlPullParser.START_TAG: {
						String tag = parser.getName();
						if (tag.compareTo("http-network-manager") == 0) {
							isManager = true;
						} else if (tag.compareTo("http-connection-url") == 0) {
							isUrl = true;
						} else if (tag.compareTo("http-network-timeout") == 0) {
							isTimeout = true;
						} else if (tag.compareTo("http-encoding") == 0) {
							isEncoding = true;
						} else if (tag.compareTo("http-resource-update-uri") == 0) {
							isResourceUpdateUri = true;
						}
					}
					break;
					case XmlPullParser.TEXT: {
						// Trimmed text such as the newline and indent between elements is empty
						// and skipped.
						String value = parser.getText().trim();
						if (value == null || value.equals("")) {
							break;
						}
						if (isManager) {

							netInfo.put("MANAGERPKG", parser.getText().trim());
							appendLog("\t\"http-network-manager\" : \""
									+ netInfo.get("MANAGERPKG") + "\"\n");
							networkJson.put("http_network_manager", netInfo.get("MANAGERPKG"));

							isManager = false;
						} else if (isUrl) {
							netInfo.put("ADDRESS", parser.getText().trim());
							appendLog("\t\"http-connection-url\" : \""
									+ netInfo.get("ADDRESS") + "\"\n");
							networkJson.put("http_connection_url", netInfo.get("ADDRESS"));

							isUrl = false;
						} else if (isTimeout) {
							netInfo.put("TIMEOUT", parser.getText().trim());
							appendLog("\t\"http-network-timeout\" : \""
									+ netInfo.get("TIMEOUT") + "\"\n");
							networkJson.put("http_network_timeout", netInfo.get("TIMEOUT"));

							isTimeout = false;
						} else if (isEncoding) {
							netInfo.put("ENCODING", parser.getText().trim());
							appendLog("\t\"http-encoding\" : \""
									+ netInfo.get("ENCODING") + "\"\n");
							networkJson.put("http_encoding", netInfo.get("ENCODING"));

							isEncoding = false;
						} else if (isResourceUpdateUri) {
							netInfo.put("RESOURCEUPDATEURI", parser.getText().trim());
							appendLog("\t\"http-resource-update-uri\" : \""
									+ netInfo.get("RESOURCEUPDATEURI") + "\"\n");
							networkJson.put("http_resource_update_uri", netInfo.get("RESOURCEUPDATEURI"));

							isResourceUpdateUri = false;
						}
					}
					break;
					case XmlPullParser.END_TAG: {
						String tag = parser.getName();
						// Only this closing tag ends the section; the leaf elements' closing tags
						// fall through.
						if (tag.compareTo("http-network") == 0) {
							parsing = false;

							netInfo.put("NETTYPE", "HTTP");
							netInfoMap.put(networkKey, netInfo);

							appendLog("\t},\n");

						}
						// Runs on every closing tag, leaf ones included, storing the same
						// networkJson object each time, so the final entry holds every field read.
						httpNetworkJson.put(networkKey, networkJson);
					}
					break;
					default:
						break;
				}
				// Also runs on the pass that ended the section, so the parser is one event past
				// the closing http-network tag when this returns.
				event = parser.next();
			}

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Walks a network-setting section, handing each http-network and socket-network element, keyed
	 * by its name attribute, to the matching sub-parser until the closing network-setting tag.
	 */
	private void parseNetworkSetting(final XmlPullParser parser, final Context context) {
		appendLog("{\n");
		try {
			boolean parsing = true;
			int event;
			event = parser.getEventType();

			while (parsing) {
				switch (event) {
					case XmlPullParser.START_TAG: {
						String tag = parser.getName();
						// A missing name attribute gives a null key.
						if (tag.compareTo("http-network") == 0) {
							String name = parser.getAttributeValue(null, "name");
							Logger.debug("APP MANIFEST", "// http-network name = " + name);
							appendLog(" \"" + name + "\" : {\n");
							this.parseHttpNetwork(name, parser, context);
						} else if (tag.compareTo("socket-network") == 0) {
							String name = parser.getAttributeValue(null, "name");
							Logger.debug("APP MANIFEST", "// socket-network name = " + name);
							appendLog(" \"" + name + "\" : {\n");
							this.parseSocketNetwork(name, parser, context);
						}
					}
					break;
					case XmlPullParser.TEXT: {
						// Text directly inside network-setting is read and discarded.
						parser.getText().trim();
					}
					break;
					case XmlPullParser.END_TAG: {
						String tag = parser.getName();
						if (tag.compareTo("network-setting") == 0) {
							parsing = false;
						}
					}
					break;
					default:
						break;
				}
				event = parser.next();
			}

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Socket counterpart of parseHttpNetwork: reads manager, address, port, timeout and encoding,
	 * skips whitespace-only text, and on the closing socket-network tag registers the map with
	 * NETTYPE "SOCKET". The same networkJson object is re-stored in socketNetworkJson on every
	 * closing tag.
	 */
	private void parseSocketNetwork(final String networkKey, final XmlPullParser parser, final Context context) {
		JSONObject networkJson = new JSONObject();
		HashMap<String, String> netInfo = new HashMap<String, String>();
		try {
			boolean parsing = true;
			int event;
			event = parser.getEventType();

			boolean isManager = false;
			boolean isAddress = false;
			boolean isPort = false;
			boolean isTimeout = false;
			boolean isEncoding = false;

			while (parsing) {
				switch (event) {
					case XmlPullParser.START_TAG: {
						String tag = parser.getName();
						if (tag.compareTo("socket-network-manager") == 0) {
							isManager = true;
						} else if (tag.compareTo("socket-connection-address") == 0) {
							isAddress = true;
						} else if (tag.compareTo("socket-connection-port") == 0) {
							isPort = true;
						} else if (tag.compareTo("socket-network-timeout") == 0) {
							isTimeout = true;
						} else if (tag.compareTo("socket-encoding") == 0) {
							isEncoding = true;
						}
					}
					break;
					case XmlPullParser.TEXT: {
						String value = parser.getText().trim();
						if (value == null || value.equals("")) {
							break;
						}
						if (isManager) {
							netInfo.put("MANAGERPKG", parser.getText().trim());
							appendLog("\t\"socket-network-manager\" : \""
									+ netInfo.get("MANAGERPKG") + "\"\n");
							networkJson.put("socket_network_manager", netInfo.get("MANAGERPKG"));
							isManager = false;
						} else if (isAddress) {
							netInfo.put("ADDRESS", parser.getText().trim());
							appendLog("\t\"socket-connection-address\" : \""
									+ netInfo.get("ADDRESS") + "\"\n");
							networkJson.put("socket_connection_address", netInfo.get("ADDRESS"));
							isAddress = false;
						} else if (isPort) {
							netInfo.put("PORT", parser.getText().trim());
							appendLog("\t\"socket-connection-port\" : \""
									+ netInfo.get("PORT") + "\"\n");
							networkJson.put("socket_connection_port", netInfo.get("PORT"));
							isPort = false;
						} else if (isTimeout) {
							netInfo.put("TIMEOUT", parser.getText().trim());
							appendLog("\t\"socket-network-timeout\" : \""
									+ netInfo.get("TIMEOUT") + "\"\n");
							networkJson.put("socket_network_timeout", netInfo.get("TIMEOUT"));
							isTimeout = false;
						} else if (isEncoding) {
							netInfo.put("ENCODING", parser.getText().trim());
							appendLog("\t\"socket-encoding\" : \""
									+ netInfo.get("ENCODING") + "\"\n");
							networkJson.put("socket_encoding", netInfo.get("ENCODING"));
							isEncoding = false;
						}
					}
					break;
					case XmlPullParser.END_TAG: {
						String tag = parser.getName();
						if (tag.compareTo("socket-network") == 0) {
							parsing = false;
							netInfo.put("NETTYPE", "SOCKET");
							netInfoMap.put(networkKey, netInfo);
							appendLog("\t}\n");
						}
						socketNetworkJson.put(networkKey, networkJson);
					}
					break;
					default:
						break;
				}
				event = parser.next();
			}

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Reads a start-page section: page-name fills startPageName only while it is empty and marks
	 * it native by the same rule as startpage-name, and page-mode replaces orientationMode only
	 * while it is still "DEFAULT". Whitespace text is not skipped here, so a raised flag takes the
	 * next text event. Ends on the closing start-page tag.
	 */
	private void parseStartPage(final XmlPullParser parser, final Context context) {
		appendLog("\"start-page\" : {\n");
		try {
			boolean parsing = true;
			int event;
			event = parser.getEventType();

			boolean isPageName = false;
			boolean isPageMode = false;

			while (parsing) {
				switch (event) {
					case XmlPullParser.START_TAG: {
						String tag = parser.getName();
						if (tag.compareTo("page-name") == 0) {
							isPageName = true;
						} else if (tag.compareTo("page-mode") == 0) {
							isPageMode = true;
						}
					}
					break;
					case XmlPullParser.TEXT: {
						if (isPageName) {
							// A name set earlier, e.g. by a startpage-name element, is kept and
							// only classified again.
							if (startPageName == null || startPageName.length() == 0) {
								String value = parser.getText().trim();
								startPageName = value;
							}

							if (startPageName.indexOf(".html") >= 0 || !ResourceUtils
									.isNativePage(startPageName)) {
								appendLog("\t\"[Web]page name\" : \"" + startPageName + "\",\n");
							} else{
								nativeStartPage = true;
								appendLog("\t\"[Navtive]page name\" : \"" + startPageName + "\",\n");
							}
							isPageName = false;
						} else if (isPageMode) {
							// Example: with orientationMode still "DEFAULT" and text "portrait",
							// it becomes "portrait"; a second page-mode is then ignored.
							if (orientationMode.equals("DEFAULT"))
								orientationMode = parser.getText().trim();
							appendLog("\t\"page-mode\" : \"" + orientationMode + "\"\n");
							isPageMode = false;
						}
					}
					break;
					case XmlPullParser.END_TAG: {
						String tag = parser.getName();
						// Only the section's own closing tag ends the loop; the page-name and
						// page-mode closing tags fall through.
						if (tag.compareTo("start-page") == 0) {
							appendLog("}\n");
							parsing = false;
						}
					}
					break;
					default:
						break;
				}
				event = parser.next();
			}

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Shows the broken-license message from string resources read through the context field; OK
	 * exits the app through ResourceUtils.exitApp.
	 */
	private void showLicenseBrokenDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ContentUtil.getDialogContext(activity));
		builder.setMessage(ResourceUtils.getStringRes(context, "mp_license_broken"));
		builder.setTitle("Morpheus");
		builder.setPositiveButton(ResourceUtils.getStringRes(context, "mp_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ResourceUtils.exitApp(activity);
					}
				});
		builder.show();
	}

	/**
	 * With useUiThread the decision, launch flag included, goes to a LicenseNoticeTask run on the
	 * UI thread; otherwise the start page opens only when launch is true, and nothing happens when
	 * it is false.
	 */
	private void launchStartPage(final Activity activity, final boolean launch) {
		if (useUiThread) {
			activity.runOnUiThread(new LicenseNoticeTask(this, activity, launch));
		} else if (launch) {
			openStartPage(activity);
		}
	}

	/**
	 * Returns true and posts a non-cancelable dialog whose only button exits the app when
	 * checkProxy is set and ProxyUtils reports a proxy; startInternal then skips the launch.
	 * Otherwise returns false.
	 */
	private boolean checkProxyWarning(final Activity activity) {
		boolean isSet = ProxyUtils.isProxyEnabled(getContext());
		DebugLog.notice("proxy setting is " + isSet);

		// The flag is read from the shared instance, not from this object.
		if (getInstance().checkProxy && isSet) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Message from the string resource, or the built-in Korean text when the
					// resource is missing.
					String message = ResourceUtils.getStringResOrDefault(getContext(), "mp_notice_check_proxy", "정보 보호를 위해, proxy가 설정된 기기에서는 프로그램을 실행 할 수 없습니다.");
					new AlertDialog.Builder(ContentUtil.getDialogContext(activity)).setCancelable(false).setTitle("알림")
							.setMessage(message)
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ResourceUtils.exitApp(activity);
								}
							}).show();
				}
			});

			// The dialog is only posted, so true is returned before it appears.
			return true;
		}

		return false;
	}

	/**
	 * Lazy double-checked creation: the first test outside the lock keeps later calls from
	 * locking, and the second test inside it stops two threads from each building an instance.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			synchronized (AppConfig.class) {
				if (instance == null) {
					instance = new AppConfig();
				}
			}
		}
		return instance;
	}

	/**
	 * Flattens one level of json[path]: each value of that object is either an array of strings,
	 * all added in order, or a single string. E.g. {"db":["a.B","a.C"],"zip":"a.D"} gives a.B, a.C
	 * and a.D, in the key order JSONObject iteration yields. Returns null for a null json, a
	 * missing path or an empty result.
	 */
	private String[] parseStringArray(JSONObject json, String path) {
		if(json == null) return null;
		Object ob = getConfigFrom(json, path, null);
		if(ob == null) return null;
		ArrayList<String> items = new ArrayList<String>();

		// Only an object value is walked; an array or string directly under path yields null.
		if (ob instanceof JSONObject) {
			Iterator<String> jkeys = ((JSONObject) ob).keys();
			while (jkeys.hasNext()) {
				String jkey = jkeys.next();
				Object jvalue = null;
				try {
					jvalue = ((JSONObject) ob).get(jkey);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jvalue instanceof JSONArray) {
					int len = ((JSONArray) jvalue).length();
					for (int i = 0; i < len; i++) {
						try {
							items.add(((JSONArray) jvalue).getString(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Non-array values are cast to String; any other type throws
					// ClassCastException out of this method and on through parseConfigJson.
					items.add((String) jvalue);
				}
			}
		}
		// An empty list returns null rather than an empty array, so callers test only for null.
		if (items.size() > 0) {
			String[] array = new String[items.size()];
			array = items.toArray(array);
			return array;
		} else {
			return null;
		}
	}

	/**
	 * True when the app preference KEY_USE_LOCAL_SERVER equals "false" in any case; otherwise
	 * false below Lollipop and the battery-saver state from Lollipop on. Reads the shared
	 * instance's context, so it needs checkLicense or initPaths first.
	 */
	public boolean isRestrictedMode(){
		String useLocal = ResourceUtils.getPrefFromApp("KEY_USE_LOCAL_SERVER", getInstance().getContext());
		// The preference is tested before the platform check, so "false" means restricted mode
		// even below Lollipop.
		if (!TextUtils.isEmpty(useLocal) && useLocal.equalsIgnoreCase("false")) {
			return true;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		return isPowerSaveMode();
	}

	/**
	 * Short screen side in whole inches, truncated by integer division. E.g. 1080 px at 420 dpi
	 * gives 2, not a tablet; 1600 px at 320 dpi gives 5, a tablet. Only 3 or more counts.
	 */
	protected boolean isTablet(Context mContext) {
		int shortSidePx = Math.min(mContext.getResources().getDisplayMetrics().widthPixels, mContext.getResources().getDisplayMetrics().heightPixels);
		int shortSideInches = shortSidePx / mContext.getResources().getDisplayMetrics().densityDpi;
		return shortSideInches > 2;
	}

	/**
	 * Serializes localStore, the map putStoredValue writes.
	 */
	public String getLocaleSetting() {
		return localStore.toJsonString();
	}

	/**
	 * Opens the first manifest, in NetworkMessages.PathConstants.manifestPaths order, that yields
	 * a stream, sets multiPath and isOldFormat from that path, parses it as XML or JSON, then
	 * records the app's versionName. A parse or lookup exception is printed and skips appVersion;
	 * once a stream was found it is closed in every case.
	 */
	public void loadManifest(final Activity activity) {
		InputStream is = null;
		int i;
		for (i = 0; i < NetworkMessages.PathConstants.manifestPaths.length; i++) {
			is = PathUtils
					.openStream(activity.getApplicationContext(), NetworkMessages.PathConstants.manifestPaths[i]);
			// Paths beginning with res/www mean the single-folder layout; any other path sets
			// multiPath.
			if (NetworkMessages.PathConstants.manifestPaths[i]
					.startsWith("res/www")) {
				multiPath = false;
			} else {
				multiPath = true;
			}
			if (NetworkMessages.PathConstants.manifestPaths[i]
					.contains("AppManifest")) {
				isOldFormat = true;
			} else {
				isOldFormat = false;
			}
			// The flags above are set for each tried path, so they end up describing the path that
			// opened; when none opens they describe the last path tried and the method returns
			// below.
			if (is != null) {
				DebugLog.trace("index : " + i + ", multipath : " + multiPath + ", isOld : " + isOldFormat + ", " + NetworkMessages.PathConstants.manifestPaths[i]);
				break;
			}
		}

		// No manifest leaves the parsed fields at their defaults and only logs an error;
		// checkLicense still goes on to set paths.
		if (is == null) {
			Log.e(AppConfig.class.getSimpleName(), "no manifest file found !!");
			return;
		}

		try {
			// XML manifests go through the pull parser; others are loaded into ConfigStore first,
			// because parseConfigJson reads everything from there.
			if (isOldFormat) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, null);
				this.parseManifestXml(parser, activity);
			} else {
				ConfigStore cs = ConfigStore.getInstance();
				cs.load(is);

				this.parseConfigJson(activity);
			}

			// Read after parsing, so a parse exception leaves appVersion unchanged.
			appVersion = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closed after either parser, whether parsing succeeded or not.
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Buffers only when Logger.currentLevel is below Logger.minLevel; otherwise the line is
	 * dropped.
	 */
	public void appendLog(String log) {
		if (Logger.currentLevel < Logger.minLevel)
			logBuffer.append(log);
	}

	/**
	 * Full launch: startInternal with launch true.
	 */
	public void start(final Activity activity) {
		startInternal(activity, true);
	}

	/**
	 * Order matters: DebugLog is initialized first, checkLicense must pass (it also loads the
	 * manifest and sets paths and context), checkVersionChange uses the target and context set
	 * there, and the proxy check runs before anything is launched. A failed license or proxy check
	 * leaves the app on its exit dialog.
	 */
	public void startInternal(final Activity activity, final boolean launch) {
		DebugLog.init(activity);
		if (this.checkLicense(activity)) {

			checkVersionChange(activity);

			if (!checkProxyWarning(activity)) {
				launchStartPage(activity, launch);
			}
		}
	}

	/**
	 * Keeps bytes for font URIs, matched anywhere and ignoring case, e.g. "Font.WOFF2" matches
	 * ".woff". Null data is ignored.
	 */
	public void cacheFont(String strUri, byte[] data) {
		String key = strUri;
		if (data != null && (key.toLowerCase().contains(".ttf")
				|| key.toLowerCase().contains(".eot") || key.toLowerCase()
				.contains(".woff"))) {
			// containsKey before put keeps the first bytes; later bytes under the same URI are
			// ignored.
			if (!AppConfig.fontCache.containsKey(key)) {
				Logger.debug("putLagreMemroy", key);
				AppConfig.fontCache.put(key, data);
			}
		}
	}

	public void removeSessionValue(String name) {
		sessionStore.remove(name);
	}

	public void removeStoredValue(String name) {
		localStore.remove(name);
	}

	/**
	 * Sends one request through the manager configured for options.serverName. Returns false
	 * without sending when no entry exists; otherwise returns true once the entry is found,
	 * whether or not a manager could be built or matched either type. HTTP managers get address,
	 * server name, timeout, encoding and the update URI; socket managers get server name, address,
	 * port, timeout and encoding.
	 */
	public boolean sendHttpRequest(String u, String p, PacketBuffer buf,
								   Object callBackObj, RequestOptions options) {
		Logger.debug("HTTP_CONN", "TARGET_SEVER_NAME:"
				+ options.serverName);
		boolean ret = false;
		HashMap<String, Object> netInfo = (HashMap<String, Object>) netInfoMap
				.get(options.serverName);
		String res_update_uri = null;

		// A null entry makes this lookup throw; the catch leaves res_update_uri null and the null
		// test below handles the missing entry.
		try {
			res_update_uri = (String) netInfo.get("RESOURCEUPDATEURI");
		} catch (Exception e) {
		}

		if (netInfo != null) {
			Object manager = getNetworkManager(netInfo);
			// The manager's class, not NETTYPE, decides between HTTP and socket.
			if (manager instanceof BaseConnection) {
				final BaseConnection httpConnection = (BaseConnection) manager;

				// TIMEOUT goes through String.valueOf, so a number or a numeric string both parse;
				// an empty timeout, the JSON default, throws NumberFormatException out of this
				// method.
				httpConnection.initFoundationInfo((String) netInfo.get("ADDRESS"), options.serverName, Integer.valueOf(String.valueOf(netInfo.get("TIMEOUT"))), (String) netInfo.get("ENCODING"), res_update_uri);
				httpConnection.requestData(u, buf, p, callBackObj, options);
			} else if (manager instanceof AsyncSocketNetwork) {
				AsyncSocketNetwork socketNetwork = (AsyncSocketNetwork) manager;
				// PORT is cast to String, so this needs the port as a string, the form the XML
				// parser stores.
				socketNetwork.initNetowrkInfo(options.serverName, (String) netInfo.get("ADDRESS"), Integer.valueOf((String) netInfo.get("PORT")), Integer.valueOf(String.valueOf(netInfo.get("TIMEOUT"))), (String) netInfo.get("ENCODING"));
				socketNetwork.requestData(u, buf, p, callBackObj, options);
			}
			// true here means an entry existed, not that a request was started.
			ret = true;
		}

		return ret;
	}

	public String getStoredStatus() {
		return localStore.toSuccessJson();
	}

	/**
	 * Resolves local paths and device details once: while documentRoot is null it reads the app
	 * name and the internal and external files dirs, picks the document root, derives media
	 * folders, web root and base URLs, reads telephony and display data and builds the bridge
	 * script into deviceInfo. Later calls skip all that and only load NetworkMessages error texts
	 * if they are still empty.
	 */
	public void initPaths(final Context context) {
		int deviceSDK = Build.VERSION.SDK_INT;
		this.context = context;

		String packageName = context.getPackageName();
		final Resources resources = context.getResources();
		final int stringValue = resources.getIdentifier("app_name", "string", packageName);
		// app_name is looked up by name in the app's own package, so that string resource must
		// exist.
		appName = context.getString(stringValue);

		WindowManager wm = null;
		Display display = null;
		int width = 0;
		int height = 0;
		if (this.documentRoot == null) {
			// Both dirs are canonicalized; if a call throws, the fields not yet assigned keep
			// their previous values, "" on first use.
			try {
				this.internalFilesDir = this.context.getFilesDir()
						.getCanonicalPath().toString();
				this.externalFilesDir = this.context.getExternalFilesDir(null)
						.getCanonicalPath().toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The saved CF_DEFAULT_DOCUMENT_LOCATION preference is the starting point; "EXT"
			// selects external storage.
			String root = ResourceUtils.getPref("CF_DEFAULT_DOCUMENT_LOCATION", this.context);

			// Develop mode with the app dir and external storage copies bundled resources out with
			// ResourceCopier, sized by resourceSize.
			if (useAppDir) {
				if (developMode) {
					if (useExtStorage) {
						root = "EXT";

						final ResourceCopier resourceCopier = new ResourceCopier(
								context, getInstance().resourceSize, null);
						resourceCopier.startCopy();
					}
				}
			}

			// External storage forces the external root whatever the preference says.
			if (useExtStorage)
				root = "EXT";

			// E.g. external dir /e with root "EXT" gives documentRoot "/e/"; otherwise the
			// internal dir plus a separator.
			if (root.equals("EXT")) {
				documentRoot = getExternalFilesDirPath() + File.separator;
			} else {
				documentRoot = getInternalFilesDirPath() + File.separator;
			}

			// Media folders hang off both files dirs, e.g. internal dir /i gives /i/media/photo/.
			String cacheDir = getExternalFilesDirPath() + File.separator;

			extVideoDir = extPhotoDir = extVoiceDir = cacheDir;
			extVoiceDir += "media/" + "voice/";
			extVideoDir += "media/" + "video/";
			extPhotoDir += "media/" + "photo/";

			cacheDir = getInternalFilesDirPath() + File.separator;

			intVideoDir = intPhotoDir = intVoiceDir = cacheDir;
			intVoiceDir += "media/" + "voice/";
			intVideoDir += "media/" + "video/";
			intPhotoDir += "media/" + "photo/";

			// A bundled res/AppManifest.xml, plain or .enc, switches to the multi-folder URL
			// layout even when the loaded manifest came from elsewhere.
			boolean enc_test = FileProviderUtils.assetExists(context, "res/AppManifest.xml.enc");
			boolean plan_test = FileProviderUtils.assetExists(context, "res/AppManifest.xml");
			if (enc_test || plan_test) {
				multiPath = true;
			}

			// Page source: assets ("/android_asset/" with the relative "res/www/") when develop
			// mode uses internal storage or release mode uses the app dir without external
			// storage; the document root in every other case.
			String internalPath = "";
			if (developMode) {
				if (useExtStorage) {
					internalPath = documentRoot;
					wwwRoot = documentRoot + "res/www/";
				} else {
					internalPath = "/android_asset/";
					wwwRoot = "res/www/";
				}
			} else {
				if (useAppDir) {
					if (!useExtStorage) {
						internalPath = "/android_asset/";
						wwwRoot = "res/www/";
					} else {
						internalPath = documentRoot;
						wwwRoot = documentRoot + "res/www/";
					}
				} else {
					internalPath = documentRoot;
					wwwRoot = documentRoot + "res/www/";
				}
			}
			String htmlPath = wwwRoot + "html/";
			String jsPath = wwwRoot + "js/";
			String cssPath = wwwRoot + "css/";
			String imgPath = wwwRoot + "img/";

			String internalUrl = "file://" + internalPath;
			String wwwRootPath = "file://" + internalPath + "res/www/";

			if (multiPath) {
				htmlBaseUrl = "file://" + internalPath + "res/";
				assetHtmlBaseUrl = "file:///android_asset/res/";
			} else {
				htmlBaseUrl = "file://" + internalPath + "res/www/html/";
				assetHtmlBaseUrl = "file:///android_asset/res/www/html/";
			}
			String jsBaseUrl = "file://" + internalPath + "res/www/js/";
			String cssBaseUrl = "file://" + internalPath + "res/www/css/";
			String imgBaseUrl = "file://" + internalPath + "res/www/img/";

			wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
			try {

				// IMEI on API 26 and later, the older device id below. Only SecurityException is
				// caught, and it sets both id and number to "UNKNOWN".
				TelephonyManager tmgr = (TelephonyManager) this.context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tmgr != null) {
					if (deviceSDK >= 26) {
						this.deviceId = tmgr.getImei();
					} else {
						this.deviceId = tmgr.getDeviceId();
					}
					String imeisv = tmgr.getDeviceSoftwareVersion();
					this.phoneNumber = tmgr.getLine1Number();
					// A number starting with "+82" has every "+82" in it replaced by "0".
					if (this.phoneNumber != null) {
						if (this.phoneNumber.startsWith("+82"))
							this.phoneNumber = this.phoneNumber.replace("+82",
									"0");
					}
				} else {
					this.deviceId = "UNKNOWN";
					this.phoneNumber = "UNKNOWN";
				}
			} catch (SecurityException e) {
				Logger.warn("CommonLobHandler",
						"SecurityException: READ_PHONE_STATE permission not found.");
				this.deviceId = "UNKNOWN";
				this.phoneNumber = "UNKNOWN";
			}

			width = display.getWidth();
			height = display.getHeight();
			this.deviceModel = Build.MODEL;
			String manufacturer = Build.BRAND;
			this.osVersion = String.valueOf(deviceSDK);

			// Built once per instance; a failure is logged and leaves deviceInfo null, so a later
			// pass with a null documentRoot tries again.
			if (this.deviceInfo == null) {
				try {
					this.deviceInfo = buildWnInterfaceScript();
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		}

		// Loaded once, using the empty networkConnectionError as the not-yet-loaded marker; runs
		// even when the path work above was skipped.
		if(NetworkMessages.ErrorMessages.networkConnectionError.equals("")) {
			NetworkMessages.loadErrorMessages(context);
		}
	}

	public void setDataPath(final String dataPath) {
		this.dataPath = dataPath;
	}

	public void putSessionValue(String name, String value) {
		sessionStore.setValue(name, value);
	}

	public void putStoredValue(String name, String value) {
		localStore.setValue(name, value);
	}

	/**
	 * Validates the license and prepares the app; returns true only after loadManifest, the
	 * useAppDir decision and initPaths have run. It applies the saved or device locale, hashes the
	 * first available license file against deviceCode, loads license fields, verifies mpcn against
	 * the package name and key when present, and checks expiry when enabled. Any failure shows a
	 * dialog that exits the app and returns false.
	 */
	public boolean checkLicense(final Activity activity) {
		// Application context, so the field does not hold the activity.
		this.context = activity.getApplicationContext();

		// A saved language wins; otherwise language and country come from the first two entries of
		// ContentUtil.getLocaleInfo.
		String lang = ResourceUtils.getPref("CF_SAVED_LOCALE_LANG", activity);
		if (lang != null && !lang.equals("")) {
			this.languageCode = lang;
			this.countryCode = ResourceUtils.getPref(
					"CF_SAVED_LOCALE_COUNTRY", activity);
		} else {
			String[] locale = ContentUtil.getLocaleInfo(activity);
			this.languageCode = locale[0];
			this.countryCode = locale[1];
		}

		ContentUtil.applyLocale(activity, this.languageCode, this.countryCode);

		byte[] b = null;
		int i = 0;
		try {
			// Tries each license path in order; the first that yields bytes sets licensePath. If
			// none does, b stays null and licensePath keeps its earlier value.
			for (i = 0; i < NetworkMessages.PathConstants.licensePaths.length; i++) {
				b = PathUtils.readBytes(activity,
						NetworkMessages.PathConstants.licensePaths[i]);
				if (b != null) {
					this.licensePath = NetworkMessages.PathConstants.licensePaths[i];
					break;
				}
			}

			// The license bytes must hash, ignoring case, to deviceCode.
			if (!this.deviceCode.toUpperCase().equals(FileHashUtil.computeHash(b).toUpperCase())) {
				showLicenseBrokenDialog(activity);
				return false;
			}

			// Reads mpsn, expiration_date, application_id and sn from the license file at
			// licensePath.
			final ParameterMap licenseInfo = FileProviderUtils.loadParams(activity, licensePath);
			this.licenseMpsn = (String) licenseInfo.getValue("mpsn");
			this.expirationDate = (String) licenseInfo.getValue("expiration_date");
			this.applicationId = (String) licenseInfo.getValue("application_id");
			this.serialNumber = (String) licenseInfo.getValue("sn");

			// Application ids starting with this prefix, in any case, route the launch through the
			// UI-thread notice task.
			if(applicationId != null && applicationId.toLowerCase().startsWith("kr.co.edu.app")) {
				this.useUiThread = true;
			}

			// mppn and namespace_mask are read only when mpcn is non-empty; verifyLicense matches
			// mpcn and the mask against the package name, and verifyKey matches them against
			// licenseKey from TElDRU5TRQ. Either failing shows the broken-license dialog.
			this.licenseMpcn = (String) licenseInfo.getValue("mpcn");
			if (this.licenseMpcn != null && !this.licenseMpcn.isEmpty()) {
				String licenseMppn = (String) licenseInfo.getValue("mppn");
				this.namespaceMask = (String) licenseInfo.getValue("namespace_mask");
				this.licenseKey = TElDRU5TRQ.a();

				boolean verified = ResourceUtils.verifyLicense(this.licenseMpcn, this.namespaceMask,
						activity.getPackageName());
				if (!verified) {
					showLicenseBrokenDialog(activity);
					return false;
				}

				verified = ResourceUtils.verifyKey(this.licenseMpcn, this.namespaceMask, this.licenseKey);
				if (!verified) {
					showLicenseBrokenDialog(activity);
					return false;
				}

				// A one-character mpcn makes substring throw, which ends in the license-error
				// dialog.
				String codeChar = this.licenseMpcn.substring(0, 2);
				if (codeChar != null && codeChar.equals("DL")) this.useUiThread = true;
			}

			Logger.debug("Morpheus Licence",
					"======================================== Morpheus Licence ========================================");
			Logger.debug("Morpheus Licence", "expiration date\t\t\t==> ["
					+ expirationDate + "]");
			Logger.debug("Morpheus Licence", "application id\t\t\t==> ["
					+ applicationId + "]");
			Logger.debug("Morpheus Licence",
					"===================================================================================================");

			Logger.debug("Morpheus Version",
					"======================================== Morpheus Version =========================================");
			Logger.debug("Morpheus Version", "release_version\t\t\t==> ["
					+ this.releaseVersion + "]");
			Logger.debug("Morpheus Version", "release_date\t\t\t==> ["
					+ this.releaseDate + "]");
			Logger.debug("Morpheus Version",
					"===================================================================================================");

			// Both calendars start as now; the code below replaces year, month and day and keeps
			// the time of day. Calendar months are zero-based, hence the minus one, e.g. month
			// "03" becomes index 2.
			Calendar currentDate = Calendar.getInstance();
			Calendar expirationDate = Calendar.getInstance();

			// Today is formatted as yyyy-MM-dd and split on "-" to match the license date's
			// layout. The license date needs three dash-separated parts; a null or shorter value
			// throws into the catch.
			if (this.checkExpiration) {
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String date = sdf.format(cal.getTime());
				StringTokenizer st = new StringTokenizer(date, "-");
				if (st.hasMoreElements()) {
					String year = st.nextToken();
					String month = st.nextToken();
					String day = st.nextToken();

					currentDate.set(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer
							.valueOf(day));
				}
				// this.expirationDate is the license String field; the local Calendar of the same
				// name shadows it inside this method.
				st = new StringTokenizer(this.expirationDate, "-");
				if (st.hasMoreElements()) {
					String year = st.nextToken();
					String month = st.nextToken();
					String day = st.nextToken();
					expirationDate.set(Integer.valueOf(year), Integer.valueOf(
							month) - 1, Integer.valueOf(day));
				}
			}

			// 기간이 만료 되었다면...
			if (this.checkExpiration && currentDate.after(expirationDate)) {
				// Expired: a non-cancelable dialog whose only button exits the app.
				AlertDialog.Builder builder = new AlertDialog.Builder(ContentUtil.getDialogContext(activity));
				builder.setTitle("알림");
				builder.setMessage("라이선스 종료");
				builder.setPositiveButton(
						"확인",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								ResourceUtils.exitApp(activity);
							}
						});
				builder.setCancelable(false);
				builder.show();
				return false;
			}
		} catch (Exception e) {
			// Any exception in the license steps ends here with the license-error dialog.
			Logger.error(e);
			AlertDialog.Builder builder = new AlertDialog.Builder(ContentUtil.getDialogContext(activity));
			builder.setMessage(ResourceUtils.getStringRes(context,"mp_license_error"));
			builder.setTitle("Morpheus");
			builder.setPositiveButton(ResourceUtils.getStringRes(context,"mp_ok"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ResourceUtils.exitApp(activity);
						}
					});
			builder.show();
			return false;
		}

		// Runs only after every license check passed, so a rejected license never loads the
		// manifest.
		this.loadManifest(activity);
		// Plugins are notified only when the manifest listed any; the XML path always lists one.
		if (pluginClasses != null &&
				pluginClasses.length > 0) {
			PluginManager.getInstance().notifyPluginsCreate(activity);
		}

		// Logs each key of the app info JSON; a JSON error skips the rest of the log.
		try {
			Logger.debug("Morpheus Info", "======================================== Morpheus Info ============================================");
			String str = ContentUtil.getAppInfoJson(activity);
			JSONObject app = new JSONObject(str);
			Iterator<String> iterator = app.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				DebugLog.detail("Morpheus Info " + key + "\t\t\t==> [" + app.getString(key) + "]");
			}
			Logger.debug("Morpheus Info",   "===============================================================================================");
		} catch (JSONException e1) {
		}

		// Develop mode on internal storage clears useAppDir; develop mode with external storage
		// keeps its value. Release mode sets it on a first run, when the flag is empty or "Y", or
		// when the installed version code exceeds the stored one, and then marks the flag "Y";
		// otherwise it clears it.
		if (developMode) {
			if(!useExtStorage) {
				useAppDir = false;
			}
		} else {

			// If the package lookup throws, useAppDir keeps its current value.
			try {
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				int currentVersionCode = packageInfo.versionCode;
				int prevVersionCode = 0;
				try {
					// A missing or unparsable stored code counts as 0, so any installed version
					// code above 0 is newer.
					String cacheVersion = ResourceUtils.getPref("CF_CURRENT_VERSIONCODE", activity);
					if (!TextUtils.isEmpty(cacheVersion)) {
						prevVersionCode = Integer.parseInt(cacheVersion);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				String isFirst = ResourceUtils.getPref("CF_IS_FIRST_EXECUTING", activity);
				// Example: stored "41", installed 42 and flag "N" gives true; stored "42",
				// installed 42 and flag "N" gives false.
				if (isFirst.equals("") || isFirst.equals("Y") || currentVersionCode > prevVersionCode) {
					ResourceUtils.setPref("CF_IS_FIRST_EXECUTING", "Y", activity);
					useAppDir = true;
				} else {
					useAppDir = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Called on the shared instance, so the paths land there.
		getInstance().initPaths(activity);
		return true;
	}

	public boolean decryptResource(final String strUri) {
		boolean isDecrypt = false;
		String path = strUri.replace("file://", "");
		try {
			File encFile = new File(path + ".enc");
			if (encFile.exists()) {
				isDecrypt = true;
				FileDecryptor fileDecryptor = new FileDecryptor();
				fileDecryptor.decrypt(encFile, new File(path));
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return isDecrypt;
	}

	public Context getContext() {
		return context;
	}

	public String getAppRootPath() {
		return documentRoot;
	}

	public String getDataPath() {
		return dataPath;
	}

	/**
	 * Created on the first call; a failed lookup is logged and returns null, and the next call
	 * tries again.
	 */
	public ActivityNavigator getController() {
		if (control == null)
			try {
				control = ActivityNavigator2.getInstance();
			} catch (Exception e) {
				Logger.error(e);
			}
		return control;
	}


	public String getExternalFilesDirPath() {
		return externalFilesDir;
	}

	/**
	 * Refreshes externalFilesDir from the given context and returns it; an IOException leaves the
	 * previous value, which is then returned.
	 */
	public String initExternalFilesDir(Context context) {
		try {
			externalFilesDir = context.getExternalFilesDir(null).getCanonicalPath().toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return externalFilesDir;
	}

	public String getHardwareAccel() {
		return hardwareAccel;
	}

	/**
	 * Refreshes internalFilesDir from the given context and returns it; checkVersionChange uses it
	 * to test the internal dir before switching roots. An IOException leaves and returns the
	 * previous value.
	 */
	public String initInternalFilesDir(Context context) {
		try {
			internalFilesDir = context.getFilesDir().getCanonicalPath().toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return internalFilesDir;
	}

	public String getInternalFilesDirPath() {
		return internalFilesDir;
	}

	/**
	 * Missing session keys read as ""; the cast needs stored values to be strings.
	 */
	public String getSessionValue(String name) {
		String value = (String) sessionStore.getValue(name);
		if (value == null)
			value = "";
		return value;
	}

	public boolean isKeepKeyboard() {
		return keepKeyboard;
	}

	public boolean isYoutubeEnabled() {
		return useYoutube;
	}

	public boolean isUserTheme() {
		return userTheme;
	}

	public ArrayList<String> getPendingList() {
		return pendingList;
	}

	public boolean isExtStorageFlag() {
		return extStorageFlag;
	}

	/**
	 * Returns the manager cached in the entry under NETMANAGEROBJ, or builds it once by loading
	 * the MANAGERPKG class by name and calling its no-argument constructor. A failed build stores
	 * nothing and returns null, so the next call tries again. The cached object is shared by every
	 * request to that server.
	 */
	public Object getNetworkManager(HashMap<String, Object> netInfo) {
		Logger.debug("HTTP_CONN", "TARGET_PACKAGE_NAME:"
				+ netInfo.get("NETMANAGEROBJ"));
		if (netInfo.get("NETMANAGEROBJ") != null) {
			return netInfo.get("NETMANAGEROBJ");
		}
		try {
			Logger.debug("HTTP_CONN", "TARGET_LOAD_CLASS:"
					+ netInfo.get("MANAGERPKG"));
			netInfo.put("NETMANAGEROBJ",
					Class.forName((String) netInfo.get("MANAGERPKG")).newInstance());
		} catch (Exception e) {
			Logger.error(e);
		}
		return netInfo.get("NETMANAGEROBJ");
	}

	public HashMap<String, Object> getSelectedNetInfo(String name) {
		DebugLog.debug("getSelectedNetInfo: " + name);
		return (HashMap<String, Object>) netInfoMap.get(name);
	}

	/**
	 * Null when the name was never cached.
	 */
	public byte[] getLargeMemory(String name) {
		if (fontCache.containsKey(name)) {
			Logger.debug("getLagreMemroy", name);
		}
		return fontCache.get(name);
	}

	/**
	 * Despite its name, reads localStore, the map putStoredValue writes; missing keys read as "".
	 */
	public String getSessionStoredValue(String name) {
		String value = (String) localStore.getValue(name);
		if (value == null)
			value = "";
		return value;
	}

	public abstract static class ViewBase {
	}

	public String buildWnInterfaceScript() {
		// Many Android calls funnel through WN2Common, which shifts the method name off the
		// arguments and calls Native.wnCommonInterface with just the method or with the method and
		// a JSON array of the rest; WN2CommonAsync makes the same call from a zero-delay
		// setTimeout. Response functions such as WNResponseJsonDataFromServer turn a callback name
		// into a function with eval and pass it parsed JSON. On the DT_PC device most WN functions
		// match no branch and do nothing, and WN2Common returns "{}".
		String script = "var DT_PC = 0;"
				+ "var DT_IPOD = 1;"
				+ "var DT_IPHONE = 2;"
				+ "var DT_IPAD = 3;"
				+ "var DT_IOS = 4;"
				+ "var DT_ANDROID = 5;"
				+ "var DT_VIRTUAL = 9;"
				+ "var DT_WINDOWS = DT_VIRTUAL;"
				+ "var wnIf = new function(){"
				+ "  this.init = function(){"
				+ "    var ua = navigator.userAgent.toLowerCase(), pt = navigator.platform.toLowerCase();"
				+ "    if(window.Web != undefined){"
				+ "      this.device = DT_VIRTUAL;"
				+ "      window.VirtualInterface = Web.instance.virtualInterfaceWithContext(window);"
				+ "    }else if (parent != undefined && parent.Emulator != undefined) {"
				+ "			this.device = DT_VIRTUAL;"
				+ "			window.VirtualInterface = parent.Emulator.sharedInstance().currentProject().virtualInterfaceWithContext(window);"
				+ "		}else{"
				+ "      this.device = (pt.indexOf('macintel') != -1) ? DT_PC : (ua.indexOf('ipod') != -1) ? DT_IOS"
				+ "        : (ua.indexOf('iphone') != -1) ? DT_IOS : (ua.indexOf('ipad') != -1) ? DT_IOS"
				+ "        : (ua.indexOf('android') != -1) ? DT_ANDROID : DT_PC;"
				+ "    }"
				+ "    this._device = this.device;"
				+ "	 };"
				+ "	this.isLoading = function() {"
				+ "		return 'true';"
				+ "	};" + "	this.callInitPage = false;" + "};" + "wnIf.init();"

				+ "function addScriptOnLoad(func){"
				+ "if(WNCheckFunc(func)){"
				+ "(window.attachEvent) ? window.attachEvent(\"onload\", func) : window.addEventListener(\"load\", func, false);"
				+ "}" + "};"

				+ "String.prototype.cutByte = function(intLength){ "
				+ "  var t = 0; "
				+ "  for(var i=0;i<this.length;i++){ "
				+ "    t += (this.charCodeAt(i) > 0x80) ? 2 : 1; "
				+ "    if(t > intLength) return this.substring(0,i);"
				+ "  } "
				+ "  return this; "
				+ "};"

				+ "String.prototype.byteLen = function(){ "
				+ "  var t = 0; "
				+ "  for(var i=0;i<this.length;i++){ "
				+ "    t += (this.charCodeAt(i) > 0x80) ? 2 : 1;"
				+ "  }"
				+ "  return t;"
				+ "};"

				+ "String.prototype.trim = function(){return this.replace(/^\\s+|\\s+$/g,'');};"
				+ "String.prototype.ltrim = function(){return this.replace(/^\\s+/, '');};"
				+ "String.prototype.rtrim = function(){return this.replace(/\\s+$/, '');};"

				+ "function StringBuffer(){this.buffer = [];}"
				+ "StringBuffer.prototype.append = function(str){this.buffer.push(str); return this;};"
				+ "StringBuffer.prototype.toString = function(){return this.buffer.join(\"\");};"

				+ "function Map(){this.array = [];}"
				+ "Map.prototype.put = function(key, value){"
				+ "	var indx = this.getIndex(key);if (-1 < indx) this.array[indx] = {key : key, value : value}; else this.array.push({key : key, value : value});"
				+ "};"
				+ "Map.prototype.get = function(key){"
				+ "	var indx = this.getIndex(key), ret =\"\"; if (-1 < indx) ret=this.array[indx].value; return ret;"
				+ "};"
				+ "Map.prototype.getAtIndex = function(key){"
				+ "	return this.array[key].value;"
				+ "};"
				+ "Map.prototype.remove = function(value){"
				+ "	this.removeByIndex(this.getIndexOfValue(value));"
				+ "};"
				+ "Map.prototype.removeByKey = function(key){"
				+ "	this.removeByIndex(this.getIndex(key));"
				+ "};"
				+ "Map.prototype.removeByIndex = function(indx){"
				+ "	this.array.splice(indx,1);"
				+ "};"
				+ "Map.prototype.clear = function(){"
				+ "	this.array = [];"
				+ "};"
				+ "Map.prototype.all = function(){"
				+ "	return this.array;"
				+ "};"
				+ "Map.prototype.getIndex = function(keyToSearch){"
				+ " 	var indx = -1;"
				+ "		for (var i = 0; i < this.array.length; i++) {"
				+ "			if (this.array[i].key == keyToSearch) indx = i;"
				+ "		}"
				+ "	return indx;"
				+ "};"
				+ "Map.prototype.getIndexOfValue = function(valueToSearch){"
				+ " 	var indx = -1;"
				+ "		for (var i = 0; i < this.array.length; i++) {"
				+ "			if (this.array[i].value == valueToSearch) indx = i;"
				+ "		}"
				+ "	return indx;"
				+ "};"
				+ "Map.prototype.getKeyOfValue = function(valueToSearch){"
				+ " 	var key = \"\";"
				+ "		for (var i = 0; i < this.array.length; i++) {"
				+ "			var vv = this.array[i]; if (vv.value == valueToSearch) key = vv.key;"
				+ "		}"
				+ "	return key;"
				+ "};"
				+ "Map.prototype.contains = function(value){"
				+ "	return (-1 < this.getIndexOfValue(value));"
				+ "};"
				+ "Map.prototype.containsKey = function(key){"
				+ "	return (-1 < this.getIndex(key));"
				+ "};"
				+ "Map.prototype.size = function(){"
				+ "	return this.array.length;"
				+ "};"

				+ "function getRequestDataObject(type, value, byteLength){var type_array = []; type_array[0] = type; type_array[1] = value; type_array[2] = byteLength; return type_array;};"
				+ "DataSendingHandler.TYPE_STRING = 0;"
				+ "DataSendingHandler.TYPE_INT = 1;"
				+ "DataSendingHandler.TYPE_SHORT = 2;"
				+ "DataSendingHandler.TYPE_BYTE = 3;"
				+ "function DataSendingHandler(){"
				+ "	this.data = {};" + "	this.data.headArray = [];"
				+ "	this.data.dataArray = []; this.data.extraArray = []; this.ptr = this.data.length = 0;"
				+ "	this.putExtraInfo = function(key, value){var map = {}; map[key] = value; this.data.extraArray.push(map);};"
				+ "	this.putHeadInfo = function(key, value){var map = {}; map[key] = value; this.data.headArray.push(map);};"
				+ "	this.putString = function(value, byteLength){"
				+ "		if (0 < byteLength){this.data.dataArray[this.ptr++] = getRequestDataObject(DataSendingHandler.TYPE_STRING, value.cutByte(byteLength), byteLength); this.data.length += byteLength;}"
				+ "	};"
				+ "	this.putInt = function(value){"
				+ "		this.data.dataArray[this.ptr++] = getRequestDataObject(DataSendingHandler.TYPE_INT, value, 4);this.data.length += 4;"
				+ "	};"
				+ "	this.putShort = function(value){"
				+ "		this.data.dataArray[this.ptr++] = getRequestDataObject(DataSendingHandler.TYPE_SHORT, value, 2);this.data.length += 2;"
				+ "	};"
				+ "	this.putByte = function(value){"
				+ "		this.data.dataArray[this.ptr++] = getRequestDataObject(DataSendingHandler.TYPE_BYTE, value, 1);this.data.length += 1;"
				+ "	};"
				+ "	this.toString = function(){return JSON.stringify(this.data);};"
				+ "};"
				+ "DataReceivingHandler.TYPE_STRING = 0;"
				+ "DataReceivingHandler.TYPE_INT = 1;"
				+ "DataReceivingHandler.TYPE_SHORT = 2;"
				+ "DataReceivingHandler.TYPE_BYTE = 3;"
				+ "DataReceivingHandler.TYPE_REPEAT_COUNT = 4;"
				+ "DataReceivingHandler.TYPE_REPEAT_START = 5;"
				+ "DataReceivingHandler.TYPE_REPEAT_END = 6;"
				+ "DataReceivingHandler.TYPE_STRING_AFTER_ALL = 7;"
				+ "function DataReceivingHandler(){"
				+ "	this.data = {}; this.data.vo = []; this.ptr = this.data.length = 0;"
				+ "	this.getString = function(key, byteLength){"
				+ "		if (0 < byteLength){var vo = []; vo[0] = DataReceivingHandler.TYPE_STRING; vo[1] = key; vo[2] = byteLength; this.data.vo[this.ptr++] = vo; this.data.length += byteLength;}"
				+ "	};"
				+ "	this.getStringAfterAll = function(key){"
				+ "		var vo = []; vo[0] = DataReceivingHandler.TYPE_STRING_AFTER_ALL; vo[1] = key; vo[2] = 0; this.data.vo[this.ptr++] = vo;"
				+ "	};"
				+ "	this.getInt = function(key){"
				+ "		var vo = []; vo[0] = DataReceivingHandler.TYPE_INT; vo[1] = key; vo[2] = 4; this.data.vo[this.ptr++] = vo; this.data.length += 4;"
				+ "	};"
				+ "	this.getShort = function(key){"
				+ "		var vo = []; vo[0] = DataReceivingHandler.TYPE_SHORT; vo[1] = key; vo[2] = 2; this.data.vo[this.ptr++] = vo; this.data.length += 2;"
				+ "	};"
				+ "	this.getByte = function(key){"
				+ "		var vo = []; vo[0] = DataReceivingHandler.TYPE_BYTE; vo[1] = key; vo[2] = 1; this.data.vo[this.ptr++] = vo; this.data.length += 1;"
				+ "	};"
				+ "	this.getRepeatCount = function(key, byteLength){"
				+ "		if (0 < byteLength){var vo = []; vo[0] = DataReceivingHandler.TYPE_REPEAT_COUNT; vo[1] = key; vo[2] = byteLength; this.data.vo[this.ptr++] = vo; this.data.length += byteLength;}"
				+ "	};"
				+ "	this.setStartRepeat = function(key, byteLength){"
				+ "		var vo = []; vo[0] = DataReceivingHandler.TYPE_REPEAT_START; vo[1] = key; vo[2] = byteLength; this.data.vo[this.ptr++] = vo;"
				+ "	};"
				+ "	this.setEndRepeat = function(){"
				+ "		var vo = []; vo[0] = DataReceivingHandler.TYPE_REPEAT_END; this.data.vo[this.ptr++] = vo;"
				+ "	};"
				+ "	this.toString = function(){return JSON.stringify(this.data);};"
				+ "};"
				+ "function Parameter(){"
				+ "	this.parameters = new Map();"
				+ "	this.initParameters = function(param){"
				+ "		if(\"null\" != param) {"
				+ " 	  if(wnIf.device == DT_IOS) param = decodeURIComponent(param);"
				+ "			if(\"\" != param.trim()){"
				+ "			  var params = param.split(\"&\");"
				+ "				for (var i = 0; i < params.length; i++) {"
				+ "					var name = params[i].split(\"=\")[0];"
				+ "					var value = params[i].split(\"=\")[1];"
				+ "					this.parameters.put(name,value);"
				+ "				}"
				+ "			}"
				+ "		}"
				+ "	};"
				+ "	this.initParametersFromHref = function(param){"
				+ "		if(\"null\" != param) {"
				+ " 	  if(\"\" != param.trim()){"
				+ "				param = param.slice(param.indexOf(\"?\") + 1, param.length);"
				+ "			  var params = param.split(\"&\");"
				+ "				for (var i = 0; i < params.length; i++) {"
				+ "					var name = params[i].split(\"=\")[0];"
				+ "					var value = params[i].split(\"=\")[1];"
				+ "					this.parameters.put(name,value);"
				+ "				}"
				+ "			}"
				+ "		}"
				+ "	};"
				+ "	this.putParameter = function(name, value){"
				+ "		this.parameters.put(name, encodeURIComponent(value));"
				+ "	};"
				+ "	this.setParameter = function(name, value){"
				+ "		this.parameters.put(name, encodeURIComponent(value));"
				+ "	};"
				+ "	this.getParameter = function(name){"
				+ "		return decodeURIComponent(this.parameters.get(name));"
				+ "	};"
				+ "	this.removeParameter = function(name){"
				+ "		this.parameters.removeByKey(name);"
				+ "	};"
				+ "	this.removeAll = function(){"
				+ "		this.parameters.clear();"
				+ "	};"
				+ "	this.toParamString = function(){"
				+ "		var array = this.parameters.all();"
				+ "		var result = \"\";"
				+ "		for (var i = 0; i < this.parameters.size(); i++) {"
				+ "			ret = array[i];"
				+ "			result += ret.key + \"=\" + ret.value;"
				+ "			if (i < this.parameters.size() - 1) result += \"&\";"
				+ "		}" + "		return result;" + "	};" + "};"

				+ "function WNImportJavascript(path){var script = document.createElement(\"script\");script.type = 'text/javascript';script.src = path;document.body.appendChild(script);};"

				// 패러미터
				+ "function WNGetParameter(key){"
				+ "if(wnIf.device == DT_IOS)return IOSNative.callSynchronous('WNGetParameter', key);"
				+ "else if(wnIf.device == DT_ANDROID)return decodeURIComponent(Native.wnGetParameter(key));"
				+ "else if(wnIf.device == DT_VIRTUAL)return VirtualInterface.get('wnGetParameter', key);" + "};"

				+ "function WNSetParameter(key, value){"
				+ "if(typeof value == 'undefined')value = '';"
				+ "if(typeof value != 'string')value = (value.toString && typeof value.toString == 'function') ? value.toString() : value + '';"
				+ "if(wnIf.device == DT_IOS){IOSNative.callSynchronous('WNSetParameter', key, value);}"
				+ "else if(wnIf.device == DT_ANDROID){Native.wnSetParameter(key, encodeURIComponent(value));}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnSetParameter', key, value);}" + "};"

				+ "function WNPutParameter(key, value){WNSetParameter(key, value);};"

				+ "function WNListAllParameters(){"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNListAllParameters'));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(Native.wnListAllParameters());"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnListAllParameters'));"
				+ "};"

				+ "function WNRemoveParameter(key){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callSynchronous('WNRemoveParameter', key);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnRemoveParameter(key);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnRemoveParameter', key);"
				+ "};"

				+ "function WNRemoveAllParameter(){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callSynchronous('WNRemoveAllParameter');"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnRemoveAllParameter();"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnRemoveAllParameter');"
				+ "};"

				+ "var Request = function() {"
				+ "	this.getParameters = function() {" + "return decodeURIComponent(paramString);" + "};"
				+ "	this.getParameter = function(key) {" + "return WNGetParameter(key);" + "};" + "},"
				+ "request = new Request();"

				+ "function WNCheckFunc(funcStr){"
				+ "try{if(eval(\"typeof \" + funcStr + \" == 'function'\")){return true;}}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "return false;" + "};"

				// URL, parameter
				+ "function getUrlInfo (param) {var fileName = param; var parameter = \"\";if (-1 < param.indexOf(\"?\")) {fileName = param.slice(0, param.indexOf(\"?\")); parameter = param.slice(param.indexOf(\"?\") + 1, param.length);}return {'fileName' : fileName, 'parameters' : parameter};};"

				+ "var IOSNative = new function(){"
				+ "  this.callAsynchronous = function(){" // JS -> IOS
				+ "    var params = this.callAsynchronous.arguments;"
				+ "    if(params.length == 0) WNLog('common', 'no arguemnts..');"
				+ "    else setTimeout(function() {alert(IOSNative.createJsCall(params));}, 0);" + "  };"
				+ "  this.callSynchronous = function(){" // IOS에서 return
				+ "    var params = this.callSynchronous.arguments;"
				+ "    if(params.length == 0){ WNLog('common', 'no arguemnts..');return '';}"
				+ "    return prompt(this.createJsCall(params));" + "  };"
				+ "  this.createJsCall = function(params){"
				+ "    var length = params.length, param, buffer = new StringBuffer();"
				+ "    buffer = new StringBuffer();"
				+ "    buffer.append('jscall://?method='+params[0]);" + "    for(i=1;i<length;i++){"
				+ "      param = params[i];"
				+ "      if(typeof param == 'undefined')param = '';"
				+ "      if(typeof param != 'string'){try{param = param.toString();}catch(e){param = '';}}"
				+ "      buffer.append('&param'+i+'='+encodeURIComponent(param));"
				+ "    }" + "    return buffer.toString();" + "  };" + "};"

				+ "function checkCallBackParam(src){"
				+ "var buffer = new StringBuffer();"
				+ "if(typeof src == 'undefined') src = '';"
				+ "if(typeof src != 'string'){try{src = src.toString();}catch(e){src = '';}}"
				+ "buffer.append(src);" + "return buffer.toString();" + "};"

				// 로그
				+ "function WNLog(key, value, type){"
				+ "if(type == undefined)type = 'v';"
				+ "if(wnIf.device == DT_IOS){IOSNative.callSynchronous('WNLog', key, value, type);}"
				+ "else if(wnIf.device == DT_ANDROID){Native.wnLog(key, value, type);}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnLog', key, value, type);}"
				+ "};"

				// 로컬 변수
				+ "function WNSetVariable(name, value){"
				+ "if(typeof value == 'undefined')value = '';"
				+ "if(typeof value != 'string')value = (value.toString && typeof value.toString == 'function') ? value.toString() : value + '';"
				+ "if(wnIf.device == DT_IOS){IOSNative.callSynchronous('WNSetVariable', name, value);}"
				+ "else if(wnIf.device == DT_ANDROID){Native.wnSetVariable(name, value);}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnSetVariable', name, value);}"
				+ "};"

				+ "function WNGetVariable(key){"
				+ "if(wnIf.device == DT_IOS)return IOSNative.callSynchronous('WNGetVariable', key);"
				+ "else if(wnIf.device == DT_ANDROID)return Native.wnGetVariable(key) + \"\";" 
				+ "else if(wnIf.device == DT_VIRTUAL)return VirtualInterface.get('wnGetVariable', key);"
				+ "};"

				+ "function WNSetVariableToStorage(name, value){"
				+ "if(typeof value == 'undefined')value = '';"
				+ "if(typeof value != 'string')value = (value.toString && typeof value.toString == 'function') ? value.toString() : value + '';"
				+ "if(wnIf.device == DT_IOS){IOSNative.callSynchronous('WNSetVariableToStorage', name, value);}"
				+ "else if(wnIf.device == DT_ANDROID){Native.wnSetVariableToStorage(name, value);}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnSetVariableToStorage', name, value);}"
				+ "};"

				+ "function WNGetVariableFromStorage(key){"
				+ "if(wnIf.device == DT_IOS)return IOSNative.callSynchronous('WNGetVariableFromStorage', key);"
				+ "else if(wnIf.device == DT_ANDROID)return Native.wnGetVariableFromStorage(key);"
				+ "else if(wnIf.device == DT_VIRTUAL)return VirtualInterface.get('wnGetVariableFromStorage', key);"
				+ "};"

				+ "function WNListAllStorageVariables(){" + "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNListAllStorageVariables'));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(Native.wnListAllStorageVariables());"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnListAllStorageVariables'));"
				+ "};"

				+ "function WNResetAllStorageVariables(){"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNResetAllStorageVariables'));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(Native.wnResetAllStorageVariables());"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnResetAllStorageVariables'));" + "};"

				+ "function WNGetDeviceInfo(){"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNGetDeviceInfo'));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(Native.wnGetDeviceInfoByJson());"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnGetDeviceInfo'));"
				+ "};"

				// http,socket 통신
				+ "function WNInitializeHttpNetwork(serverName, address, timeout, resUpdateInfo){Native.wnInitializeHttpNetwork(serverName, address, timeout, resUpdateInfo);};"
				+ "function WNRequestHttpDataToServer(serverName, trCode, callback, body, options, tag){return WNRequestJsonDataToServer(serverName, trCode, callback, body, options, tag);};"
				+ "function WNHttpSendData(serverName, trCode, callback, body, options, tag){return WNRequestJsonDataToServer(serverName, trCode, callback, body, options, tag);};"

				// JSON 형식 http 통신
				+ "function WNRequestJsonDataToServer(serverName, trCode, callback, body, options, tag){"
				+ " var encrypt, indicator, indicatorMsg, dummy, retargetUrl, cancelable, timeOut, userData, method, requestMethod; encrypt = \"N\"; indicator = \"Y\"; indicatorMsg = \"\"; dummy = \"N\"; retargetUrl = \"\"; cancelable = \"Y\"; timeOut = -1;userData = null; method = \"POST\";"
				+ "	if(null != options){ "
				+ "		encrypt=(options[\"encrypt\"])?\"Y\":\"N\"; "
				+ "		indicator=(options[\"indicator\"])?\"Y\":\"N\";"
				+ "		if(options[\"indicatorMsg\"] != undefined)indicatorMsg=options[\"indicatorMsg\"];"
				+ "		dummy=(options[\"dummy\"])?\"Y\":\"N\";"
				+ "		if(options[\"retargetUrl\"] != undefined)retargetUrl = options[\"retargetUrl\"];"
				+ "		cancelable = (options[\"cancelable\"] == undefined) ? \"Y\" : options[\"cancelable\"] ? \"Y\" : \"N\";"
				+ "		timeOut = (options[\"timeOut\"] == undefined) ? -1 : options[\"timeOut\"];"
				+ "		userData = (options[\"userData\"] == undefined || options[\"userData\"] == null) ? {} : options[\"userData\"];"
				+ "		if(options[\"method\"] == undefined || options[\"method\"] == null){ "
				+ "			method = \"POST\";"
				+ "		}else{"
				+ "			requestMethod = options[\"method\"].toUpperCase(); "
				+ "			method = (\"GET\" == requestMethod || \"POST\" == requestMethod || \"PUT\" == requestMethod || \"DELETE\" == requestMethod) ? requestMethod : \"POST\"; "
				+ "		}"
				+ "	}"
				+ " tag = (tag == undefined) ? \"\" : tag; "
				+ " if(wnIf.device == DT_IOS){IOSNative.callAsynchronous('WNRequestJsonDataToServer', serverName, trCode, callback, JSON.stringify(body), encrypt, indicator, indicatorMsg, dummy, retargetUrl, cancelable, tag, timeOut, JSON.stringify(userData), method);}"
				+ " else if(wnIf.device == DT_ANDROID){WN2CommonAsync('wnRequestJsonDataToServer', serverName, trCode, checkCallBackParam(callback), JSON.stringify(body), encrypt, indicator, indicatorMsg, dummy, retargetUrl, cancelable, tag, timeOut, JSON.stringify(userData), method, document.location.href);}"
				+ " else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnRequestJsonDataToServer', serverName, trCode, callback, JSON.stringify(body), encrypt, indicator, indicatorMsg, dummy, retargetUrl, cancelable, tag, timeOut, JSON.stringify(userData), method);}"
				+ "};";

				// socket 통신
		// A string constant is limited to 65535 bytes, so the script is built in parts.
		script = script
				+ "function WNRequestSocketDataToServer(serverName, header, headerbin, body, bodybin, options, callback){"
				+ " var encrypt, indicator, indicatorMsg,dummy, retargetUrl, cancelable, userData; encrypt=\"N\"; indicator=\"Y\"; indicatorMsg=\"\";dummy = \"N\";retargetUrl= \"\"; cancelable = \"Y\", userData = null;"
				+ "	if(null != options){ "
				+ "		encrypt=(options[\"encrypt\"])?\"Y\":\"N\"; "
				+ "		indicator=(options[\"indicator\"])?\"Y\":\"N\";indicatorMsg=options[\"indicatorMsg\"];"
				+ "		dummy=(options[\"dummy\"])?\"Y\":\"N\";retargetUrl=options[\"retargetUrl\"];"
				+ "		cancelable = (options[\"cancelable\"] == undefined) ? \"Y\" : options[\"cancelable\"] ? \"Y\" : \"N\";"
				+ "		userData = (options[\"userData\"] == undefined || options[\"userData\"] == null) ? {} : options[\"userData\"]; }"
				+ " callback = (callback == undefined) ? \"\" : callback; "
				+ " if(wnIf.device == DT_IOS){IOSNative.callAsynchronous('WNRequestSocketDataToServer', serverName, header, headerbin, JSON.stringify(body), JSON.stringify(bodybin), encrypt, indicator, indicatorMsg, cancelable, callback, JSON.stringify(userData));}"
				+ " else if(wnIf.device == DT_ANDROID){WN2CommonAsync('wnRequestSocketDataToServer', serverName, header, checkCallBackParam(headerbin), JSON.stringify(body), JSON.stringify(bodybin), encrypt, indicator, indicatorMsg, dummy, retargetUrl, cancelable, callback, JSON.stringify(userData));}"
				+ " else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnRequestSocketDataToServer', serverName, header, headerbin, JSON.stringify(body), JSON.stringify(bodybin), encrypt, indicator, indicatorMsg, cancelable, callback, JSON.stringify(userData));}"
				+ "};"

				+ "function WNSocketSendData(serverName, header, headerbin, body, bodybin, options, callback){WNRequestSocketDataToServer(serverName, header, headerbin, body, bodybin, options, callback);};"


				+ "function WNResponseJsonDataFromServer(result, callBackName, dm_out_arra, dm_in_map, userData){"
				+ "var func; try{func = eval(callBackName);}catch(e){console.error('WNResponseJsonDataFromServer', 'callback 함수를 찾을 수 없습니다.', callBackName);return;} "
				+ "func(result, JSON.parse(dm_out_arra), dm_in_map, JSON.parse(userData));"
				+ "};"

				+ "function WNResponseSocketDataFromServer(result, callback, dm_out_arra, dm_in_map, userData){"
				+ "try{" + " if(wnIf.device == DT_IOS){eval(callback)(result, JSON.parse(dm_out_arra), dm_in_map, JSON.parse(userData));}"
				+ "	 else if(wnIf.device == DT_ANDROID){eval(callback)(result, JSON.parse(dm_out_arra), dm_in_map, JSON.parse(userData));}"
				+ "	 else if(wnIf.device == DT_VIRTUAL){eval(callback)(result, JSON.parse(dm_out_arra), dm_in_map, JSON.parse(userData));}" + "}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				+ "function WNRequestAppUpdating(srvName, trCode, callback){" + " if(wnIf.device == DT_IOS){IOSNative.callAsynchronous('WNRequestAppUpdating', srvName, trCode, callback);}"
				+ " else if(wnIf.device == DT_ANDROID){WN2CommonAsync('wnRequestAppUpdating', srvName, trCode, callback);}"
				+ " else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnRequestAppUpdating', srvName, trCode, callback);}" + "};"

				// 디바이스
				+ "function WNVibration(millisecond){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNVibration', millisecond);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnVibration(millisecond);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnVibration', millisecond);"
				+ "};"

				+ "function WNMakeVibration(value){return WNVibration(value);};"
				+ "function WNExitProgram(){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNExitProgram');"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnExitProgram();"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnExitProgram');" + "};"

				// 이동, 새로고침용
				+ "function WNReplaceHtmlPage(url, parameters){"
				+ "var result = false;"
				+ "if(null == parameters || undefined == parameters || \"\" == parameters) result = true;"
				+ "if(wnIf.device == DT_IOS){document.location.replace(result ? url + \"?NAVIKEYUPDATE=YES\" : url + \"?\" + parameters + \"&NAVIKEYUPDATE=YES\");}"
				+ "else if(wnIf.device == DT_ANDROID){Native.wnRequestMoveToWeb(result ? url : url + \"?\" + parameters, \"false\");}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnReplaceHtmlPage', url, parameters);}" + "};"

				+ "function WNMoveToWeb(param){" + "var parameters = \"\";" + "if(-1	 != param.indexOf(\"?\")){"
				+ " parameters = param.split(\"?\"); param = parameters[0]; parameters = parameters[1];}"
				+ "return WNReplaceHtmlPage(param, parameters);" + "};"

				+ "function WNMoveToWebOnNewAct(param, effect, animation, id) {"
				+ "	if (WNCheckFunc('onHidePage')) onHidePage();"
				+ "	var tmpTarget = getUrlInfo(param);"
				+ "	if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNMoveToWebOnNewAct',tmpTarget.fileName,tmpTarget.parameters,effect,animation,id);"
				+ "	else if(wnIf.device == DT_ANDROID)Native.wnRequestMoveToWebOnActivity(tmpTarget.fileName,encodeURIComponent(tmpTarget.parameters),effect,animation,id);"
				+ "	else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnMoveToWebOnNewAct', tmpTarget.fileName,tmpTarget.parameters,effect,animation,id);"
				+ "};"

				+ "function WNMoveToHtmlPage(url, param, effect, animation, id) {"
				+ "	if (WNCheckFunc('onHidePage')) onHidePage();"
				+ "	if (4 == arguments.length) {if (-1 != url.indexOf(\"?\")) {"
				+ "	  var parameter = url.split(\"?\"); id = animation; animation = effect; effect = param; url = parameter[0]; param = parameter[1];}}"
				+ "	if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNMoveToWebOnNewAct',url,param,effect,animation,id);"
				+ "	else if(wnIf.device == DT_ANDROID)Native.wnRequestMoveToWebOnActivity(url,encodeURIComponent(param),effect,animation,id);"
				+ "	else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnMoveToWebOnNewAct', url, param, effect, animation, id);" + "};"

				+ "function WNMoveToNativeAct(page, param, effect, animation, id){"
				+ "if(!param)param = \"\";"
				+ "if (WNCheckFunc(\"onHidePage\"))onHidePage();"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNMoveToNativeAct', page, param, effect, animation, id);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnRequestMoveToNativeActivity(page, param, effect, animation, id);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnMoveToNativeAct', page, param, effect, animation, id);"
				+ "};"

				+ "function WNMoveToNativePage(page, param, effect, animation, id){return WNMoveToNativeAct(page, param, effect, animation, id);};"

				+ "function WNHistoryBack(effect, animation){"
				+ "if (WNCheckFunc(\"onHidePage\"))onHidePage();"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNHistoryBack', effect, animation);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnActionHistoryBack(effect, animation);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnHistoryBack', effect, animation);"
				+ "};"

				+ "function WNBackPage(effect, animation){return WNHistoryBack(effect, animation);};"

				// 전화
				+ "function WNDirectCall(phoneNumber){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNDirectCall', phoneNumber);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnDirectTel(phoneNumber);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnDirectCall', phoneNumber);" + "};"
				+ "function WNMakeCall(phoneNumber){return WNDirectCall(phoneNumber);};"

				// 팝업-데이트피커
				+ "function WNRequestDatePicker(id, type, initDate, minDate, maxDate){"
				+ "	var requsetPt_minDate = \"\";	var requsetPt_maxDate = \"\";"
				+ "	if (\"HM12\" == type) {" + "if (6 != initDate.length) {"
				+ "	  WNLog('WNInterface JS Error', 'init date format Error');return;}"
				+ "if (\"AM\" != initDate.substring(4, 6) && \"PM\" != initDate.substring(4,6)) {"
				+ "	  WNLog('WNInterface JS Error', 'init date format Error');return;}}"
				+ "else if (\"HM24\" == type) {if (4 != initDate.length) {"
				+ "	  WNLog('WNInterface JS Error', 'init date format Error');return;}}"
				+ "else if (\"YMD\" == type || \"DMY\" == type || \"YM\" == type || \"MMYYYY\" == type || \"YYYY\" == type || \"MM\" == type || \"DD\" == type) {"
				+ "	  var dateLength = 4; if (\"YMD\" == type || \"DMY\" == type) {dateLength = 8;}"
				+ "	  else if (\"MMYYYY\" == type || \"YM\" == type) {dateLength = 6;} else if (\"MM\" == type || \"DD\" == type) {dateLength = 2;}"
				+ "	  if (initDate.length != dateLength) {WNLog('WNInterface JS Error', 'init date format Error');return;}"
				+ "	  if(undefined != minDate){if(0 != minDate.length && minDate.length != dateLength){WNLog('WNInterface JS Error', 'init date format Error'); return;}requsetPt_minDate = minDate;}"
				+ "	  if(undefined != maxDate){if(0 != maxDate.length && maxDate.length != dateLength){WNLog('WNInterface JS Error', 'max date format Error');return;}requsetPt_maxDate = maxDate; }"
				+ "} else {WNLog('WNInterface JS Error', 'type constant Error');return;}"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNRequestDatePicker', id, type, initDate, requsetPt_minDate, requsetPt_maxDate);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnRequestDatePicker', checkCallBackParam(id), type, initDate, requsetPt_minDate, requsetPt_maxDate);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnRequestDatePicker', id, type, initDate, requsetPt_minDate, requsetPt_maxDate);" + "};"

				+ "function WNPopupDatePicker(id, type, initDate, minDate, maxDate){return WNRequestDatePicker(id, type, initDate, minDate, maxDate);};"

				+ "function WNResponseDatePicker(id, dm_out_arra){try{"
				+ "if(wnIf.device == DT_IOS){eval(id)(JSON.parse(dm_out_arra));}"
				+ "else if(wnIf.device == DT_ANDROID){eval(id)(JSON.parse(dm_out_arra));}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(id)(JSON.parse(dm_out_arra));}"
				+ "}catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				// 카메라
				+ "function WNTakePhoto(eventCode, callback, option){"
				+ "option = (undefined == option || null == option) ? '' : option;"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNTakePhoto', eventCode, callback, option);"
				+ "else if (wnIf.device == DT_ANDROID)WN2CommonAsync('wnTakePhoto', eventCode, checkCallBackParam(callback), option);"
				+ "else if (wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnTakePhoto', eventCode, callback, option);" + "};"

				+ "function WNMoveToTakePhoto(eventCode, callback, option){return WNTakePhoto(eventCode, callback, option);};"

				+ "function WNResponseTakePhoto(id, resultCode, dm_out_arra){"
				+ "if(wnIf.device == DT_IOS){eval(id)(resultCode, JSON.parse(dm_out_arra));}"
				+ "else if (wnIf.device == DT_ANDROID){ eval(id)(resultCode, JSON.parse(dm_out_arra));}"
				+ "else if (wnIf.device == DT_VIRTUAL){ eval(id)(resultCode, JSON.parse(dm_out_arra));}" + "};"

				+ "function WNTakeMovie(eventCode, callback, option){"
				+ "option = (undefined == option || null == option) ? '' : option;"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNTakeMovie', eventCode, callback, option);"
				+ "else if (wnIf.device == DT_ANDROID)WN2CommonAsync('wnTakeMovie', eventCode, checkCallBackParam(callback), option);"
				+ "else if (wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnTakeMovie', eventCode, callback, option);" + "};"

				+ "function WNMoveToTakeMovie(eventCode, callback, option){return WNTakeMovie(eventCode, callback, option);};"

				+ "function WNResponseTakeMovie(id, resultCode, dm_out_arra){"
				+ "if(wnIf.device == DT_IOS){eval(id)(resultCode, JSON.parse(dm_out_arra));}"
				+ "else if(wnIf.device == DT_ANDROID){eval(id)(resultCode, JSON.parse(dm_out_arra));}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(id)(resultCode, JSON.parse(dm_out_arra));}" + "};"

				+ "function WNGetCommonMediaFiles(eventCode, type, callback){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNGetCommonMediaFiles', eventCode, type, callback);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnGetCommonMediaFiles', eventCode, type, checkCallBackParam(callback));"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnGetCommonMediaFiles', eventCode, type, callback);"
				+ "};"

				+ "function WNResponseGetCommonMediaFiles(id, resultCode, dm_out_arra){"
				+ "if(wnIf.device == DT_IOS)eval(id)(resultCode, JSON.parse(dm_out_arra));"
				+ "else if(wnIf.device == DT_ANDROID)eval(id)(resultCode, JSON.parse(dm_out_arra));"
				+ "else if(wnIf.device == DT_VIRTUAL)eval(id)(resultCode, JSON.parse(dm_out_arra));" + "};"

				+ "function WNShowVideo(videoname, callback){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNShowVideo', videoname, callback);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnShowVideo', videoname, callback);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnShowVideo', videoname, callback);" + "};"
				+ "function WNMoveToShowVideo(videoname, callback){return WNShowVideo(videoname, callback);};"

				+ "function WNTakeVoice(eventCode, callback, option){"
				+ "option = (undefined == option || null == option) ? '' : option;"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNTakeVoice', eventCode, callback, option);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnTakeVoice', eventCode, callback, option);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnTakeVoice', eventCode, callback, option);" + "};"

				+ "function WNMoveToTakeVoice(eventCode, callback, option){return WNTakeVoice(eventCode, callback, option);};"

				+ "function WNRequestInitProgram(callBackName){"
				+ "if(wnIf.device == DT_IOS){IOSNative.callAsynchronous('WNRequestInitProgram', callBackName);}"
				+ "else if(wnIf.device == DT_ANDROID){Native.wnRequestInitProgram(callBackName);}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnRequestInitProgram', callBackName);}" + "};"

				// ▶▶▶ 파일업로드 ◀◀◀
				+ "function WNHttpFileUpload(serverName, header, trcode, multi, compression, path, charset){"
				+ "var encoding = \"UTF-8\";if(undefined == charset || null == charset) encoding = \"UTF-8\";else{charset = charset.toUpperCase();encoding = ((\"UTF-8\" == charset || \"EUC-KR\" == charset) ? charset : \"UTF-8\");}"
				+ "path = (undefined == path || null == path) ? \"\" : path;"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNRequestHttpFileTrans', serverName, header, JSON.stringify(trcode), multi ? \"TRUE\" : \"FALSE\", compression ? \"TRUE\" : \"FALSE\", path, encoding);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnRequestHttpFileTrans', serverName, path, header, JSON.stringify(trcode), multi ? \"TRUE\" : \"FALSE\", compression ? \"TRUE\" : \"FALSE\", encoding);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnRequestHttpFileTrans', serverName, header, JSON.stringify(trcode), multi ? \"TRUE\" : \"FALSE\", compression ? \"TRUE\" : \"FALSE\", path, encoding);"
				+ "};"

				+ "function WNFtpFileUpload(host, trcode, compression){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNFtpFileUpload', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnRequestFtpFileTrans', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnFtpFileUpload', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "};"

				+ "function WNShowInstanceMessage(title, body){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNShowInstanceMessage', title, body);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnShowInstanceMessage', title, body);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnShowInstanceMessage', title, body);" + "};"

				// url, charsetEncoding
				+ "function WNInternalWebBrowserCall(url, charset){"
				+ "if(wnIf.device == DT_IOS){(undefined == charset || null == charset) ? IOSNative.callAsynchronous('WNInternalWebBrowserCall', url, \"UTF-8\") : IOSNative.callAsynchronous('WNInternalWebBrowserCall', url, charset);}"
				+ "else if(wnIf.device == DT_ANDROID)(undefined == charset || null == charset) ? WN2CommonAsync('wnInternalWebBrowserCall', url, \"UTF-8\") : WN2CommonAsync('wnInternalWebBrowserCall', url, charset);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnInternalWebBrowserCall', url, charset || \"UTF-8\");" + "};"

				// url, charsetEncoding
				+ "function WNOpenWebBrowser(url, charset){return WNInternalWebBrowserCall(url, charset);};"

				+ "function WNConfirmPopup(id, msgString, buttonInfo){"
				+ "try{ for(var i=0; i<buttonInfo.buttonInfo.length; i++){"
				+ "if( typeof buttonInfo.buttonInfo[i].cbFuncName == 'function' ){buttonInfo.buttonInfo[i].cbFuncName = buttonInfo.buttonInfo[i].cbFuncName.toString();}"
				+ "}}catch(e){}"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNConfirmPopup', id, msgString, JSON.stringify(buttonInfo));"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnConfirmPopup', id, msgString, JSON.stringify(buttonInfo));"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnConfirmPopup', id, msgString, JSON.stringify(buttonInfo));" + "};"

				+ "function WNPopupConfirm(id,message,buttonInfo){return WNConfirmPopup(id,message,buttonInfo);};"

				+ "function WNNormalChoiceListPopup(id, list, cancelSpec){"
				+ "if(wnIf.device == DT_IOS){IOSNative.callAsynchronous('WNNormalChoiceListPopup', id, JSON.stringify(list), cancelSpec);}"
				+ "else if(wnIf.device == DT_ANDROID){WN2CommonAsync('wnNormalListPopup', id, JSON.stringify(list), checkCallBackParam(cancelSpec));}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnNormalChoiceListPopup', id, JSON.stringify(list), cancelSpec);}"
				+ "};"

				+ "function WNPopupNormalChoice(id, list, cancelSpec){return WNNormalChoiceListPopup(id, list, cancelSpec);};"

				+ "function WNCBNormalChoiceListPopup(resultCode, callback){"
				+ "try{" + "if(wnIf.device == DT_IOS){eval(callback)(JSON.parse(resultCode));}"
				+ "else if(wnIf.device == DT_ANDROID){eval(callback)(JSON.parse(resultCode));}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(callback)(JSON.parse(resultCode));}" + "}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				+ "function WNSingleChoicePopup(id, list, buttonInfo){"
				+ "try{ for(var i=0; i<buttonInfo.buttonInfo.length; i++){"
				+ "if( typeof buttonInfo.buttonInfo[i].cbFuncName == 'function' ){buttonInfo.buttonInfo[i].cbFuncName = buttonInfo.buttonInfo[i].cbFuncName.toString();}"
				+ "}}catch(e){}"
				+ "if(wnIf.device == DT_IOS){IOSNative.callAsynchronous('WNSingleChoicePopup', id, JSON.stringify(list), JSON.stringify(buttonInfo));}"
				+ "else if(wnIf.device == DT_ANDROID){WN2CommonAsync('wnSingleChoiceListPopup', id, JSON.stringify(list), JSON.stringify(buttonInfo));}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnSingleChoiceListPopup', id, JSON.stringify(list), JSON.stringify(buttonInfo));}"
				+ "};"

				+ "function WNPopupSingleChoice(id, list, buttonInfo){return WNSingleChoicePopup(id, list, buttonInfo);};"

				+ "function WNCBSingleChoicePopup(resultCode, callback){"
				+ "try{" + "if(wnIf.device == DT_IOS){eval(callback)(JSON.parse(resultCode));}"
				+ "else if(wnIf.device == DT_ANDROID){eval(callback)(JSON.parse(resultCode));}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(callback)(JSON.parse(resultCode));}" + "}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				+ "function WNMultiChoicePopup(id, list, buttonInfo){"
				+ "try{ for(var i=0; i<buttonInfo.buttonInfo.length; i++){"
				+ "if( typeof buttonInfo.buttonInfo[i].cbFuncName == 'function' ){buttonInfo.buttonInfo[i].cbFuncName = buttonInfo.buttonInfo[i].cbFuncName.toString();}"
				+ "}}catch(e){}"
				+ "if(wnIf.device == DT_IOS){IOSNative.callAsynchronous('WNMultiChoicePopup', id, JSON.stringify(list), JSON.stringify(buttonInfo));}"
				+ "else if(wnIf.device == DT_ANDROID){WN2CommonAsync('wnMultiChoiceListPopup', id, JSON.stringify(list), JSON.stringify(buttonInfo));}"
				+ "else if(wnIf.device == DT_VIRTUAL){VirtualInterface.execute('wnMultiChoiceListPopup', id, JSON.stringify(list), JSON.stringify(buttonInfo));}"
				+ "};";

		// A string constant is limited to 65535 bytes, so the script is built in parts.
		script = script
				+ "function WNPopupMultiChoice(id, list, buttonInfo){return WNMultiChoicePopup(id, list, buttonInfo);};"

				+ "function WNCBMultiChoicePopup(resultCode, callback){"
				+ "try{" + "if(wnIf.device == DT_IOS){eval(callback)(JSON.parse(resultCode));}"
				+ "else if(wnIf.device == DT_ANDROID){eval(callback)(JSON.parse(resultCode));}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(callback)(JSON.parse(resultCode));}" + "}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				+ "function WNGetMediaFilesInfo(id, type, orderBy){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNGetMediaFilesInfo', id, type, orderBy);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnGetMediaFilesInfo', id, type, checkCallBackParam(orderBy));"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnGetMediaFilesInfo', id, type, orderBy);" + "};"

				+ "function WNCBGetMediaFilesInfo(resultCode, id, dm_out_arra){" + "try{"
				+ "if(wnIf.device == DT_IOS){eval(resultCode)(id, JSON.parse(dm_out_arra));}"
				+ "else if(wnIf.device == DT_ANDROID){eval(resultCode)(id, JSON.parse(dm_out_arra));}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(resultCode)(id, JSON.parse(dm_out_arra));}" + "}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				+ "function WNGetMediaFolderInfo(id, type, orderBy){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNGetMediaFolderInfo', id, type, orderBy);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnGetMediaFolderInfo', id, type, checkCallBackParam(orderBy));"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnGetMediaFolderInfo', id, type, orderBy);" + "};"

				+ "function WNCBGetMediaFolderInfo(callback, dm_out_arra){" + "try{"
				+ "if(wnIf.device == DT_IOS){eval(callback)(JSON.parse(dm_out_arra));}"
				+ "else if(wnIf.device == DT_ANDROID){eval(callback)(JSON.parse(dm_out_arra));}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(callback)(resultCode,JSON.parse(dm_out_arra));}" + "}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				+ "function WNRemoveMediaFiles(array, type, callback){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNRemoveMediaFiles', JSON.stringify(array), type, callback);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnRemoveMediaFilesInfo', JSON.stringify(array), type, checkCallBackParam(callback));"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnRemoveMediaFilesInfo', JSON.stringify(array), type, callback);" + "};"

				+ "function WNCBRemoveMediaFiles(resultCode, code){" + "try{"
				+ "if(wnIf.device == DT_IOS){eval(resultCode)(code);}"
				+ "else if(wnIf.device == DT_ANDROID){eval(resultCode)(code);}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(resultCode)(code);}" + "}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				+ "function WNMailTo(userInfo, title, body){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNMailTo', JSON.stringify(userInfo), title, body);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnMailTo(JSON.stringify(userInfo), title, body);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnMailTo', JSON.stringify(userInfo), title, body);" + "};"

				+ "function WNSendMail(userInfo, title, body){return WNMailTo(userInfo, title, body);};"

				+ "function WNMoveToSendMail(userInfo, title, body){return WNMailTo(userInfo, title, body);};"

				+ "function WNConnetToMap(params){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNConnetToMap', params);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnConnetToMap(params);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnConnetToMap', params);" + "};"

				+ "function WNSendSms(params, body){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNSendSms', JSON.stringify(params), body);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnSendSms(JSON.stringify(params), body);"
				+ "else VirtualInterface.execute('wnSendSms', JSON.stringify(params), body);" + "};"

				+ "function WNMoveToSendSms(params, body){return WNSendSms(params, body);};"

				// app 주소, app id
				+ "function WNConnetToAppStore(params){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNConnetToAppStore', params);"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnConnetToAppStore(params);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnConnetToAppStore', params);" + "};"

				+ "function WNOpenAppStore(params){return WNConnetToAppStore(params);};"

				+ "function WNMoveToOpenAppStore(params){return WNConnetToAppStore(params);};"

				+ "function WNExcuteOtherApp(app_id, params){"
				+ "if(undefined == params || null == params)params = \"\";"
				+ "if(wnIf.device == DT_IOS)return Boolean(IOSNative.callSynchronous('WNExcuteOtherApp', app_id, params));"
				+ "else if(wnIf.device == DT_ANDROID)return Boolean(Native.wnExcuteOtherApp(app_id, params));"
				+ "else if(wnIf.device == DT_VIRTUAL)return Boolean(VirtualInterface.execute('wnExcuteOtherApp', app_id, params));" + "}"

				+ "function WNOpenOtherApp(app_id, params){return WNExcuteOtherApp(app_id, params);}"

				+ "function WNMoveToOpenOtherApp(app_id, params){return WNExcuteOtherApp(app_id, params);}"

				+ "function WNRegisterPushNotification(callback){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNRegisterPushNotification');"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnSetPushService(true, callback);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnRegisterPushNotification');" + "};"

				+ "function WNUnRegisterPushNotification(){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNUnRegisterPushNotification');"
				+ "else if(wnIf.device == DT_ANDROID)Native.wnSetPushService(false);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnUnRegisterPushNotification');" + "};"

				+ "function WNShowKeyboard(){"
				+ "if(wnIf.device == DT_IOS)return true;"
				+ "else if(wnIf.device == DT_ANDROID)return (\"Y\" == Native.wnShowKeyboard()) ? true : false;"
				+ "else if(wnIf.device == DT_VIRTUAL)return true;" + "};" // true or false

				+ "function WNAddressBookList(search_option){"
				+ "if(wnIf.device == DT_IOS)return IOSNative.callSynchronous('WNAddressBookList',search_option);" + "};"

				+ "function WNAddressBookEdit(search_option, dm_in_map){"
				+ "if(wnIf.device == DT_IOS)return IOSNative.callSynchronous('WNAddressBookEdit',search_option, JSON.stringify(dm_in_map));" + "};"

				// 주소록 삭제
				+ "function WNAddressBookDelete(search_option){"
				+ "if(wnIf.device == DT_IOS)return IOSNative.callSynchronous('WNAddressBookDelete',search_option);" + "};"

				// hacking 유무 체크
				+ "function WNCheckHacking(){ if(wnIf.device == DT_IOS){return Boolean(IOSNative.callSynchronous('WNCheckHacking'));}"
				+ "else if(wnIf.device == DT_ANDROID){return Boolean(Native.wnRootingCheck(\"N\"));}"
				+ "else if(wnIf.device == DT_VIRTUAL){return Boolean(VirtualInterface.execute('wnCheckHacking'));}" + "};"

				// 파일매니저
				+ "function WNFileIoCreate(params){"
				+ "if(undefined == params.name || undefined == params.option){return {status : \"FILEIO INPUT PARAM ERROR\"};}"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNFileIoCreate', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(WN2Common('wnFileIoCreate', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnFileIoCreate', JSON.stringify(params)));" + "};"

				+ "function WNFileIoDelete(params){"
				+ "if(undefined == params.name || undefined == params.option){return {status : \"FILEIO INPUT PARAM ERROR\"};}"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNFileIoDelete', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(WN2Common('wnFileIoDelete', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnFileIoReadFile', JSON.stringify(params)));" + "};"

				+ "function WNFileIoRead(params){"
				+ "if(undefined == params.name || undefined == params.encode || undefined == params.cb_func){return {status : \"FILEIO INPUT PARAM ERROR\"};}"
				+ "var callback;if ('function' == typeof params.cb_func) {callback = params.cb_func.toString(); params.cb_func = callback;}"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNFileIoReadFile', JSON.stringify(params));"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnFileIoReadFile', JSON.stringify(params));"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnFileIoReadFile', JSON.stringify(params));" + "};"

				+ "function WNFileIoWrite(params){"
				+ "if(undefined == params.name || undefined == params.encode || undefined == params.data){return {status : \"FILEIO INPUT PARAM ERROR\"};}"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNFileIoWriteFile', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(WN2Common('wnFileIoWriteFile', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnFileIoWriteFile', JSON.stringify(params)));" + "};"

				+ "function WNFileIoCopy(params){"
				+ "if(undefined == params.source || undefined == params.destination || undefined == params.overwrite || undefined == params.option){return {status : \"FILEIO INPUT PARAM ERROR\"};}"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNFileIoCopy', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(WN2Common('wnFileIoCopy', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnFileIoCopy', JSON.stringify(params)));" + "};"

				+ "function WNFileIoMove(params){"
				+ "if(undefined == params.source || undefined == params.destination || undefined == params.overwrite || undefined == params.option){return {status : \"FILEIO INPUT PARAM ERROR\"};}"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNFileIoMove', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(WN2Common('wnFileIoMove', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnFileIoMove', JSON.stringify(params)));" + "};"

				+ "function WNFileIoInfo(params){"
				+ "if(undefined == params.name || undefined == params.option){return {status : \"FILEIO INPUT PARAM ERROR\"};}"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNFileIoInfo', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(WN2Common('wnFileIoInfo', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnFileIoInfo', JSON.stringify(params)));" + "};"

				+ "function WNFileIoList(params){"
				+ "if(undefined == params.name || undefined == params.option){return {status : \"FILEIO INPUT PARAM ERROR\"};}"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNFileIoList', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(WN2Common('wnFileIoList', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnFileIoList', JSON.stringify(params)));" + "};"

				+ "function WNCBFileIo(resultCode, info, data){" + "try{"
				+ "if(wnIf.device == DT_IOS)eval(resultCode)(JSON.parse(info));"
				+ "else if(wnIf.device == DT_ANDROID){" + "var s = JSON.parse(info);" + "var p={};"
				+ "p.status = s.status;" + "p.length = s.length;" + "p.name = s.name;" + "p.encode = s.encode;"
				+ "p.data = data;" + "eval(resultCode)(p);" + "}"
				+ "else if(wnIf.device == DT_VIRTUAL){eval(resultCode)(JSON.parse(info));}" + "}"
				+ "catch(e){WNLog(\"WNInterface JS Error\", \"\" + e);}" + "};"

				// local db-->

				+ "function WNLocalDbCreate(dbName, resultCode){"
				+ "var r; if(wnIf.device == DT_IOS){r = JSON.parse(IOSNative.callSynchronous('WNLocalDbCreate', dbName));}"
				+ "else if(wnIf.device == DT_ANDROID){r = JSON.parse(WN2Common('wnLocalDbCreate', dbName));}"
				+ "else if(wnIf.device == DT_VIRTUAL){r = JSON.parse(VirtualInterface.execute('wnLocalDbCreate', dbName));}"
				+ "r.db_name = dbName;" + "if((undefined == resultCode) || (null == resultCode)){return r;}"
				+ "var callback = eval(resultCode);" + "callback(r);" + "};"

				+ "function WNLocalDbDelete(dbName, resultCode){"
				+ "var r; if(wnIf.device == DT_IOS){r = JSON.parse(IOSNative.callSynchronous('WNLocalDbDelete', dbName));}"
				+ "else if(wnIf.device == DT_ANDROID){r = JSON.parse(WN2Common('wnLocalDbDelete', dbName));}"
				+ "else if(wnIf.device == DT_VIRTUAL){r = JSON.parse(VirtualInterface.execute('wnLocalDbDelete', dbName));}"
				+ "r.db_name = dbName;" + "if((undefined == resultCode) || (null == resultCode)){return r;}"
				+ "var callback = eval(resultCode);" + "callback(r);" + "};"

				+ "function WNLocalDbOpen(dbName, resultCode){"
				+ "var r; if(wnIf.device == DT_IOS){r = JSON.parse(IOSNative.callSynchronous('WNLocalDbOpen', dbName));}"
				+ "else if(wnIf.device == DT_ANDROID){r = JSON.parse(WN2Common('wnLocalDbOpen', dbName));}"
				+ "else if(wnIf.device == DT_VIRTUAL){r = JSON.parse(VirtualInterface.execute('wnLocalDbOpen', dbName));}"
				+ "r.db_name = dbName;" + "if((undefined == resultCode) || (null == resultCode)){return r;}"
				+ "var callback = eval(resultCode);" + "callback(r);" + "};"

				+ "function WNLocalDbClose(dbName, resultCode){"
				+ "var r; if(wnIf.device == DT_IOS){r = JSON.parse(IOSNative.callSynchronous('WNLocalDbClose', dbName));}"
				+ "else if(wnIf.device == DT_ANDROID){r = JSON.parse(WN2Common('wnLocalDbClose', dbName));}"
				+ "else if(wnIf.device == DT_VIRTUAL){r = JSON.parse(VirtualInterface.execute('wnLocalDbClose', dbName));}"
				+ "r.db_name = dbName;" + "if((undefined == resultCode) ||(null == resultCode)){return r;}"
				+ "var callback = eval(resultCode);" + "callback(r);" + "};"

				+ "function WNLocalDbExecuteSql(params, resultCode){"
				+ "var r; if((undefined == params.db_name) || (undefined == params.sql)){"
				+ "r = {}; r.db_name = params.db_name; r.status = \"LOCAL DB INPUT PARAM ERROR\";}else{"
				+ "if(wnIf.device == DT_IOS)r = JSON.parse(IOSNative.callSynchronous('WNLocalDbExecuteSql', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_ANDROID)r = JSON.parse(WN2Common('wnLocalDbExecuteSql', JSON.stringify(params)));"
				+ "else if(wnIf.device == DT_VIRTUAL)r = JSON.parse(VirtualInterface.execute('wnLocalDbExecuteSql', JSON.stringify(params)));"
				+ "r.db_name = params.db_name;" + "}"
				+ "if((undefined == resultCode) || (null == resultCode)){return r;}"
				+ "var callback = eval(resultCode);" + "callback(r);" + "};"

				// local db <--

				+ "function WNUpdateResourceFiles(srvName, trCode, deltaErrorCheck){"
				+ "var resUpdateMode = \"NO\";if(undefined == deltaErrorCheck || null == deltaErrorCheck)resUpdateMode = \"NO\"; else{"
				+ "resUpdateMode = deltaErrorCheck.toUpperCase(); resUpdateMode = (\"YES\" == resUpdateMode || \"TRUE\" == resUpdateMode || true === deltaErrorCheck) ? \"YES\" : \"NO\";}"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNUpdateResourceFiles', srvName, trCode, resUpdateMode);"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnRequestAppUpdating', srvName, trCode);"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnUpdateResourceFiles', srvName, trCode, resUpdateMode);" + "};"

				+ "function WNHttpUpdateResources(srvName, trCode, deltaErrorCheck){return WNUpdateResourceFiles(srvName, trCode, deltaErrorCheck);};"

				+ "var mpRecursiveJsImportMap = {};"
				+ "function mpRecursiveJsGet(jsName) {"
				+ "  return mpRecursiveJsImportMap[jsName];"
				+ "}"
				+ "function mpRecursiveJsPut(jsName, loaded) {"
				+ "  mpRecursiveJsImportMap[jsName] = loaded;"
				+ "}"
				+ "function WNImportEncryptedJS(path) {"
				+ "  var loaded = mpRecursiveJsGet(path);"
				+ "  if (undefined == loaded || null == loaded) {"
				+ "    mpRecursiveJsPut(path, 'Y');"
				+ "    if (wnIf.device == DT_IOS) script_str = IOSNative.callSynchronous('WNImportEncryptedJS', path);"
				+ "    else if (wnIf.device == DT_ANDROID) script_str = Native.wnImportEncryptedJS(path);"
				+ "    else if (wnIf.device == DT_VIRTUAL) script_str = VirtualInterface.execute('wnImportEncryptedJS', path);"
				+ "    if (script_str.length <= 0) {"
				+ "      return false;"
				+ "    }"
				+ "    document.write('<script defer type=text/javascript>');"
				+ "    document.write(script_str);"
				+ "    document.write('<\\/script>');"
				+ "  }"
				+ "  return true;"
				+ "};"

				+ "function WNGetEncryptedFileString(path) {"
				+ "	 if (wnIf.device == DT_IOS) return IOSNative.callSynchronous('WNGetEncryptedFileString', path);"
				+ "	 else if (wnIf.device == DT_ANDROID) return Native.wnGetEncryptedFileString(path);"
				+ "	 else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnGetEncryptedFileString', path);"
				+ "};"

				+ "function WNGetEncryptedFile(path) {"
				+ "	return WNGetEncryptedFileString(path)"
				+ "};"

				+ "function WNFtpFileDownload(host, trcode, compression){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNFtpFileDownload', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnRequestFtpFileDownload', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnFtpFileDownload', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "};"

				+ "function WNFtpListDownload(host, trcode, compression){"
				+ "if(wnIf.device == DT_IOS)IOSNative.callAsynchronous('WNFtpListDownload', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "else if(wnIf.device == DT_ANDROID)WN2CommonAsync('wnRequestFtpFileDownloadListinfo', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "else if(wnIf.device == DT_VIRTUAL)VirtualInterface.execute('wnFtpListDownload', JSON.stringify(host), JSON.stringify(trcode), compression ? \"TRUE\" : \"FALSE\");"
				+ "};"

				+ "function WNMemoryInfo(){"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNMemoryInfo'));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(Native.wnMemoryInfo());"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnMemoryInfo'));"
				+ "};"

				+ "function WNGetMemoryInfo(){return WNMemoryInfo();};"

				+ "function WNMorpheusInfo(){"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNMorpheusInfo'));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(Native.wnMorpheusInfo());"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnMorpheusInfo'));"
				+ "};"

				+ "function WNGetMorpheusInfo(){return WNMorpheusInfo();};"

				+ "function WNGetAppInfo(){return WNMorpheusInfo();};"

				+ "function WNgetNativeparameter(){"
				+ "if(wnIf.device == DT_IOS)return '';"
				+ "else if(wnIf.device == DT_ANDROID)return Native.wnGetNativeparameter();"
				+ "else if(wnIf.device == DT_VIRTUAL)return VirtualInterface.execute('wnGetNativeparameter');"
				+ "};"

				// flash ON/OFF 유무
				+ "function WNGetFlashState(){"
				+ "if(wnIf.device == DT_IOS)return IOSNative.callSynchronous('WNGetFlashState');"
				+ "else if(wnIf.device == DT_ANDROID)return Native.wnGetFlashState();"
				+ "else if(wnIf.device == DT_VIRTUAL)return VirtualInterface.execute('wnGetFlashState');"
				+ "};"

				// Flash ON/OFF
				+ "function WNControlFlash(value){"
				+ "if(wnIf.device == DT_IOS)return IOSNative.callSynchronous('WNControlFlash', value);"
				+ "else if(wnIf.device == DT_ANDROID)return Native.wnControlFlash(value);"
				+ "else if(wnIf.device == DT_VIRTUAL)return VirtualInterface.execute('wnControlFlash');"
				+ "};";

				// QRCode 스캔
		// A string constant is limited to 65535 bytes, so the script is built in parts.
		script = script
				+ "function WNTakeQRCode(callbackName, option){"
				+ "  var data = {};"
				+ "  if (undefined == option) {"
				+ "    data.cancel = '이전';"
				+ "    data.custom = '';"
				+ "    data.customHtml = '';"
				+ "    data.flashOn = 'Flash ON';"
				+ "    data.flashOff = 'Flash OFF';"
				+ "    data.menuAnimation = 'OFF';"
				+ "  } else {"
				+ "    data = option;"
				+ "  }"

				+ "  if (wnIf.device == DT_IOS) return IOSNative.callSynchronous('ExWNTakeQRCode', callbackName, JSON.stringify(data));"
				+ "  else if (wnIf.device == DT_ANDROID) return WN2Common('wnTakeQRCode', checkCallBackParam(callbackName), JSON.stringify(data));"
				+ "  else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnTakeQRCode', checkCallBackParam(callbackName), JSON.stringify(data));"
				+ "};"

				+ "function WNMoveToTakeQRCode(callbackName, option) {"
				+ "  return WNTakeQRCode(callbackName, option);"
				+ "};"

				// QRCode 콜백
				+ "function WNCBTakeQRCode(resultCode, data) {"
				+ "	 try {"
				+ "	   if (wnIf.device == DT_IOS) eval(resultCode)(JSON.parse(data));"
				+ "	   else if (wnIf.device == DT_ANDROID) eval(resultCode)(JSON.parse(data));"
				+ "	   else if (wnIf.device == DT_VIRTUAL) eval(resultCode)(JSON.parse(data));"
				+ "	 } catch (e) {WNLog('WNInterface JS Error', '' + e);}"
				+ "};"

				// 압축파일 아카이빙하기
				+ "function WNZip(resultCode, data, path, option) {"
				+ "  if (null == option) option = {};"
				+ "  option.compLevel = (option.compLevel) ? option.compLevel : 'default';"
				+ "  option.password = (option.password) ? option.password : '';"
				+ "  option.indicator = (option.indicator) ? option.indicator : 'true';"
				+ "  option.indicatorMsg = (option.indicatorMsg) ? option.indicatorMsg : '';"
				+ "  if (wnIf.device == DT_IOS) IOSNative.callAsynchronous('WNZip', resultCode, JSON.stringify(data), path, JSON.stringify(option));"
				+ "  else if (wnIf.device == DT_ANDROID) WN2CommonAsync('wnZip', resultCode, JSON.stringify(data), path, JSON.stringify(option));"
				+ "};"

				// 압축파일 압축풀기
				+ "function WNUnzip(resultCode, path, target, option) {"
				+ "  if (null == option) option = {};"
				+ "  option.overwrite = (option.overwrite) ? option.overwrite : 'false';"
				+ "  option.password = (option.password) ? option.password : '';"
				+ "  option.indicator = (option.indicator) ? option.indicator : 'true';"
				+ "  option.indicatorMsg = (option.indicatorMsg) ? option.indicatorMsg : '';"
				+ "  if (wnIf.device == DT_IOS) IOSNative.callAsynchronous('WNUnzip', resultCode, path, target, JSON.stringify(option));"
				+ "  else if (wnIf.device == DT_ANDROID) WN2CommonAsync('wnUnZip', resultCode, path, target, JSON.stringify(option));"
				+ "  else if (wnIf.device == DT_VIRTUAL) VirtualInterface.execute('wnUnZip', resultCode, path, target, JSON.stringify(option));"
				+ "};"

				+ "function WNCBZipArchive(resultCode, data) {"
				+ "  try {"
				+ "  if (wnIf.device == DT_IOS) eval(resultCode)(JSON.parse(data));"
				+ "  else if (wnIf.device == DT_ANDROID) eval(resultCode)(JSON.parse(data));"
				+ "  else if (wnIf.device == DT_VIRTUAL) eval(resultCode)(JSON.parse(data));"
				+ "  } catch (e) { WNLog('WNInterface JS Error', '' + e); }"
				+ "};"

				+ "function WNGetPageInPStack(subInfo){"
				+ "if(undefined == subInfo || null == subInfo)subInfo = '';"
				+ "if(wnIf.device == DT_IOS){return JSON.parse(IOSNative.callSynchronous('WNGetPageInPStack', subInfo));}"
				+ "else if(wnIf.device == DT_ANDROID){return JSON.parse(Native.wnGetPageInPStack(subInfo));}"
				+ "else if(wnIf.device == DT_VIRTUAL){return JSON.parse(VirtualInterface.execute('wnGetPageInPStack', subInfo));}" + "};"

				+ "function WNGetPageInTabPStack(subInfo){"
				+ "if(undefined == subInfo || null == subInfo)subInfo = '';"
				+ "if(wnIf.device == DT_IOS){return JSON.parse(IOSNative.callSynchronous('WNGetPageInTabPStack', subInfo));}"
				+ "else if(wnIf.device == DT_ANDROID){return {status : \"NS\"};}" + "else if(wnIf.device == DT_VIRTUAL){return JSON.parse(VirtualInterface.execute('wnGetPageInTabPStack', subInfo));}" + "};"

				// pstack에서 제거
				+ "function WNRemovePageInPStack(info){"
				+ "if(undefined == info || null == info)WNLog('WNInterface JS Error', 'type constant Error');"
				+ "else{if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNRemovePageInPStack', info));"
				+ "		 else if(wnIf.device == DT_ANDROID)return JSON.parse(Native.wnRemovePageInPStack(info));"
				+ "		 else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnRemovePageInPStack', info));" + "}"
				+ "};"

				+ "function WNGetResourcePath(info){"
				+ "if(wnIf.device == DT_IOS)return JSON.parse(IOSNative.callSynchronous('WNGetResourcePath', info));"
				+ "else if(wnIf.device == DT_ANDROID)return JSON.parse(Native.wnGetResourcePath(info));"
				+ "else if(wnIf.device == DT_VIRTUAL)return JSON.parse(VirtualInterface.execute('wnGetResourcePath', info));" + "};"

				+ "function WNCheckAppInstalled(value) {"
				+ "  if (wnIf.device == DT_IOS) return IOSNative.callSynchronous('WNCheckAppInstalled', value);"
				+ "  else if (wnIf.device == DT_ANDROID) return Native.wnCheckAppInstalled(value);"
				+ "  else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnCheckAppInstalled', value);"
				+ "};"

				// 탭 관련
				+ "function WNTabMoveToHtmlPage(tabName, param, animationName, animal) {"
				+ "  if (WNCheckFunc('onHidePage')) {onHidePage();}"
				+ "  if (wnIf.device == DT_IOS) {IOSNative.callSynchronous('WNTabMoveToHtmlPage',tabName,param,animationName,animal);}"
				+ "  else if (wnIf.device == DT_ANDROID) {Native.wnTabMoveToHtmlPage(tabName,encodeURIComponent(param),animationName);}"
				+ "  else if (wnIf.device == DT_VIRTUAL) {VirtualInterface.execute('wnTabMoveToHtmlPage',tabName, param, animationName, animal);}"
				+ "};"

				+ "function WNTabBackPage(tabName, condition) {"
				+ "  if (WNCheckFunc('onHidePage')) onHidePage();"
				+ "  if (wnIf.device == DT_IOS) IOSNative.callSynchronous('WNTabBackPage',tabName,condition);"
				+ "  else if (wnIf.device == DT_ANDROID) Native.wnTabBackPage(tabName, condition);"
				+ "  else if (wnIf.device == DT_VIRTUAL) VirtualInterface.execute('wnTabBackPage', tabName, condition);"
				+ "};"

				+ "function WNTabCount() {"
				+ "  if (wnIf.device == DT_IOS) return IOSNative.callSynchronous('WNTabCount');"
				+ "  else if (wnIf.device == DT_ANDROID) return Native.wnGetTabPageCount();"
				+ "  else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnTabCount');"
				+ "};"

				+ "function WNTabRemovePage(tabName) {"
				+ "  if (wnIf.device == DT_IOS) return JSON.parse(IOSNative.callSynchronous('WNTabRemovePage', tabName));"
				+ "  else if (wnIf.device == DT_ANDROID) return JSON.parse(Native.wnTabRemovePage(tabName));"
				+ "  else if (wnIf.device == DT_VIRTUAL) return JSON.parse(VirtualInterface.execute('wnTabRemovePage', tabName));"
				+ "};"

				+ "function WNListAllVariables() {"
				+ "  if (wnIf.device == DT_IOS) return JSON.parse(IOSNative.callSynchronous('WNListAllVariables'));"
				+ "  else if (wnIf.device == DT_ANDROID) return JSON.parse(Native.wnListAllVariables());"
				+ "  else if (wnIf.device == DT_VIRTUAL) return JSON.parse(VirtualInterface.execute('wnListAllVariables'));"
				+ "};"

				/*
				 * 모든 변수들을 삭제한다.
				 */
				+ "function WNResetAllVariables() {"
				+ "  if (wnIf.device == DT_IOS) return JSON.parse(IOSNative.callSynchronous('WNResetAllVariables'));"
				+ "  else if (wnIf.device == DT_ANDROID) return JSON.parse(Native.wnResetAllVariables());"
				+ "  else if (wnIf.device == DT_VIRTUAL) return JSON.parse(VirtualInterface.execute('wnResetAllVariables'));"
				+ "};"

				+ "function WNGetLang(mark) { var locale = mLocaleInfo[mark]; if (undefined === locale) locale = ''; return locale; }"

				+ "function WNSetLocale(locale) { "
				+ " if (wnIf.device == DT_IOS) return IOSNative.callSynchronous('WNSetLocale', locale); "
				+ " else if (wnIf.device == DT_ANDROID) return Native.wnSetLocale(locale); "
				+ " else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnSetLocale'); "
				+ "}"

				+ "function WNGetLocale() {"
				+ " if (wnIf.device == DT_IOS) return IOSNative.callSynchronous('WNGetLocale'); "
				+ " else if (wnIf.device == DT_ANDROID) return Native.wnGetLocale(); "
				+ " else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnGetLocale'); "
				+ " else return ''; }"

				+ "function dynamicLoadScript(url, callback) {"
				+ "  var script = document.createElement('script');"
				+ "  script.type = 'text/javascript';"
				+ "  if (script.readyState) {"
				+ "    script.onreadystatechange = function() {"
				+ "      if (script.readyState == 'loaded' || script.readyState == 'complete') {"
				+ "        script.onreadystatechange = null;"
				+ "        callback();"
				+ "      }"
				+ "    };"
				+ "  } else {"
				+ "    script.onload = function() { callback(); } ;"
				+ "  }"
				+ "  script.src = url;"
				+ "  document.getElementsByTagName('head')[0].appendChild(script);"
				+ "}"

				+ "function WNLoadLocale(callback) {"
				+ "  if (wnIf.device == DT_IOS) dynamicLoadScript(WNSetLocale(WNGetLocale()), callback);"
				+ "  else if (wnIf.device == DT_ANDROID) dynamicLoadScript(WNSetLocale(WNGetLocale()), callback);"
				+ "  else if (wnIf.device == DT_VIRTUAL) dynamicLoadScript(WNSetLocale(WNGetLocale()), callback);"
				+ "}"

				+ "function WNEncryptString(value) { "
				+ " if (wnIf.device == DT_IOS) return IOSNative.callSynchronous('wnEncryptString', value); "
				+ " else if (wnIf.device == DT_ANDROID) return Native.wnEncryptString(value); "
				+ " else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnEncryptString', value); "
				+ "}"

				+ "function WNDecryptString(value) { "
				+ " if (wnIf.device == DT_IOS) return IOSNative.callSynchronous('wnDecryptString', value); "
				+ " else if (wnIf.device == DT_ANDROID) return Native.wnDecryptString(value); "
				+ " else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnDecryptString', value); "
				+ "}"

				+ "function WNCopyResourceFiles(assetPath, externalPath, fileThreshold) {"
				+ "  var th = -1;if (null != fileThreshold && undefined != fileThreshold) th = fileThreshold;"
				+ "  if (wnIf.device == DT_IOS) IOSNative.callAsynchronous('WNCopyResourceFiles', assetPath, externalPath, '' + th);"
				+ "  else if (wnIf.device == DT_ANDROID) Native.wnCopyResourceFiles(assetPath, externalPath, '' + th);"
				+ "  else if (wnIf.device == DT_VIRTUAL) return VirtualInterface.execute('wnCopyResourceFiles', assetPath, externalPath, '' + th);"
				+ "}"

				+ "function WN2CommonAsync() {"
				+ "  if (wnIf.device == DT_IOS) {"
				+ "    IOSNative.callAsynchronous.apply(IOSNative, [].slice.call(arguments));"
				+ "  } else if (wnIf.device == DT_ANDROID) {"
				+ "    var args = [].slice.call(arguments);"
				+ "    setTimeout(function() {WN2Common.apply(WN2Common, args);}, 0);"
				+ "  } else if (wnIf.device == DT_VIRTUAL) {"
				+ "    var args = [].slice.call(arguments);"
				+ "    setTimeout(function() {VirtualInterface.execute.apply(VirtualInterface, args);}, 0);"
				+ "  }"
				+ "};"

				+ "function WN2Common() {"
				+ "  if (wnIf.device == DT_IOS) {"
				+ "    return IOSNative.callSynchronous.apply(IOSNative, arguments);"
				+ "  } else if (wnIf.device == DT_ANDROID) {"
				+ "    var args = [].slice.call(arguments); if (args.length == 0) return; var method = args.shift();"
				+ "    return (args.length == 0) ? Native.wnCommonInterface(method) : Native.wnCommonInterface(method, JSON.stringify(args));"
				+ "  } else if (wnIf.device == DT_VIRTUAL) {"
				+ "    return VirtualInterface.execute.apply(VirtualInterface, arguments);"
				+ "  } else {"
				+ "    return '{}';"
				+ "  }"
				+ "};"

				+ "function WNUsingHttpCookie(option) {"
				+ "  if (option == undefined || option == null) option = true;"
				+ "  if (wnIf.device == DT_IOS) {"
				+ "  } else if (wnIf.device == DT_ANDROID) Native.wnUsingHttpCookie(option);"
				+ "  else if (wnIf.device == DT_VIRTUAL) VirtualInterface.execute('wnUsingHttpCookie', option);"
				+ "};"

				+ "function WN2InfoEvent() { return JSON.parse(WN2Common('wn2InfoEvent')); };"
				+ "function WN2InfoDevice() { return JSON.parse(WN2Common('wn2InfoDevice')); };"
				+ "function WN2InfoStack() { return JSON.parse(WN2Common('wn2InfoStack')); };"
				+ "function WN2InfoApp() { return JSON.parse(WN2Common('wn2InfoApp')); };"

				+ "function WN2DataRemoveGlobal(name) { WN2Common('wn2DataRemoveGlobal', name); };"
				+ "function WN2DataRemoveStorage(name) { WN2Common('wn2DataRemoveStorage', name); };"
				+ "function WN2AppsInfo() {"
				+ "  var args = [].slice.call(arguments); args.unshift('wn2AppsInfo');"
				+ "  return JSON.parse(WN2Common.apply(WN2Common, args));"
				+ "};"

				+ "function WN2NetResUpdate() {"
				+ "  WN2CommonAsync('wn2NetResUpdate');"
				+ "};"

				+ "function WNHttpLoginUpdateResources(strUri, loginData) {"
				+ "	 if (loginData == undefined || loginData == null) alert('loginData Error');"
				+ "	 else {"
				+ "	   if (wnIf.device == DT_IOS) {"
				+ "	     IOSNative.callAsynchronous('WNLoginUpdateResourceFiles', strUri, JSON.stringify(loginData));"
				+ "	   } else if (wnIf.device == DT_ANDROID) {"
				+ "      WN2CommonAsync('wnLoginUpdateResources', strUri, JSON.stringify(loginData));"
				+ "	   } else if (wnIf.device == DT_VIRTUAL) {"
				+ "	     VirtualInterface.execute('wnLoginUpdateResources', strUri, JSON.stringify(loginData));"
				+ "	   }"
				+ "	 }"
				+ "};"

				+ "function WNResetResourceVersion() {"
				+ "  if (wnIf.device == DT_IOS) {"
				+ "    IOSNative.callAsynchronous('wnResetResourceVersion');"
				+ "  } else if (wnIf.device == DT_ANDROID) {"
				+ "    WN2CommonAsync('wnResetResourceVersion');"
				+ "  } else if (wnIf.device == DT_VIRTUAL) {"
				+ "    VirtualInterface.execute('wnResetResourceVersion');"
				+ "  }"
				+ "};"

				+ "function WN2FileInfo(fileOption) { "
				+ "  return JSON.parse(WN2Common('wn2FileInfo', fileOption)); "
				+ "};"

				+ "function WN2FileCreate(fileOption) { "
				+ "  return JSON.parse(WN2Common('wn2FileCreate', fileOption)); "
				+ "};"

				+ "function WN2FileRemove(fileOption) {"
				+ "  return JSON.parse(WN2Common('wn2FileRemove', fileOption)); "
				+ "};"

				+ "function WN2FileList(fileOption) {"
				+ "  return JSON.parse(WN2Common('wn2FileList', fileOption)); "
				+ "};"

				+ "function WN2FileRead(fileOption, cb_func) {"
				+ "  WN2CommonAsync('wn2FileRead', fileOption, cb_func); "
				+ "};"

				+ "function WN2FileWrite(fileOption, cb_func) {"
				+ "  WN2CommonAsync('wn2FileWrite', fileOption, cb_func); "
				+ "};"

				+ "function WN2FileCopy(fileOption, copyOption, cb_func) {"
				+ "  WN2CommonAsync('wn2FileCopy', fileOption, copyOption, cb_func); "
				+ "};"

				+ "function WN2FileMove(fileOption, moveOption, cb_func) {"
				+ "  WN2CommonAsync('wn2FileMove', fileOption, moveOption, cb_func); "
				+ "};"

				+ "function WN2AppsInstall(installOption, cb_func) {"
				+ "  WN2CommonAsync('wn2AppsInstall', installOption, cb_func); "
				+ "};"

				+ "function WN2AppsDelete(cb_func) {"
				+ "  WN2CommonAsync('wn2AppsDelete', cb_func); "
				+ "};"

				+ "function WNUnZipInitialResource(initData) {"
				+ "  if (initData == undefined || initData == null || initData == '') {"
				+ "    var initData = {'event': 'ERROR'};"
				+ "    CBUnZipInitialResource('FAIL', initData);"
				+ "  }"
				+ "  else if (wnIf.device == DT_IOS) {"
				+ "    IOSNative.callAsynchronous('WNUnZipInitialResource', initData);"
				+ "  }"
				+ "  else if (wnIf.device == DT_ANDROID) {"
				+ "    WN2CommonAsync('wnUnZipInitialResource', initData);"
				+ "  }"
				+ "  else {"
				+ "    var initData = {'event': 'ERROR'};"
				+ "    CBUnZipInitialResource('NS', initData);"
				+ "  }"
				+ "};";
		// A new string is built on every call; only initPaths stores it.
		return script;
	}
}
