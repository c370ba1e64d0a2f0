/*
 * Wires an MPWebView to a MainActivity in one constructor call. It builds the JavaScript bridge
 * object by reflection, installs the web and chrome clients, registers the bridge under
 * jsInterfaceName, hands downloads to a viewer intent and sets the WebSettings. Afterwards
 * getJavascriptInterface returns the bridge, and loadUrlOnUiThread loads urls on the activity's UI
 * thread, where WebView calls must run.
 */
package client.android.library.core.managers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import m.client.android.library.core.bridge.InterfaceJavascript;
import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.StringUtils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

public class WNInterfaceManager {
	public final MainActivity activity;
	private MPWebView webView = null;
	private boolean flag = false;
	private InterfaceJavascript javascriptInterface = null;
	private AppConfig appConfig = AppConfig.getInstance();
	private BridgeChromeClient chromeClient = null;
	private CallbackWebClient webClient = null;

	/**
	 * When flag_1 is true the web view keeps its current WebViewClient; flag is passed on to
	 * CallbackWebClient.
	 */
	public WNInterfaceManager(String jsInterfaceName, final MainActivity activity, MPWebView webview, boolean flag_1, boolean flag) {
		this.chromeClient = null;
		this.webClient = null;
		this.activity = activity;

		DebugLog.setTag(jsInterfaceName);
		this.webView = webview;
		this.flag = flag;

		Class javaScriptInterfaceClass = null;
		Constructor javaScriptInterfaceConstructor = null;
		Object JavaScriptInterface = null;

		// The bridge class is loaded by name from the app configuration
		try {
			// The class named by appConfig.extension needs a public (AbstractActivity, WebView)
			// constructor and must implement InterfaceJavascript. On any failure the error is
			// logged and javascriptInterface stays null, and CallbackWebClient and
			// addJavascriptInterface get whatever object was built.
			javaScriptInterfaceClass = Class.forName(this.appConfig.extension);
			javaScriptInterfaceConstructor = javaScriptInterfaceClass.getConstructor(new Class[] { AbstractActivity.class, WebView.class });

			JavaScriptInterface = javaScriptInterfaceConstructor.newInstance(new Object[] { activity, this.webView });

			this.javascriptInterface = ((InterfaceJavascript) JavaScriptInterface);
		} catch (Exception e) {
			Logger.logException(e);
		}

		if (!flag_1) {
			this.webClient = new CallbackWebClient(this.webView, this.activity, JavaScriptInterface, this.flag);
			this.webView.setWebViewClient(this.webClient);
		}

		// The chrome client is installed whatever flag_1 is.
		this.chromeClient = new BridgeChromeClient(this.activity, this.javascriptInterface);
		this.webView.setWebChromeClient(this.chromeClient);

		this.webView.addJavascriptInterface(JavaScriptInterface, jsInterfaceName);
		// 0 is View.SCROLLBARS_INSIDE_OVERLAY.
		this.webView.setScrollBarStyle(0);
        this.webView.setDownloadListener(new DownloadListener()
        {
          @Override
          public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // The web view does not fetch downloads; the url and mimetype go to an ACTION_VIEW
            // intent for another app, and startActivity throws when none can handle it.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimetype);
            activity.startActivity(intent);
          }
        });

		WebSettings settings = this.webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setAllowFileAccess(true);
		settings.setGeolocationEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLightTouchEnabled(true);

		// Boolean.valueOf is true only for the text "true" in any case; anything else, a missing
		// value included, turns caching off with LOAD_NO_CACHE.
		if (Boolean.valueOf(ResourceUtils.getConfigValue("CACHE_ENABLE", this.activity)).booleanValue()) {
			settings.setAppCacheEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			settings.setAppCacheEnabled(false);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setAppCacheMaxSize(1L);
		}

		settings.setLoadsImagesAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setGeolocationDatabasePath(this.webView.getContext().getFilesDir().getPath());
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		try {
			// setAllowUniversalAccessFromFileURLs is looked up by reflection from API 16; any
			// failure is ignored and the default stays.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Method get = this.webView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", new Class[] { Boolean.TYPE });

				if (get != null) {
					Object[] arg = { Boolean.valueOf(true) };
					get.invoke(this.webView.getSettings(), arg);
				}
			}
		} catch (Exception e) {
		}
	}

	public InterfaceJavascript getJavascriptInterface() {
		return this.javascriptInterface;
	}

	/**
	 * Unescapes the url, runs decryptResource on it in restricted mode, then posts loadUrl to the
	 * UI thread, so it can be called from any thread and returns before the load starts.
	 */
	public void loadUrlOnUiThread(String paramString) {
		String url = StringUtils.unescape(paramString);

		if (AppConfig.getInstance().isRestrictedMode()) {
			AppConfig.getInstance().decryptResource(url);
		}
		String script = url;

		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				WNInterfaceManager.this.webView.loadUrl(script);
			}
		});
	}
}
