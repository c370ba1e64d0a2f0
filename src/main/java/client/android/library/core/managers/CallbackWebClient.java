package client.android.library.core.managers;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

import client.android.library.core.control.NativeInterface;
import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.FileUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.StringUtils;
import m.client.android.library.core.view.MainActivity;

/**
 * WebView가 로딩되고 처리될 때의 정책을 나타낸다.<br>
 * <br>
 * client. onPageStarted, onPageFinished, shouldOverrideUrlLoading, shouldOverrideKeyEvent
 */
public class CallbackWebClient extends WebViewClient {

	private MainActivity 		activity = null;
	private MPWebView 			webView = null;
	private Object 				extension = null;
	private boolean 			pageLoading = false;
	private boolean 			trustAllSsl = false;

	private AppConfig 			appConfig = AppConfig.getInstance();
	private LinkedList<View> 	windows = new LinkedList<View>();
	private Handler 			handler = new Handler();
	/**
	 * URL of the last finished page, reset in onPageStarted and compared in onPageFinished to
	 * detect duplicate finish calls and fragment-only changes.
	 */
	private String lastUrl = null;

	/*
	 * 클라이언트 콜백 생성자
	 * 
	 * @param view WebView
	 * @param mainActivity MainActivity
	 * @param ext 확장자
	 * @param trustAllSsl SSL 신뢰
	 */
	public CallbackWebClient(MPWebView view, MainActivity mainActivity, Object ext, boolean trustAllSsl) {
		// The extension object is reached only through reflection when isOldFormat is set; it then
		// needs the onExtend and extend methods called below, or each call fails and is logged.
		this.webView = view;
		this.activity = mainActivity;
		this.extension = ext;
		this.trustAllSsl = trustAllSsl;
	}

