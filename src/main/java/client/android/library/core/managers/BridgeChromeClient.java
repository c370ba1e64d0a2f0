/*
 * Connects a WebView's JavaScript dialogs, geolocation requests, fullscreen video and load
 * progress to the hosting MainActivity. Alerts, confirms and location prompts become native
 * AlertDialogs whose buttons settle the pending WebView result. When a dialog fails to build, the
 * handler falls back to confirm, cancel or deny, so the page is not left waiting. Two fixed prompt
 * messages let the page fetch the interface script and the locale file path. onShowCustomView and
 * onHideCustomView work as a pair, sharing the container, view, callback and saved orientation
 * fields.
 */
package client.android.library.core.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.LinkedList;

import m.client.android.library.core.bridge.InterfaceJavascript;
import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.StringUtils;
import m.client.android.library.core.view.MainActivity;

public class BridgeChromeClient extends WebChromeClient {

	/**
	 * Each alert and confirm dialog is appended to its list as it is shown.
	 */
	private LinkedList<AlertDialog> alertDialogs = new LinkedList<AlertDialog>();
	private LinkedList<AlertDialog> confirmDialogs = new LinkedList<AlertDialog>();
	public final MainActivity activity;
    private FullscreenContainer container;
    private CustomViewCallback customViewCallback;
    private View customView;
    /**
     * Orientation requested before fullscreen began; onHideCustomView sets it back.
     */
    private int originalOrientation;
	
	// interfaces
	private InterfaceJavascript bridge = null;
	
	public BridgeChromeClient(MainActivity activity, InterfaceJavascript bridge) {
		this.activity = activity;
		this.bridge = bridge;
	}
	
    @Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		final String requestOrigin = origin;
		final GeolocationPermissions.Callback permissionCallback = callback;

		// The callback is answered on every path: Yes allows, while No, a cancel or a failure to
		// build the dialog denies; the final false asks WebView not to retain the choice.
		try {
			new AlertDialog.Builder(ContentUtil.getDialogContext(activity))
					.setTitle(ResourceUtils.getStringResource(activity, "mp_notice"))
					.setMessage(requestOrigin + " wants to use your device's location.")
					.setPositiveButton(ResourceUtils.getStringResource(activity, "mp_yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							permissionCallback.invoke(requestOrigin, true, false);
						}
					})
					.setNegativeButton(ResourceUtils.getStringResource(activity, "mp_no"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							permissionCallback.invoke(requestOrigin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionCallback.invoke(requestOrigin, false, false);
						}
					})
					.setCancelable(false)
					.show();
		} catch (Exception e) {
			Logger.logException(e);
			permissionCallback.invoke(requestOrigin, false, false);
		}
	}
	
	// close fullscreen
    @Override
    public void onHideCustomView() {
        // Only a view installed by onShowCustomView is hidden; the fields are cleared before the
        // callback, so a later fullscreen request is accepted.
        if (customView == null)
            return;

        // Remove the custom view from its container
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(container);
        container = null;
        customView = null;
        customViewCallback.onCustomViewHidden();

        // Restore the old orientation
        activity.setRequestedOrientation(originalOrientation);
    }

	// alert
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

		// Returning true tells WebView that this client handles the alert, so the page's script
		// waits until result.confirm is called from the button or from the failure path.
		try {
			alertDialogs.add(new AlertDialog.Builder(ContentUtil.getDialogContext(activity))
					.setTitle(ResourceUtils.getStringResource(activity, "mp_notice"))
					.setMessage(message)
					.setPositiveButton(ResourceUtils.getStringResource(activity, "mp_ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.show());
		} catch (Exception e) {
			Logger.logException(e);
			result.confirm();
		}

		return true;
	}

	// confirm
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

		// Yes confirms, while No, a dialog cancel or a failure cancels, so the page's confirm call
		// returns true or false to match.
		try {
			confirmDialogs.add(new AlertDialog.Builder(ContentUtil.getDialogContext(activity))
					.setTitle(ResourceUtils.getStringResource(activity, "mp_ok"))
					.setMessage(message)
					.setPositiveButton(ResourceUtils.getStringResource(activity, "mp_yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNegativeButton(ResourceUtils.getStringResource(activity, "mp_no"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					})
					.setCancelable(false)
					.show());

		} catch (Exception e) {
			Logger.logException(e);
			result.cancel();
		}

		return true;
	}

	// prompt
	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {

		/**
		 * Prompt for  load wnInterface.js
		 */
		if (message.trim().equals("66QO7ZS87JA07IQK")) {
			// The trimmed message is matched against two fixed tokens; a match is answered through
			// result.confirm and returns true, and any other prompt falls through to the default
			// WebView handling.
			Logger.logDebug("", "--> mp[file://" + AppConfig.getInstance().documentRoot + "wni/wnInterface.js");
			// Without that file the page gets the script that AppConfig built.
			String script = StringUtils.readTextFile(AppConfig.getInstance().documentRoot + "wni/wnInterface.js");
			result.confirm(script != null ? script : AppConfig.getInstance().deviceInfo);
			return true;

			/**
			 * Prompt for get locale file path
			 */
		} else if (message.trim().equals("3SE8F8WO3J49RJS9")) {
			// The locale path comes from the bridge; in restricted mode the file is decrypted
			// before the path is handed back, so the page can read it.
			String wnLocaleFilePath = bridge.wnGetLocaleFilePath();
			if(AppConfig.getInstance().isRestrictedMode()) {
				AppConfig.getInstance().decryptResource(wnLocaleFilePath);
			}
			result.confirm(wnLocaleFilePath);
			return true;
		}

		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

	// change state
	@Override
	public void onProgressChanged(WebView view, int pNewProgress) {
		super.onProgressChanged(view, pNewProgress);
		// On releases before KitKat, a root view hidden with GONE is made visible again once
		// loading passes 50 percent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (pNewProgress > 50 && view.getRootView().getVisibility() == View.GONE) {
				view.getRootView().setVisibility(View.VISIBLE);
			}
		}
	}

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // Only one fullscreen view is allowed at a time: a second request is ended at once, so
            // its caller is not left waiting.
            callback.onCustomViewHidden();
            return;
        }

        // Store the current orientation
        originalOrientation = activity.getRequestedOrientation();

        // Create a new view
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        // The view is wrapped in a black FullscreenContainer that is added to the window's decor
        // view; index -1 appends it as the last child, drawn on top of the existing content.
        container = new FullscreenContainer(activity);
        container.addView(view, -1);
        decor.addView(container, -1);

        // Store the view and the callback
        customView = view;
        customViewCallback = callback;

        // Apply the stored orientation
        activity.setRequestedOrientation(originalOrientation);
    }

    /**
     * Consumes every touch that reaches it, so taps during fullscreen do not pass through to the
     * page underneath.
     */
    class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

}
