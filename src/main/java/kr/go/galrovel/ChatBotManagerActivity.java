/*
 * Hosts a chatbot web page in a WebView and serves it through a JavaScript bridge registered under
 * the name "chatbot". The page calls setMessage, and the bridge moves that work onto the main
 * thread. A message is then either run as a "nourl" command or opened as an app page through the
 * navigator. Commands cover region lookup, the login id, dialing, settings screens, speech
 * recognition and text-to-speech. Replies and speech events go back to the page by loading
 * javascript:setMessage('key=value&...'). Launch parameters must be read before setupWebView,
 * because the start URL and keyword come from them.
 */
package kr.go.galrovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.go.galrovel.implementation.KoreanVoiceRecognizer;

import app.request.RequestOptions;

import client.android.library.core.control.ActivityNavigator2;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.PacketBuffer;
import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

public class ChatBotManagerActivity extends AbstractActivity {
	private WebView webView = null;
	private TextToSpeech tts;
	private JsBridge jsBridge;
	/**
	 * Created while the activity is constructed on the main thread, so posting to it moves bridge
	 * calls and TTS callbacks onto the thread where WebView and activity calls must run.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set at the end of onCreate and cleared in onDestroy or closeInstance, so other code can
	 * reach or finish the live chatbot screen.
	 */
	public static ChatBotManagerActivity instance;

	private boolean fromPush = false;
	private String keyWord = null;
	private String chatbotUrl;
	private String favoriteLocation;
	/**
	 * Set by startStt and cleared by stopStt; onPause only stops the recognizer while this is
	 * true.
	 */
	private boolean sttRunning = false;
	/**
	 * Nulled in onDestroy; bridge methods check it and return early, so page messages that arrive
	 * after destruction do nothing.
	 */
	private Activity currentActivity = this;

	/**
	 * Pages that need login: a guest who opens one is sent to the login page, with the original
	 * page carried in chatbot_desturl.
	 */
	private static final String[] menuPages = { "M_MY_01_S0001.html",
			"M_MY_02_S0001.html", "M_MY_03_S0001.html",
			"M_SAFETY_DIARY_LIST.html", "M_SAFETY_DIARY_CREATE.html",
			"M_PUSH_INBOX.html", "M_Z_IFRAME.html", "M_MY_04_S0001.html",
			"M_MY_01_S0004.html" };

	/**
	 * Login and join pages: a logged-in user who asks for one gets error=01 back instead of a new
	 * screen.
	 */
	private static final String[] memberPages = { "M_MEM_02_S0001.html",
			"M_MEM_03_S0001.html", "M_MEM_01_S0001.html" };

	private static final String[] errorCodes = { "00", "01" };

	@Override
	public void onDataReceived(int arg0, String arg1, String arg2, String arg3, RequestOptions options) {
		((EditText) findViewById(R.id.result_comm)).setText(arg3);
	}

	@Override
	public void onNetworkError(String arg0, String arg1, String arg2, String arg3,
			RequestOptions options) {
		((EditText) findViewById(R.id.handling_error)).setText(arg3);
		Logger.info("CLASS_TAG", currentActivity.getClass().getName() + " " + arg1 + " " + arg2 + " " + arg3);
	}

	@Override
	public void sendRequest(String arg0, String arg1, PacketBuffer arg2, RequestOptions options) {
		AppConfig.getInstance().sendHttpRequest(arg0, arg1, arg2, this, options);
	}

	@Override
	public void onBackPressed() {
		Log.i("ChatBotManagerActivity", "onBackPressed");
		ParameterMap params2 = new ParameterMap();
		// Finishes through the navigator with an empty parameter map and a slide-right animation;
		// the page's "backkeyevent" command comes here too.
		ActivityNavigator2.getInstance().finishCurrentWithParams(params2, "SLIDE_RIGHT");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("ChatBotManagerActivity", "ChatBotManagerActivity onCreate");

		// 타이틀 바 감추기
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_chatbot);

		getParameters();
		ParameterMap param = new ParameterMap(getParamsHashMap());

