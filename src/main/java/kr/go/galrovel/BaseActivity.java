/*
 * Hosts a WebView page on top of the library's MainActivity and connects it to the app. It records
 * whether the loaded page is on one of two certification hosts, and that flag decides what Back
 * does. Saved state goes through page script: saving calls the page's savedGlobalData, and after a
 * restore onPageFinished calls setSavedInstanceState; otherwise the stored savedData value is
 * cleared. It also manages a single progress dialog, tracked by progressShowing, and answers
 * permission results by calling back into the page.
 */
package kr.go.galrovel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import kr.go.galrovel.implementation.ExtendWNInterface;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends MainActivity {

	/**
	 * Static, so the text zoom seen by the first activity created in the process is recorded once
	 * and reused.
	 */
	private static int defaultTextZoom = -1;
	private boolean certPage = false;
	private boolean restoredState = false;
	private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

	private ProgressDialog progressDialog = null;

	public boolean progressShowing = false;


	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// restoredState is set only by onRestoreInstanceState, so a fresh launch clears savedData
		// instead of restoring it.
		if (this.restoredState == true) {
			view.loadUrl("javascript:setSavedInstanceState()");
		}
		else {
			AppConfig.getInstance().putStoredValue("savedData", "");
		}
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		// Any URL containing either host marks a certification page; every other load clears the
		// flag.
		if(url.contains("www.kmcert.com") || url.contains("cert.vno.co.kr")){
			certPage = true;
		}else{
			certPage = false;
		}
	}

	public void dismissProgressDialog() {
		try	{
			if ( progressDialog != null && progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block clears the flag and the reference even when dismiss throws, so a
			// later showProgressDialog can create a new dialog.
			progressShowing = false;
			if (progressDialog != null) {
				this.progressDialog = null;
			}
		}
	}


	public void callJavascript(String jsonString, String responseCallback)
	{
		// With callback onDone and json {"result":"null"}, the script is
		// javascript:onDone({"result":"null"}).
		final String script = new StringBuffer()
				.append("javascript:")
				.append(responseCallback)
				.append("(")
				.append(jsonString.toString())
				.append(")")
				.toString();
		// WebView calls must run on the UI thread, so the call is posted there and this method may
		// be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					getWebView().evaluateJavascript(script, null);
				} else {
					getWebView().loadUrl(script);
				}
			}
		});
	}

	// Back is only handled on certification pages
	@Override
	public void onBackPressed()
	{
		// super is not called, so Back does nothing at all off certification pages.
		if(certPage)
			finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// A configuration change that keeps the orientation asks the page to save its data; an
		// orientation change only records the new value.
		if (lastOrientation == newConfig.orientation) {
	    	getWebView().loadUrl("javascript:savedGlobalData()"); }
		else {
			lastOrientation  = newConfig.orientation;

		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);

			if (Build.VERSION.SDK_INT > 21) {
				WebView.enableSlowWholeDocumentDraw();
			}

			WebSettings settings = getWebView().getSettings();
			if (defaultTextZoom == -1) defaultTextZoom = settings.getTextZoom();
			// A system text zoom above 100, such as 130, is capped at 100; lower values are left
			// as they are.
			if (defaultTextZoom > 100) settings.setTextZoom(100);

			lastOrientation = getResources().getConfiguration().orientation;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		progressShowing = false;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Same cleanup as dismissProgressDialog, but only when the flag says a dialog is up, and
		// the reference stays set if dismiss throws.
		if (progressShowing) {
			try	{
				if (progressDialog != null) {
					progressDialog.dismiss();
					if (progressDialog != null) { this.progressDialog = null; }
					progressShowing = false;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	    // Code 255 has the page interface set the phone number, without looking at grantResults.
	    if (requestCode == 255) {
			ExtendWNInterface mWNInterface = (ExtendWNInterface)getWebView().getWNInterfaceManager().getJavascriptInterface();
			mWNInterface.setPhoneNumber();
	    }
	    else if (requestCode == ExtendWNInterface.PERMISSION_REQUEST_CODE) {
	    	
	    	boolean allGranted = true;
			// The loop stops at the first denial; an empty grantResults leaves allGranted true.
			for (int i = 0; i < grantResults.length; ++i) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
				}
				if (allGranted == false) {
					break;
				}
			}
			
			JSONObject jsonGet = null;
			JSONObject jsonResponse = new JSONObject();

			String title = "";
			String message = "";
			String cancel = "";
			String settings = "";
			String callback = "";

			// Values read before a parse error are kept
			try {
				if (ExtendWNInterface.optionsForAlertDialog != null ) {
					jsonGet = new JSONObject(ExtendWNInterface.optionsForAlertDialog);
					
					// getString throws on a missing key, so a missing lang leaves every field
					// empty, and a later missing key keeps only the fields read before it.
					jsonGet.getString("lang"); 
					title = jsonGet.getString("title"); 
					message = jsonGet.getString("message"); 
					cancel = jsonGet.getString("cancel"); 
					settings = jsonGet.getString("settings"); 
					callback = jsonGet.getString("responseCallback");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    		
    		
			try {	
    			// The page callback always receives result as the string "null", granted or not;
    			// an empty callback name still produces a script.
    			jsonResponse.put("result", "null");
    		}
    		catch (JSONException e) {
    			e.printStackTrace();
    		}
			callJavascript(jsonResponse.toString(), callback);
			

			// On any denial the dialog's settings button opens this app's system details page; its
			// texts come from the options parsed above.
			if (allGranted == false) {
	        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

	        	alertDialogBuilder.setTitle(title);
	        	alertDialogBuilder.setMessage(message);
	        	alertDialogBuilder.setPositiveButton(settings,new DialogInterface.OnClickListener()
	        	{
	        		public void onClick(DialogInterface dialog, int id)
	        		{					
	        			dialog.cancel();
	        			
	        			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivityForResult(intent, 100001);
	        		}
	        	});

	        	alertDialogBuilder.setNegativeButton(cancel,new DialogInterface.OnClickListener()
	        	{
	        		public void onClick(DialogInterface dialog, int id)
	        		{
	        			dialog.cancel();
	        		}
	        	});
	        	alertDialogBuilder.show();
	        }
	    }
	}

	@Override
	protected void onRestart() {
		super.onRestart();
    	// Restarting from the stopped state discards any saved page data.
    	AppConfig.getInstance().putStoredValue("savedData", "");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			this.restoredState = true;
		}
		else {
			this.restoredState = false;
		}
	}


	@Override
	protected void onResume() {
		try {
			super.onResume();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    
		getWebView().loadUrl("javascript:savedGlobalData()");
	}

	public void showProgressDialog(){
		try {
			// Only one dialog exists at a time; calls made while it is set do nothing.
			if(progressDialog == null){
				AppConfig appConfig = AppConfig.getInstance();
				this.progressDialog = ProgressDialog.show(this, "", "", true, false);
				// The dialog's view is replaced by a layout looked up by name through ContentUtil
				// and shown on a transparent window background.
				this.progressDialog.setContentView(ContentUtil.getResourceId(appConfig.getContext(), "layout", "addon_net_progressnetworkdialoglayout"));
				this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				this.progressShowing = true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