	/*
	 * 로컬 리소스을 불러옵니다.
	 */
	@SuppressLint("NewApi")
	private WebResourceResponse loadLocalResource(WebView view, String url, WebResourceRequest request) {
		WebResourceResponse response = null;
		// request is null only on the pre-Lollipop path, which passes null.
		if(request == null) {
			response = super.shouldInterceptRequest(view, url);
		} else {
			response = super.shouldInterceptRequest(view, request);
		}

		// 파일을 엽니다.
		String file = url.replace("file:///", "");
		if (AppConfig.getInstance().htmlBaseUrl.contains("android_asset")) {
			try {
				response = new WebResourceResponse(ContentUtil.getMimeType(file), "UTF8", view.getContext().getAssets().open(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				response = new WebResourceResponse(ContentUtil.getMimeType(file), "UTF8", new FileInputStream(
						AppConfig.getInstance().htmlBaseUrl.replace("file:///", "") + url.replace("file:///res/", "")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	/*
	 * onInitPage
	 */
	private void callOnInitPage() {
		// Invokes the page's global onInitPage() by loading a javascript: URL into the same
		// WebView.
		StringBuffer buffer = new StringBuffer();
		buffer.append("javascript: ");
		buffer.append("onInitPage();");

		webView.loadUrl(buffer.toString());
	}

	/*
	 * applyOrientation
	 */
	private void applyOrientation() {
		// ORIENT_TYPE from the activity parameters maps 1 to 5 onto portrait, landscape, sensor,
		// sensor-landscape and sensor-portrait; any other parsed value requests unspecified.
		String type = (String) activity.getParameters().getValue("ORIENT_TYPE");
		switch (ResourceUtils.parseInt(type)) {
		case 1:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;

		case 2:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;

		case 3:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;

		case 4:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;

		case 5:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
			
		default:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}

		// onInitPage runs after the orientation request on every path through this method.
		callOnInitPage();
	}

	/*
	 * WebViewClient onFormResubmission (dontResend, resend)
	 */
	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		Logger.d("WNCallBackClient", "// WebViewClient onFormResubmission dontResend[" + dontResend
				+ "], resend[" + resend + "]");
		super.onFormResubmission(view, dontResend, resend);
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the thread that created this
	 * client. For code 5600 it deletes each pending decrypted file only if restricted mode is
	 * still on when the message arrives, iterating over a clone while holding the list's lock so
	 * the clear afterwards affects only the shared list.
	 */
	Handler messageHandler = new Handler() {
		/*
		 * handleMessage
		 */
		@Override
		public void handleMessage(Message msg) {
			DebugLog.d("================ REMOVE RECEIVE ================");
			int what = msg.what;
			switch (what) {
			case 5600:
				if (!AppConfig.getInstance().isRestrictedMode()) {
					break;
				}
				synchronized (AppConfig.getInstance().getPendingList()) {
					ArrayList<String> list = (ArrayList<String>) AppConfig.getInstance().getPendingList().clone();
					for (String path : list) {
						if (!TextUtils.isEmpty(path)) {
							FileUtils.deleteFile(StringUtils.getFilePath(path));
						}
					}
					AppConfig.getInstance().getPendingList().clear();
				}

				break;
			default:
				break;
			}
		}
	};

	/*
	 * WebViewClient onPageFinished (pageName, url)
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		
		// 숨겨진 루트 뷰를 다시 보이게 한다.
		if (this.activity instanceof MainActivity && view.getRootView().getVisibility() == View.GONE) {
			// Shows the root view that onPageStarted hides for retryLimit 0 below KitKat.
			view.getRootView().setVisibility(View.VISIBLE);
		}

		// 대화 상자 해제하기
		ActivityStack.getInstance().dismissDialogs();

		// 인디케이터 진행 끝네내기
		ResourceUtils.stopIndicator(activity);

		super.onPageFinished(view, url);

		// Schedules the pending-file cleanup: 500 ms by default, otherwise
		// RESOURCE_REMOVE_DELAY_TIME in milliseconds, e.g. "2000" waits two seconds; a non-numeric
		// value makes Long.parseLong throw NumberFormatException.
		if (AppConfig.getInstance().isRestrictedMode()) {
			Message msg = new Message();
			msg.what = 5600;
			String removeDelay = ResourceUtils.getConfigValue("RESOURCE_REMOVE_DELAY_TIME", this.activity);
			if (TextUtils.isEmpty(removeDelay)) {
				messageHandler.sendMessageDelayed(msg, 500);
			} else {
				long delay = Long.parseLong(removeDelay);
				messageHandler.sendMessageDelayed(msg, delay);
			}
		}

		// A second finish for the URL already recorded stops here, so the steps below, including
		// the activity or extension callback, run once per page, while the cleanup above is
		// scheduled again.
		if (Build.VERSION.SDK_INT >= 19 && lastUrl != null && lastUrl.equals(url)) {
			Logger.d("WNCallBackClient", "// onPageFinished multiple call : URL[" + url + "]");
			return;
		}

		// Passes the page's full html markup to Native.checkYouTube on the UI thread.
		if (AppConfig.getInstance().isYoutubeEnabled()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.loadUrl("javascript:Native.checkYouTube('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			});
		}

		// If the URL differs from lastUrl only by a fragment, e.g. lastUrl page.html and url
		// page.html#top, retryLimit is forced to 1 so the switch below takes its case-1 path.
		if (lastUrl != null) {
			// lastUrl에 #이 달랑 붙는 경우만 처리한다.
			if (url.contains("#")) {
				try {
					String removeHashUrl = url.split("#")[0];
					if (removeHashUrl.equals(lastUrl)) {
						appConfig.retryLimit = 1;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		Logger.d("WNCallBackClient", "// onPageFinished : Page Name[" + view.getTitle() + "], URL[" + url + "]");

		CookieSyncManager.getInstance().sync();	

		if (appConfig.showIndicator) {
			ActivityStack.getInstance().dismissDialogs();
		}

		// retryLimit 1 attaches the web view to the tab flipper with the default animation if it
		// has no parent yet; 2 shows it with its own animation and drops retryLimit to 1; 3 reruns
		// onInitPage; 0 applies the requested orientation, which also calls onInitPage.
		if (!pageLoading && appConfig.retryLimit != 0) {
			switch (appConfig.retryLimit) {
			case 1:
				if (webView.getParent() == null) {
					activity.getTabFlipper().addView(webView);
					ResourceUtils.applyTransitionAnimation(activity, activity.getTabFlipper(), activity.getDefaultAnimationType(), webView, 0);
					activity.getTabFlipper().showNext();
				}
				break;

			case 2:
				appConfig.retryLimit = 1;
				ResourceUtils.applyTransitionAnimation(activity, activity.getTabFlipper(), webView.getAnimationType(), webView, 0);
				activity.getTabFlipper().showNext();
				break;

			case 3:
				callOnInitPage();
				ActivityStack.getInstance().printStackInfo();
				break;
			default:
				break;
			}
		} else if (!pageLoading && appConfig.retryLimit == 0)
		{
			applyOrientation();
			ActivityStack.getInstance().printStackInfo();
		}

		// Resets the loading flag and keepAlive for the next navigation.
		pageLoading = false;
		AppConfig.getInstance().keepAlive = false;

		ContentUtil.update(activity.getApplicationContext());

		// Old-format apps receive onExtendPageFinished by reflection, with a missing method or
		// failure only logged; other apps get the activity's onPageFinished.
		if (AppConfig.getInstance().isOldFormat) {
			try {
				@SuppressWarnings("unchecked")
				Method mtd = extension.getClass().getMethod("onExtendPageFinished", new Class<?>[]{ WebView.class, String.class });
				mtd.invoke(extension, view, url);
			} catch (Exception e) {
				Logger.e(e);
			}
		} else {
			activity.onPageFinished(view, url);
		}

		// Recorded last so the duplicate and fragment checks above compare against the previous
		// finish.
		lastUrl = url;
	}

	/*
	 * WebViewClient onPageStarted (원페이지, url, 파비콘)
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
		// 페이지가 시작 될 때 처리(로딩 처리 해당 컨셉시 다음의 url 매개변수 체크)
		if (AppConfig.getInstance().isRestrictedMode()) {
			String filename = StringUtils.getFileName(url);
			synchronized (AppConfig.getInstance().getPendingList()) {
				if (!AppConfig.getInstance().getPendingList().contains(filename)) {
					if (AppConfig.getInstance().decryptResource(filename)) {
						AppConfig.getInstance().getPendingList().add(filename);
					}
					DebugLog.logResourceUrl(url);
				}
			}
			url = AppConfig.getInstance().htmlBaseUrl.replace("file:///", "")
					+ url.replace("file:///res/", "");
		}
		
		super.onPageStarted(view, url, favicon);

		Logger.d("WNCallBackClient", "// onPageStarted: Page Name[" + view.getTitle() + "], URL[" + url + "]");

		// Clearing here means the duplicate check in onPageFinished matches only finishes with no
		// start between them.
		lastUrl = null;

		if(this.activity instanceof MainActivity) {
			// Below KitKat with retryLimit 0 the root view stays hidden until onPageFinished shows
			// it.
			if(appConfig.retryLimit == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// 페이지 전환 직전에 루트 콘텐츠 뷰가 보이지 않게 상태 변경 
				view.getRootView().setVisibility(View.GONE);
			}
		}

		if (AppConfig.getInstance().isOldFormat) {
			try {
				@SuppressWarnings("unchecked")
				Method mtd = extension.getClass().getMethod("onExtendPageStarted", new Class<?>[]{ WebView.class, String.class, Bitmap.class });
				mtd.invoke(extension, view, url, favicon);
			} catch (Exception e) {
				Logger.e(e);
			}
		} else {
			activity.onPageStarted(view, url, favicon);
		}
	}

	/*
	 * WebViewClient onReceivedError(errorCode, description, failingUrl)
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Errors go to the activity in both formats.
		activity.onReceivedError(view, errorCode, description, failingUrl);
	}

	/*
	 * WebViewClient onReceivedHttpAuthRequest (http 인증 여부 요청)
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		Logger.d("WNCallBackClient", "// WebViewClient onReceivedHttpAuthRequest");
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	/*
	 * WebViewClient onReceivedSslError (error)
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// KEY_IS_SSL_EXCEPTION set to true hands the decision to the activity; empty or any other
		// value falls back to the default WebViewClient handling, which cancels the load.
		String isExceptionStr = ResourceUtils.getConfigValue("KEY_IS_SSL_EXCEPTION", activity);
		boolean isException = false;
		if (!TextUtils.isEmpty(isExceptionStr)) {
			try {
				isException = Boolean.parseBoolean(isExceptionStr);
			} catch (Exception e) {}
		}

		if (isException) {
			activity.onReceivedSslError(view, handler, error);
		} else {
			Logger.error("WNCallBackClient", "onReceivedSslError");
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String url = request.getUrl().toString();
			if (AppConfig.getInstance().isRestrictedMode()) {
				String filename = StringUtils.getFileName(url);
				synchronized (AppConfig.getInstance().getPendingList()) {
					if (!AppConfig.getInstance().getPendingList().contains(filename)) {
						if (AppConfig.getInstance().decryptResource(filename)) {
							AppConfig.getInstance().getPendingList().add(filename);
						}
						DebugLog.logResourceUrl(url);
					}
				}
				
				if(url.startsWith("file:///res")) {
					return loadLocalResource(view, url, request);
				}
			}

			return super.shouldInterceptRequest(view, request);
		}

		return null;
	}

	/*
	 * WebViewClient shouldOverrideKeyEvent (key)
	 */
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent key) {
		Logger.d("WNCallBackClient", "// WebViewClient shouldOverrideKeyEvent");
		// The extension's result consumes the key only when it is Boolean TRUE; a missing method
		// or exception yields false.
		if (AppConfig.getInstance().isOldFormat) {
			Object result = null;
			try {
				@SuppressWarnings("unchecked")
				Method mtd = extension.getClass().getMethod("extendShouldOverrideKeyEvent", new Class<?>[]{ WebView.class, KeyEvent.class });
				result = mtd.invoke(extension, view, key);
				Logger.d("WNCallBackClient", "shouldOverrideKeyEvent " + 
						((result != null) ? result.getClass().getName() : null) + " : " + result);
			} catch (Exception e) {
				Logger.e(e);
			}

			return Boolean.TRUE.equals(result);
		}

		return activity.shouldOverrideKeyEvent(view, key);
	}

	/*
	 * WebViewClient shouldOverrideUrlLoading(url)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		DebugLog.logLoadingUrl(url);

		// The extension's Integer result maps the two NativeInterface status constants to false or
		// true; any other value, a non-Integer or null result, or a reflective failure falls
		// through to the activity's decision.
		if (AppConfig.getInstance().isOldFormat) {
			Object result = null;
			try {
				Method mtd = extension.getClass().getMethod("extendShouldOverrideUrlLoading", new Class<?>[]{WebView.class, String.class});
				result = mtd.invoke(extension, view, url);
				Logger.d("WNCallBackClient", "shouldOverrideUrlLoading " + 
						((result != null) ? result.getClass().getName() : null) + " : " + result);
			
				int res = ((Integer) result).intValue();
				if (res == NativeInterface.URL_LOADING_RETURN_STATUS_FALSE) {
					return false;
				} else if (res == NativeInterface.URL_LOADING_RETURN_STATUS_TRUE) {
					return true;
				}
			} catch (Exception e) {
				Logger.e(e);
			} 
		}

		return activity.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * Pre-Lollipop counterpart of the request overload above, passing a null request to
	 * loadLocalResource.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (AppConfig.getInstance().isRestrictedMode()) {
				String filename = StringUtils.getFileName(url);
				synchronized (AppConfig.getInstance().getPendingList()) {
					if (!AppConfig.getInstance().getPendingList().contains(filename)) {
						if (AppConfig.getInstance().decryptResource(filename)) {
							AppConfig.getInstance().getPendingList().add(filename);
						}
						DebugLog.logResourceUrl(url);
					}
				}
				
				if(url.startsWith("file:///res")) {
					return loadLocalResource(view, url, null);
				}
			}

			return super.shouldInterceptRequest(view, url);
		}

		return null;
	}
}