		// The key is read exactly as spelled here, so the sender must use the same spelling.
		favoriteLocation = (String) param.getDecodedValue("favoritLocation", "UTF-8");
		keyWord = (String) param.getDecodedValue("keyWord", "UTF-8");
		String pushTemp = (String) param.getDecodedValue("fromPush", "UTF-8");
		// A missing value means false, and any text other than "true" (case ignored) also parses
		// to false.
		fromPush = (pushTemp != null) ? Boolean.parseBoolean(pushTemp) : false;

		chatbotUrl = (String) param.getDecodedValue("chatbotUrl", "UTF-8");

		currentActivity = this;
		// Runs after the parameters are read, because it builds the start URL from chatbotUrl,
		// fromPush and keyWord.
		setupWebView();

		instance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("ChatBotManagerActivity", "onDestroy");

		currentActivity = null;
		instance = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("ChatBotManagerActivity", "onNewIntent");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("ChatBotManagerActivity", "onPause");
		// Frees the speech engine when the screen leaves the foreground; speak builds a new one on
		// the next request.
		releaseTts();
		if (sttRunning) {
			stopStt();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("ChatBotManagerActivity", "onResume");
	}

	@Override
	public void onTerminate() {

	}

	@Override
	public void onParameters(ParameterMap arg0) {

	}

	private class JsBridge {
		/**
		 * Uses the last known GPS fix, or the network fix if there is none; no new fix is
		 * requested. It works only when the GPS provider is on and, from API 23, both location
		 * permissions are granted. For a geocoded "X Y Z" it drops the country prefix and returns
		 * "X". Any exception yields null, so the caller falls back.
		 */
		private String getGpsRegion() {
			try {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					if (Build.VERSION.SDK_INT < 23 || (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

						Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (location == null) {
							location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}

						if (location != null) {
							String provider = location.getProvider();
							double latitude = location.getLatitude();
							double longitude = location.getLongitude();
							double altitude = location.getAltitude();
							String region = reverseGeocodeRegion(latitude, longitude);
							if (region != null) {
								String tmpAddress = region.replace("대한민국 ", "");
								return tmpAddress.contains(" ") ? tmpAddress.substring(0, tmpAddress.indexOf(" ")) : tmpAddress;
							}
						}
					}
				}

			} catch (Exception e) {
				Log.e("ChatBotManagerActivity", "##### error = " + e);
				return null;
			}
			return null;
		}

		/**
		 * Asks the geocoder, in the Korean locale, for one result. It prefers the admin area and
		 * falls back to the first address line plus a newline. A network failure, out-of-range
		 * coordinates or any other error gives null.
		 */
		private String reverseGeocodeRegion(final double latitude, final double longitude) {
			Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.KOREA);
			List<Address> address;
			String ret = null;
			try {
				address = geocoder.getFromLocation(latitude, longitude, 1);
				if (address != null && address.size() != 0) {
					Address adr = address.get(0);
					ret = adr.getAdminArea();
					if (ret == null) {
						ret = adr.getAddressLine(0) + "\n";
					}
				}
			} catch (IOException e) {
				Log.e("ChatBotManagerActivity", "##### Network Error e = " + e);
				return null;
			} catch (IllegalArgumentException e) {
				Log.e("ChatBotManagerActivity", "##### GPS Error e = " + e);
				return null;
			} catch (Exception e) {
				Log.e("ChatBotManagerActivity", "##### Error e = " + e);
				return null;
			}
			return ret;
		}

		/**
		 * Unlike the GPS path, this removes the country name wherever it appears and trims the
		 * text, then keeps the text before the first space; for example "<country> Busan Haeundae"
		 * becomes "Busan". Null or empty input returns null.
		 */
		private String getFavoriteRegion() {
			if (favoriteLocation == null || favoriteLocation.length() == 0) {
				return null;
			}

			String address = favoriteLocation;
			String tmpAddress = address.replace("대한민국", "").trim();

			// 공백이 있으면 앞에 시/도만 알려줌.
			if (tmpAddress.contains(" ")) {
				address = tmpAddress.substring(0, tmpAddress.indexOf(" "));
			} else {
				address = tmpAddress;
			}
			return address;
		}

