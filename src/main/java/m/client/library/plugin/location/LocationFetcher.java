/*
 * Requests the device's current position once and reports it to a JavaScript callback in a
 * WebView. The constructor reads the callback name and timeout from a JSON string.
 * startLocationUpdates checks the GPS provider and, if it is on, schedules a timeout task and
 * registers one listener each for the GPS and network providers. The first non-null fix from
 * either listener reaches returnCurrentLocation, which unregisters both listeners and posts a
 * SUCCESS result; if the timer fires first, handleTimeout posts a TIMEOUT result instead. Both
 * paths end in stopLocationManager, and the three methods synchronize on the instance, so listener
 * and timer threads run them one at a time.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFetcher {
	private Activity activity = null;
	/**
	 * Delay in milliseconds before handleTimeout runs. The constructor always replaces it with the
	 * request's value or throws; for example, "timeout":"3000" gives 3000.
	 */
	private long timeout = 5000;

	private String callbackName = null;
	private LocationPrefs prefs = null;
	private LocationManager locationManager;
	/**
	 * Set by the first delivered fix and read by handleTimeout to skip the TIMEOUT report.
	 * startLocationUpdates resets it for each new request.
	 */
	private boolean locationObtained = false;
	private final WebView webView;
	/**
	 * Both listener fields are non-null only between registration and teardown, and
	 * returnCurrentLocation acts only while both are set.
	 */
	private LocationListener gpsListener = null;
	private LocationListener networkListener = null;
	/**
	 * Created lazily by startLocationUpdates; handleTimeout cancels it and sets it to null, so the
	 * next request builds a fresh one.
	 */
	protected Timer timer = null;
	private Boolean searching = true;
	
	public LocationFetcher(Activity activity, final WebView webView, String jsonData) throws JSONException
	{
		this.activity = activity; 	
		this.webView = webView;
		prefs = new LocationPrefs(this.activity);

		// Any failure here, such as a missing key or a non-numeric timeout, is rethrown as
		// JSONException, so callers handle a single exception type.
		try {
			JSONObject dataObject = new JSONObject(jsonData);
			timeout = Long.parseLong(dataObject.getString("timeout"));	//쓰레드의 타임아웃을 결정한다.
			// The value is parsed only to check it, so the key must still be present and numeric
			// or construction fails.
			Long.parseLong(dataObject.getString("maximumAge"));			//제공된 로케이션의 캐시값을 가져간다. 사용은 안함.
			dataObject.getString("enableHighAccuracy");					//현재 사용되지 않음.
			callbackName = dataObject.getString("callback");				//콜백함수명
		} catch (Exception e) {
			// No listeners exist yet, so this only clears locationManager.
			stopLocationManager();
			throw new JSONException(e.toString());
		}		
	}

	/**
	 * Returns true only when the GPS provider is enabled; the network provider's state is not
	 * checked. Otherwise it shows a dialog and returns false at once, because show() does not wait
	 * for the user's choice. The user's choice is saved under AGREEMENT.
	 */
	private boolean checkGpsEnabled() {
		boolean agree = false;
		
		LocationManager locMgr = (LocationManager) activity.getSystemService(activity.LOCATION_SERVICE);
		if (locMgr.isProviderEnabled(locMgr.GPS_PROVIDER) == true) {
			agree = true; 
		}
		else {
			// These casts require the activity to be an AbstractActivity, or a ClassCastException
			// is thrown.
			final String title = ResourceUtils.getString((AbstractActivity)activity, "alert_title"); 
			final String msg = ResourceUtils.getString((AbstractActivity)activity, "check_gps_alert_message"); 
			final String gpsOnText = ResourceUtils.getString((AbstractActivity)activity, "gps_on"); 
			final String gpsOffText = ResourceUtils.getString((AbstractActivity)activity, "gps_off"); 
			
			// Alert Dialog View
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(gpsOnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.saveFlag("AGREEMENT", true);
					activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 15963);
				}
			}).setNegativeButton(gpsOffText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.saveFlag("AGREEMENT", false);
					showNotUseGpsDialog();
				}
			}).create().show();
			agree = false;
		}
		return agree;
	}
	
	/**
	 * GPS를 사용하지 않음에 따른 다이얼로그
	 */
	private void showNotUseGpsDialog() {
		Logger.d("MyLocationManager", "notUseGpsService");
		
		stopLocationManager();
		final String title = ResourceUtils.getString((AbstractActivity)activity, "alert_title"); 
		final String msg = ResourceUtils.getString((AbstractActivity)activity, "not_use_alert_message"); 
		final String confirm = ResourceUtils.getString((AbstractActivity)activity, "confirm_button");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create().show();
	}
	
	/**
	 * 현재 위치를 javascript로 전달
	 * @param loc 현재 위치 
	 */
	private synchronized void returnCurrentLocation(final Location loc) {
		Logger.d("MyLocationManager", "returnCurrentLocation : loc " + loc);
		
		if (loc != null) {
			if (gpsListener != null && networkListener != null) {
				locationObtained = true;
				
				// Teardown happens before the result is posted, so a fix arriving from the other
				// provider finds the listeners null and is dropped.
				stopLocationManager();
				
				activity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						String latitude = String.valueOf(loc.getLatitude());
						String longitude = String.valueOf(loc.getLongitude());
						Logger.d("MyLocationManager", "onLocationChanged" + "[My current location is: " + "latitude = " + loc.getLatitude() + "longitude = " + loc.getLongitude() + "]");
						
						JSONObject jsonObj = new JSONObject();
						JSONObject coords = new JSONObject();
						
						try {					
							jsonObj.put("status", "SUCCESS");
							jsonObj.put("message", "SUCCESS");
							coords.put("latitude", latitude);
							coords.put("longitude", longitude);
							jsonObj.put("coords", coords);
							
							// For callback "onLoc" this builds
							// javascript:onLoc({"status":"SUCCESS","message":"SUCCESS","coords":{"latitude":"37.5","longitude":"127.0"}}).
							// The coordinates are sent as strings.
							StringBuffer sb = new StringBuffer("javascript:");
							sb.append(callbackName + "(");
							sb.append(jsonObj.toString());
							sb.append(")");
							
							Logger.d("MyLocationManager", "MyLocationManager returnCurrentLocation return value:: " + sb.toString());
							Logger.d("MyLocationManager", "MyLocationManager returnCurrentLocation isGottenLocationInfo:: " + locationObtained);
							
							webView.loadUrl(sb.toString());
						} catch (Exception e) {
							stopLocationManager();
						}
					}											
				});
			}
		}
	}
	
	/**
	 * 타임아웃 처리
	 */
	private synchronized void handleTimeout() {
		if (!locationObtained) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject jsonObj = new JSONObject();

					try {
						jsonObj.put("status", "Fail");
						jsonObj.put("message", "TIMEOUT");
						StringBuffer sb = new StringBuffer().append("javascript:" + callbackName + "(").append(jsonObj.toString()).append(");");

						webView.loadUrl(sb.toString());
					} catch (Exception e) {
						stopLocationManager();
					}
				}
			});
		}
		// Teardown runs even when a fix already arrived, so the timer always ends the request.
		stopLocationManager();
		// Cancelling from inside the timer's own task is allowed; it stops any further tasks on
		// this Timer.
		timer.cancel();
		timer.purge();
		timer = null;
	}

	/**
	 * 위치 업데이트를 시작하기 이전에 GPS 서비스 유무 체크 
	 */
	public void startLocationUpdates() {
		if (checkGpsEnabled()) {
			Logger.d("MyLocationManager", "MyLocationManager checkGpsService in");
			
			// Nothing is registered when GPS is off, because checkGpsEnabled has already returned
			// false and shown its dialog.
			locationObtained = false;
			if (timer == null) {
				timer = new Timer();
			}
			// The timeout counts from this point, which is before the listeners are registered.
			timer.schedule(new TimerTask() {
				public void run() {
					handleTimeout();
				}
			}, timeout);
			locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			gpsListener = new ProviderLocationListener();
			networkListener = new ProviderLocationListener();			
			// A minimum interval of 1000 ms and a minimum distance of 0 m mean every fix a
			// provider produces is passed on.
			locationManager.requestLocationUpdates(locationManager.GPS_PROVIDER, 1000, 0, gpsListener);
			locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER, 1000, 0, networkListener);
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ResourceUtils.getString((AbstractActivity)activity, "searching_message");
					searching.booleanValue();
				}
			});
		}
	}

	/**
	 * 위치 업데이트를 종료함(리스너 해제) 
	 */
	public synchronized void stopLocationManager() {
		Logger.d("MyLocationManager", "stopLocationManager..");
		if (gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
			gpsListener = null;
		}
		if (networkListener != null) {
			locationManager.removeUpdates(networkListener);
			networkListener = null;
		}
		locationManager = null;
	}

	/**
	 * 위치정보 프로바이더 리스너
	 *
	 */
	public class ProviderLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Drops callbacks that arrive after teardown has cleared locationManager.
			if (locationManager == null) {
				return;
			}
			
			Logger.d("MyLocationManager", "MyLocationListener2 onLocationChanged");
			try {
				returnCurrentLocation(location);				
			} catch (Exception e) {
				stopLocationManager();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.d("MyLocationManager", "MyLocationListener2 onProviderDisabled");
			Logger.d("MyLocationManager", "Gps Disabled..[" + provider + "]");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.d("MyLocationManager", "MyLocationListener2 onProviderEnabled");
			Logger.d("MyLocationManager", "Gps Enabled..");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.d("onProviderEnabled", "onProviderEnabled GPS_ENABLED GPS.");
				}
			});
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logger.d("onStatusChanged", "onStatusChanged.");
		}
	}
}
