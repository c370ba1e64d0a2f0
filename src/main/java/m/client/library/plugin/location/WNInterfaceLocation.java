/*
 * Exposes a JavaScript-callable location request that returns a status string at once, while the
 * position itself is delivered later to the callback named in the request.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceLocation extends PluginInterface {
	/**
	 * Derived from the class's hash code, so its value is not fixed across runs.
	 */
	public static final int ACTY_PUSH = WNInterfaceLocation.class.hashCode()+0xFF01;
	
	String versionInfo = "version [ 2.0.0.0 ]";
    String releaseDate = "release_date\t[ 2015.03.26 ]";
    String pluginName = "name\t[ Plug-In Location ]";
	
    private LocationFetcher locationFetcher = null;

	public WNInterfaceLocation(AbstractActivity activity, WebView webView) {
		super(activity, webView);
	}
	
	@Override
	public void onPluginCreate(Activity activity) {
		DebugLog.info("==================================\n" + pluginName + "\n" + versionInfo  + "\n" + releaseDate) ;
	}
	
	@JavascriptInterface
	public String wn2PluginLocationGetCurrentPosition(String jsonData) {
		Logger.d("MyLocationManager", "MyLocationManager jsonData:: " + jsonData);
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			// Each call replaces the held fetcher with a new one.
			locationFetcher = new LocationFetcher(callerObject, webView, jsonData);
			locationFetcher.startLocationUpdates();
			jsonObject.put("status", "SUCCESS");
			
		} catch (JSONException e) {
			try {
				jsonObject.put("status", "FAIL");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		return jsonObject.toString();
	}

	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, String data) {}
}