		/**
		 * Returns the cId of the stored userInfo JSON. Bad JSON or a missing cId is caught and
		 * gives null, which the caller reports as notloginstatus.
		 */
		private String getLoginId() {
			if (currentActivity == null) {
				return null;
			}

			String strLoginId = null;
			String strUserInfo = ResourceUtils.readStorageValue("userInfo", null);
			if (strUserInfo != null && strUserInfo.length() > 0) {
				try {
					JSONObject jObject = new JSONObject(strUserInfo);
					strLoginId = jObject.getString("cId");
				} catch (Exception e) {
					String msg = "##### Error e = " + e;
				}
			}
			return strLoginId;
		}

		/**
		 * Any non-empty stored userInfo counts as logged in; the contents are not parsed.
		 */
		private boolean isLoggedIn() {
			String strUserInfo = ResourceUtils.readStorageValue("userInfo", null);
			return strUserInfo != null && strUserInfo.length() > 0;
		}

		/**
		 * Last fallback for the weather region: the first word of cAdd1 from the stored user info,
		 * with the country prefix dropped; bad JSON leaves it null.
		 */
		private String getRegionFromUserInfo() {
			String strAdress = null;
			String strUserInfo = ResourceUtils.readStorageValue("userInfo", null);
			if (strUserInfo != null && strUserInfo.length() > 0) {
				try {
					JSONObject jObject = new JSONObject(strUserInfo);
					strAdress = jObject.getString("cAdd1");
				} catch (Exception e) {
					String msg = "##### Error e = " + e;
				}
				if (strAdress != null) {
					String tmpAddress = strAdress.replace("대한민국 ", "");
					if (tmpAddress.contains(" ")) {
						strAdress = tmpAddress.substring(0, tmpAddress.indexOf(" "));
					} else {
						strAdress = tmpAddress;
					}
				}
			}
			return strAdress;
		}

		/**
		 * When zoom-in is set, M_REP_01_S0001.html is swapped for M_REP_03_S0001.html; every other
		 * page passes through unchanged.
		 */
		private String mapRedirectUrl(String param) {
			if (param != null && param.length() > 0) {
				return (isZoomInSet() && param.equals("M_REP_01_S0001.html")) ? "M_REP_03_S0001.html" : param;
			} else {
				return null;
			}
		}

		/**
		 * Splits at "/". With exactly two parts, the second is split on "&" into key=value items,
		 * and the first part is always appended last, so callers read the page or command name
		 * from the end. For example "M_A.html/x=1&y=2" gives [x=1, y=2, M_A.html], while "a/b/c"
		 * keeps only [a].
		 */
		private ArrayList<String> parseParams(String param) {
			if (param == null || param.length() == 0) {
				return null;
			}

			ArrayList<String> list = new ArrayList<String>();
			String tokens[] = param.split("/");

			if (tokens.length == 2) {
				list.addAll(Arrays.asList(tokens[1].split("&")));
			}
		
			list.add(tokens[0]);

			return list;
		}

		/**
		 * Walks the items in order, and the value after "=" picks the action. The words "call",
		 * "tts_start" and "webbrowser" only set a mode, so a later telnumber, data or url item
		 * supplies the argument. Actions that start something return at once and send no reply.
		 * weatheraddr and loginid add to one combined reply; for example
		 * "nourl/a=weatheraddr&b=loginid" sends "weatheraddr=Seoul&loginid=abc". The trailing
		 * "nourl" has no "=" and is skipped.
		 */
		private void handleCommands(String param) {
			if (currentActivity == null) {
				return;
			}

			if (param == null || param.length() <= 0 || webView == null) {
				return;
			}
			ArrayList<String> list = parseParams(param);
			if (list == null) {
				return;
			}

			StringBuilder dataBuilder = new StringBuilder();

			String mode = null;
			for (String targetParam : list) {			
				String paramTokens[] = targetParam.split("=");
				if (paramTokens.length == 2) {
					if (dataBuilder.length() > 0) {
						dataBuilder.append("&");
					}
					if ("weatheraddr".equals(paramTokens[1])) {
						// Region fallback order: GPS, then the favourite location, then the stored
						// user address, and "notfound" if all three are null.
						String address = getGpsRegion();
						if (address == null) {
							address = getFavoriteRegion();
							if (address == null) {
								address = getRegionFromUserInfo();
							}
						}
						dataBuilder.append("weatheraddr=");
						if (address != null) {
							dataBuilder.append(address);
						} else {
							dataBuilder.append("notfound");
						}
					} else if ("backkeyevent".equals(paramTokens[1])) {
						onBackPressed();
						return;
					} else if ("loginid".equals(paramTokens[1])) {
						String id = getLoginId();
						dataBuilder.append("loginid=");
						if (id != null) {
							dataBuilder.append(id);
						} else {
							dataBuilder.append("notloginstatus");
						}
					} else if ("call".equals(paramTokens[1])) {
						mode = "call";
					} else if ("movelocationsettingmenu".equals(paramTokens[1])) {
						openLocationSettings();
						return;
					} else if ("moveappdetailsettingsmenu".equals(paramTokens[1])) {
						openAppDetailSettings();
						return;
					} else if ("moveaccessibilitysettingsmenu".equals(paramTokens[1])) {
						openAccessibilitySettings();
						return;
					} else if ("call".equals(mode) && "telnumber".equals(paramTokens[0])) {
						dialPhone(paramTokens[1]);
						return;
					} else if ("stt_start".equals(paramTokens[1])) {
						startStt();
						// Reports success as soon as recognition is started; later failures arrive
						// as stt_event messages from the recognizer callbacks.
						sendSttStart(true);
						return;
					} else if ("stt_end".equals(paramTokens[1])) {
						stopStt();
						sendSttDone();
						return;
					} else if ("tts_start".equals(paramTokens[1])) {
						mode = "tts_start";
					} else if ("tts_start".equals(mode) && "data".equals(paramTokens[0])) {
						speak(paramTokens[1]);
						return;
					} else if ("tts_stop".equals(paramTokens[1])) {
						releaseTts();
						sendTtsEnd();
						return;
					} else if (paramTokens[1] != null && "stt".equals(paramTokens[1])) {
						startStt();
						return;
					} else if ("webbrowser".equals(paramTokens[1])) {
						mode = "webbrowser";
					} else if ("webbrowser".equals(mode) && "url".equals(paramTokens[0])) {
						openUrl(paramTokens[1]);
						return;
					}
				}
			}

			// Nothing is sent back when only mode words or unknown items were seen.
			if (dataBuilder.length() > 0) {
				webView.loadUrl("javascript:setMessage('" + dataBuilder.toString() + "')");
			}
		}

		@JavascriptInterface
		public void setMessage(final String message) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (message == null) {
						return;
					}
					// 만약 이벤트 url이 아닌 경우
					if (message.contains("nourl")) {
						handleCommands(message);
					} else {
						openPage(message);
					}
				}
			});
		}

		/**
		 * Takes the page file from the last item, after redirect mapping, and turns every
		 * key=value item into the PARAMETERS query string. For example, a guest asking for
		 * "M_PUSH_INBOX.html" is routed to M_MEM_02_S0001.html with chatbot_checklogin=true and
		 * chatbot_desturl=M_PUSH_INBOX.html.
		 */
		private void openPage(String param) {
			if (currentActivity == null) {
				return;
			}

			if (param == null || param.length() <= 0) {
				return;
			}

			ArrayList<String> list = parseParams(param);
			if (list == null) {
				return;
			}

			String pageFile = null;
			pageFile = mapRedirectUrl(list.get((list.size() - 1)));
			if (pageFile == null) {
				return;
			}

			boolean isLoginpage = false;
			if (isLoggedIn()) {
				List<String> mMemPages = new ArrayList<String>();
				Collections.addAll(mMemPages, memberPages);
				if (mMemPages.contains(pageFile)) {
					webView.loadUrl("javascript:setMessage('error=" + errorCodes[1] + "')");
					return;
				}
			} else {
				List<String> menuPagesArr = new ArrayList<String>();
				Collections.addAll(menuPagesArr, menuPages);
				if (menuPagesArr.contains(pageFile)) {
					isLoginpage = true;
				}
			}

			ParameterMap params = null;
			ParameterMap paramMap = new ParameterMap();
			if (isLoginpage) {
				paramMap.setValue("chatbot_checklogin", "true");
				paramMap.setValue("chatbot_desturl", pageFile);
				pageFile = "M_MEM_02_S0001.html";
			}
			if (list != null && list.size() > 0) {
				for (String targetParam : list) {
					String[] paramSet = targetParam.split("=");
					if (paramSet.length == 2) {
						paramMap.setValue(paramSet[0], paramSet[1]);
					}
				}
			}

			params = new ParameterMap();
			params.setValue("PARAMETERS", paramMap.toQueryString());
			params.setValue("TARGET_URL", AppConfig.getInstance().htmlBaseUrl + pageFile);
			params.setValue("ORIENT_TYPE", "PORT");

			// A guest sent to login gets the NO_HISTORY style; all other opens use NEW_SCR.
			int scr_status = (!isLoggedIn() && isLoginpage)
					? ResourceUtils.getNavigationStyle("NO_HISTORY")
					: ResourceUtils.getNavigationStyle("NEW_SCR");
			ActivityNavigator2.getInstance().openPage(61442, scr_status, currentActivity, "SLIDE_RIGHT", params);
		}

		/**
		 * Anything other than a stored "0" counts as set, including when no value is returned.
		 */
		private boolean isZoomInSet() {
			if (currentActivity == null) {
				return false;
			} else {
				if ("0".equals(ResourceUtils.readStorageValue("set_zoomin", currentActivity.getApplicationContext()))) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	private void openUrl(String param) {
		if (param == null || param.length() == 0) {
			return;
		}

		String openUrl = "http://" + param.replace("^", "/");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
		startActivity(i);
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	private void dialPhone(String param) {
		if (param == null) {
			return;
		}
		String previewPhoneNumber = "tel:" + param;
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(android.net.Uri.parse(previewPhoneNumber));
		startActivity(intent);
	}

	private void openAccessibilitySettings() {
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		startActivity(intent);
	}

	private void openAppDetailSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}

	private void openLocationSettings() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	/**
	 * Lets other code close the chatbot screen; onDestroy clears instance again when the finish
	 * completes.
	 */
	public static void closeInstance() {
		if (instance != null) {
			try {
				instance.finish();
				instance = null;
			} catch (Exception e) {
				Log.e("ChatBotManagerActivity", "##### selfDestory() e = " + e);
			}
		}
	}

	private void sendSttBegin() {
		webView.loadUrl("javascript:setMessage('" + "stt_event=begin" + "')");
	}

	private void sendSttEnd() {
		webView.loadUrl("javascript:setMessage('" + "stt_event=end" + "')");
	}

	private void sendSttReady() {
		webView.loadUrl("javascript:setMessage('" + "stt_event=ready" + "')");
	}

	private void sendSttResult(final String strResult) {
		// 역슬래시와 작은따옴표가 자바스크립트 문자열을 깨지 않도록 처리
		final String safeResult = strResult == null ? null : strResult.replace("\\", "\\\\").replace("'", "\\'");
		final String data = "stt_event=result&data=" + safeResult;
		webView.loadUrl("javascript:setMessage('" + data + "')");
	}

	private void sendSttErrorRetry() {
		webView.loadUrl("javascript:setMessage('" + "stt_event=error_retry" + "')");
	}

	private void sendSttTimeout() {
		webView.loadUrl("javascript:setMessage('" + "stt_event=timeout" + "')");
	}

	private void sendSttDone() {
		webView.loadUrl("javascript:setMessage('" + "stt_end=done" + "')");
	}

	private void sendSttStart(final boolean status) {
		String data = status ? "stt_start=" + "success" : "stt_start=" + "fail";
		webView.loadUrl("javascript:setMessage('" + data + "')");
	}

	private void sendTtsEnd() {
		webView.loadUrl("javascript:setMessage('" + "tts_event=end" + "')");
	}

	private void sendTtsError() {
		webView.loadUrl("javascript:setMessage('" + "tts_event=error" + "')");
	}

	private void sendTtsStart() {
		webView.loadUrl("javascript:setMessage('" + "tts_event=start" + "')");
	}

	private void sendTtsStatus(final boolean bStarted, final int iStatus) {
		// Failure codes: 1 means the engine failed to start or the API level is below 21, 2 means
		// the language is missing or unsupported, and 3 means the engine is already speaking.
		String data = bStarted ? "tts_start=" + "success" : "tts_start=" + "fail&code=" + iStatus;
		webView.loadUrl("javascript:setMessage('" + data + "')");
	}

	/**
	 * Maps each recognizer callback onto an stt_event message. Only the first result candidate is
	 * forwarded, and an empty result list sends nothing.
	 */
	private void startStt() {
		KoreanVoiceRecognizer sttRecognizer = KoreanVoiceRecognizer.getInstance();

		sttRecognizer.start(this, new KoreanVoiceRecognizer.RecognitionCallback() {
			@Override
			public void onSpeechStarted() {
				sendSttBegin();
			}

			@Override
			public void onSpeechEnded() {
				sendSttEnd();
			}

			@Override
			public void onRecognitionError(String error) {
				handleSttResult("FAIL", error);
			}

			@Override
			public void onRecognitionResults(KoreanVoiceRecognizer recognizer, ArrayList<String> strings) {
				if (strings.size() > 0) {
					handleSttResult("SUCCESS", strings.get(0));
				}
			}

			@Override
			public void onReady() {
				sendSttReady();
			}
		});
		sttRunning = true;
	}

	// TTS 구현
	private void speak(final String text) {
		if (Build.VERSION.SDK_INT < 21) {
			sendTtsStatus(false, 1);
			return;
		}

		if (tts == null) {
			tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// releaseTts can run before the asynchronous init finishes, for example in
					// onPause, and then the field is already null.
					if (tts == null) {
						return;
					}
					if (status == TextToSpeech.SUCCESS) {
						int languageResult;
						switch (Locale.getDefault().getLanguage()) {
						case "ja":
							languageResult = tts.setLanguage(Locale.JAPAN);
							break;

						case "ko":
							languageResult = tts.setLanguage(Locale.KOREA);
							break;

						case "zh":
							languageResult = tts.setLanguage(Locale.CHINESE);
							break;

						default:
							languageResult = tts.setLanguage(Locale.ENGLISH);
							break;
						}

						if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
							sendTtsStatus(false, 2);
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// QUEUE_FLUSH drops anything still queued; the utterance id lets
								// the progress listener report this utterance.
								tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ChatBotTTS");
							}
						}
					} else {
						sendTtsStatus(false, 1);
					}
				}
			});

			// Progress callbacks come from the engine's thread, so each one is posted to the
			// handler. Done and error both release the engine, so the next speak starts clean.
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onDone(String utteranceId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							releaseTts();
							sendTtsEnd();
						}
					});
				}

				@Override
				public void onError(String utteranceId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							releaseTts();
							sendTtsError();
						}
					});
				}

				@Override
				public void onStart(String utteranceId) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							sendTtsStart();
						}
					});
				}
			});
		} else {
			if (tts.isSpeaking()) {
				sendTtsStatus(false, 3); //이미 재생중
			} else {
				releaseTts();
				speak(text);
			}
		}
	}

	private void stopStt() {
		KoreanVoiceRecognizer.getInstance().stop();
		
		sttRunning = false;
	}

	/**
	 * Stops any current speech before shutdown and always nulls the field, so the next speak takes
	 * the creation path.
	 */
	private void releaseTts() {
		if (tts != null) {
			if (tts.isSpeaking()) {
				tts.stop();
			}
			tts.shutdown();
		}

		tts = null;
	}

	/**
	 * The bridge is registered before the first loadUrl, so the start page can already call
	 * chatbot.setMessage. Text zoom is fixed at 100%. A push launch that has a keyword appends it
	 * as the KEYWORD query parameter.
	 */
	public void setupWebView() {
		webView = ((WebView) findViewById(R.id.chatbot_webView));

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setTextZoom(100); //글자 크기 고정
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true); //확대 기능 지원 여부

		jsBridge = new JsBridge();
		webView.addJavascriptInterface(jsBridge, "chatbot");

		webView.setWebChromeClient(new WebChromeClient());

		String urlStr = this.chatbotUrl;
		if (fromPush && keyWord != null) {
		    urlStr += "?KEYWORD=" + keyWord;
		}
		webView.loadUrl(urlStr);
	}

	/**
	 * A failure text of exactly "No speech input" is reported as a timeout, and any other failure
	 * as error_retry; result codes other than SUCCESS and FAIL send nothing.
	 */
	private void handleSttResult(String resultCode, String resultStr) {
		if ("SUCCESS".equals(resultCode)) {
			sendSttResult(resultStr);
		} else if ("FAIL".equals(resultCode)) {
			if ("No speech input".equals(resultStr)) {
				sendSttTimeout();	
			} else {
				sendSttErrorRetry();
			}
		}
	}
}
