/*
 * Bridges web-page JavaScript to the native push layer. Most methods parse a JSON string argument,
 * forward it to the PushPlugin or PushHelper singletons along with callerObject, and return a JSON
 * string carrying a status and, on failure, an error. The network-bound methods check
 * connectivity, post the PushPlugin call to the UI thread and return "PROCESSING" at once, so
 * their result reports only that the work was dispatched. fireNotification delivers a pending
 * notification either by opening a page or by calling the page's onReceiveNotification script. It
 * clears the stored payload, type and status values that wn2PluginPushRemoteSetEnabled checks
 * before firing.
 */
package app.client.library.plugin.push;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.push.core.PushHandler;
import app.push.sdk.core.common.PushLog;
import app.push.util.PushHelper;

import java.util.UUID;

import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.ParameterMap;
import client.android.library.core.control.ActivityNavigator2;
import client.android.library.core.control.PluginInterface;
import client.android.library.core.managers.ActivityStack;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one AbstractActivity/WebView pair, passed to PluginInterface; every call
 * below acts on the inherited callerObject.
 */
public class WNInterfacePush extends PluginInterface {
	
	/**
	 * Computed at class load from the class object's identity hash plus a fixed offset, so it is
	 * not a compile-time constant and the int sum may wrap.
	 */
	public static final int ACTY_PUSH = WNInterfacePush.class.hashCode() + 65281; 

	/**
	 * Resolves to "WNInterfacePush" and is used as the Android log tag by the error paths below.
	 */
	private static final String logTag = WNInterfacePush.class.getSimpleName();

	/**
	 * These three strings are only printed as a banner by onPluginCreate.
	 */
	String version =      "version [ 2.1.5.11 ]";
	String releaseDate = "release_date\t[ 2019.01.25]";
	String pluginName = "name\t[ Plug-In Push 4.0 ]";

	public WNInterfacePush (AbstractActivity activity, WebView webView) {
		super(activity, webView);
	}

	/**
	 * Builds "L_" plus the 32 hex digits of a random UUID with its four dashes removed, giving a
	 * 34-character id.
	 */
	public String createLocalNotificationId() {
		return "L_" + UUID.randomUUID().toString().replace("-", "");
	}
	
	
	
	/**
	 * Delivers a pending push payload. The path depends on whether the push config has a target
	 * URL: with one, a new page is opened; without one, the payload goes to the current page's
	 * script. Either way the stored payload, type and status are then cleared.
	 */
	public void fireNotification(final String payload) {
		// An empty or null target URL selects the script branch below.
		String targetUrl = PushHandler.getInstance().getConfig(callerObject).getTargetUrl();
		if(!TextUtils.isEmpty(targetUrl)) {
			PushLog.debug("fireNotification", "fireNotification activity:: " + payload);
			
			// Built before the scheme check and used only for relative targets. For example, a
			// target "push.html" becomes htmlBaseUrl followed by "push.html".
			String localUrl = AppConfig.getInstance().htmlBaseUrl + targetUrl;
			int targetScreen;
			
			// relative targets are resolved against the local base url
			if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://") ) {
				targetUrl = localUrl;
				// The two screen codes are passed unchanged to openPage and are chosen only by
				// whether the target is relative or absolute.
				targetScreen = 61455;
			} else {
				targetScreen = 61442;
			}
			
			// These values become the opened page's parameters; status is always "START", matching
			// the script branch.
			ParameterMap parameters = new ParameterMap();		
			parameters.setValue("payload", payload);
			parameters.setValue("push-type", ResourceUtils.getStoredValue("push-type"));
			parameters.setValue("ORIENT_TYPE", "DEFAULT");
			parameters.setValue("TARGET_URL", targetUrl);
			parameters.setValue("status", "START");

			// Set after the five entries above, so the string taken here reflects them and not
			// itself.
			parameters.setValue("PARAMETERS", parameters.toString());
			
			// Cleared before navigating so that a later enable call in
			// wn2PluginPushRemoteSetEnabled finds no pending payload and does not fire the same
			// one again.
			ResourceUtils.setStoredValue("payload", "");
			ResourceUtils.setStoredValue("type", "");
			ResourceUtils.setStoredValue("status", "");
			
			// The page opens with the "NO_HISTORY" navigation style resolved from resources.
			int navigationStyle = ResourceUtils.getNavigationStyle("NO_HISTORY");
			
			ActivityNavigator2.getInstance().openPage(targetScreen, navigationStyle, this.callerObject, "NONE", parameters);
			
		} else {
			PushLog.debug("fireNotification", "fireNotification script:: " + payload);
			
			
			// Assumes the top activity is a MainActivity; the cast throws ClassCastException
			// otherwise, before anything is posted or cleared.
			final MainActivity mainActivity = (MainActivity) ActivityStack.getInstance().getTopActivity();
			// Read on the calling thread because the stored "type" is cleared below before the
			// posted Runnable is likely to run; reading it inside run() could see the empty value.
			final String type = ResourceUtils.getStoredValue("type");
			// WebView.loadUrl must run on the UI thread, so the script call is posted there.
			mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					JSONObject jsonObj = new JSONObject();
					try {
						TextUtils.isEmpty(ResourceUtils.getStoredValue("push-type"));
						jsonObj.put("payload", payload);
						jsonObj.put("type", type);
						jsonObj.put("status", "START");
					} catch (JSONException ignored) {
						ignored.printStackTrace();
					}
					
					// Calls the page function onReceiveNotification with an object literal such as
					// {"payload":"...","type":"...","status":"START"}.
					mainActivity.getWebView().loadUrl("javascript:onReceiveNotification("+jsonObj.toString()+")");
				}
			});
			
			// Runs right after posting, usually before the Runnable, which is why type and payload
			// were captured first.
			ResourceUtils.setStoredValue("payload", "");
			ResourceUtils.setStoredValue("type", "");
			ResourceUtils.setStoredValue("status", "");	
		}
	}
	

	
	/**
	 * Only logs the name, version and date banner.
	 */
	@Override
	public void onPluginCreate(Activity activity) {
		DebugLog.info("==================================\n"  + pluginName + "\n" + version + "\n" + releaseDate ); 
	}
	
	/**
	 * Activity results are not handled by this plugin.
	 */
	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, String data) {

	}

	/**
	 * description : get app id<br/>
	 * 
	 * @return string
	 */
	public String wn2PluginGetUpnsAppID() {		
		// Returns the app's package name as reported by PushHelper.
		return PushHelper.getAppPackageName(this.callerObject);
	}

	/**
	 * description : get cuid<br/>
	 * 
	 * @return string
	 */
	public String wn2PluginGetUpnsCUID() {
		// The CUID comes from PushPlugin, which stores it through wn2PluginPushInfoSet.
		return PushPlugin.getInstance().getCuid(this.callerObject);
	}

	/**
	 * description : get uuid<br/>
	 * 
	 * @return string
	 */
	public String wn2PluginGetUpnsUUID() {
		return PushHelper.getDeviceId(this.callerObject);
	}

	/**
	 * description : install push agent app<br/>
	 */
	public void wn2PluginPushAgentInstall() {
		// Delegates the agent installation to PushPlugin; nothing is returned to the page.
		PushPlugin.getInstance().installAgent(this.callerObject);
		
	}

	/**
	 * description : check if push agent app is installed<br/>
	 * 
	 * @return string
	 */
	public String wn2PluginPushAgentIsInstalled() {
		return PushPlugin.getInstance().isAgentInstalled(this.callerObject);
	}

	/**
	 * description : get push info<br/>
	 * 
	 * @return string
	 */
	@JavascriptInterface
	public String wn2PluginPushInfo() {
		// Returns the PushPlugin push info object as a JSON string.
		return PushPlugin.getInstance().getPushInfo(this.callerObject).toString();
	}

	/**
	 * description : set push info : cuid, cname, phonenumber<br/>
	 * 
	 * @param json
	 *            : {cuid:string, cname:string, phonenumber:string}
	 */
	@JavascriptInterface
	public void wn2PluginPushInfoSet(String json) {
		// cuid and cname are required: a missing key throws here, the error is logged and
		// setPushInfo is not called.
		try {
			DebugLog.debug(json);
			JSONObject obj = new JSONObject(json);
			String cuid = obj.getString("cuid");
			String cname = obj.getString("cname");
			// phonenumber is optional and defaults to an empty string.
			String phoneNumber = "";
			if(obj.has("phonenumber")) {
				phoneNumber = obj.getString("phonenumber");
			}
			PushPlugin.getInstance().setPushInfo(this.callerObject, cuid, cname, phoneNumber);
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushInfoSet:: " + e.getMessage());
		}
	}

	/**
	 * description : cancel push notification registered<br/>
	 * 
	 * @param json
	 *            : {messageUID:string} // "ALL" = cancel all of local notification
	 * @return {status:string, error:string}
	 */
	public String wn2PluginPushLocalCancel(String json) {
		// Any exception, including a missing messageUID, turns the result into
		// {"status":"FAIL","error":message}.
		JSONObject result = new JSONObject();
		DebugLog.debug(json);
		try {
			JSONObject obj = new JSONObject(json);
			String messageUID = obj.getString("messageUID");
			// Written before the cancel call; if that call throws, the catch block overwrites it
			// with FAIL.
			result.put("status", "SUCCESS");

			// The exact string "ALL" cancels every local notification; any other value is treated
			// as a single id, such as one made by createLocalNotificationId.
			if(messageUID.equals("ALL")) {
				PushPlugin.getInstance().cancelAllLocalNotifications(this.callerObject);
			}else {
				PushPlugin.getInstance().cancelLocalNotification(this.callerObject, messageUID);
			}
			
		} catch (Exception e) {
			Log.e(logTag, "wn2PluginPushLocalCancel:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : cancel all notification registered<br/>
	 * 
	 * @return {status:string, error:string}
	 */
	public String wn2PluginPushLocalCancelAll() {
		// SUCCESS is set first and replaced by FAIL if cancelAllLocalNotifications throws.
		JSONObject result = new JSONObject();
		try {
			result.put("status", "SUCCESS");
			PushPlugin.getInstance().cancelAllLocalNotifications(this.callerObject);
		} catch (Exception e) {
			Log.e(logTag, "wn2PluginPushLocalCancelAll:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : get all local notification body<br/>
	 * 
	 * @return {status:string, error:string, notifications:[{}]}
	 */
	public String wn2PluginPushLocalNotifications(String json) {
		// The json argument is only logged; it does not filter the list.
		DebugLog.debug("wn2PluginPushLocalNotifications: " + json);
		JSONObject jsonObj = new JSONObject();
		try {
			
			// On success the array is nested as a real JSON array under "notifications".
			JSONArray array = PushPlugin.getInstance().getLocalNotifications();
			jsonObj.put("status", "SUCCESS");
			jsonObj.put("notifications", array);
			DebugLog.debug("wn2PluginPushLocalNotifications: " + jsonObj.toString());			
		} catch (Exception e) {
			Log.e(logTag, "wn2PluginPushLocalNotifications:: " + e.getMessage());
			try {
				jsonObj.put("status", "FAIL");
				jsonObj.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonObj.toString();
	}

	/**
	 * description : show notification local<br/>
	 * 
	 * @param json
	 *            : {messageUID:string}
	 * @return {status:string, error:string}
	 */
	public String wn2PluginPushLocalPresent(String json) {
		// A missing messageUID or a failure in presentLocalNotification yields FAIL with the
		// exception message.
		JSONObject result = new JSONObject();
		DebugLog.debug(json);
		try {
			JSONObject obj = new JSONObject(json);
			String messageUID = obj.getString("messageUID");

			result.put("status", "SUCCESS");
			// A fixed "0" is passed as the third argument.
			PushPlugin.getInstance().presentLocalNotification(this.callerObject, messageUID, "0");
			
		} catch (Exception e) {
			Log.e(logTag, "wn2PluginPushLocalPresent:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : register local notification
	 * 
	 * @param json
	 *            :
	 *            {message:string,ext:string,badge:string,wait:string,icon:string}
	 * @return {status:string, error:string}
	 */
	public String wn2PluginPushLocalSchedule(String json) {
		// message, ext, wait, badge and icon are all required; a missing key throws and yields
		// FAIL before anything is scheduled.
		JSONObject result = new JSONObject();
		DebugLog.debug(json);
		try {
			JSONObject obj = new JSONObject(json);
			String MESSAGE = obj.getString("message");
			String EXT = obj.getString("ext");
			String WAIT = obj.getString("wait");
			String BADGE = obj.getString("badge");
			String ICON = obj.getString("icon");
			// Bundles the new id with the message, ext and wait values as a JSON string passed as
			// the last argument to scheduleLocalNotification.
			JSONObject etc = new JSONObject();
			
			// A fresh random id is generated for each call, so scheduling the same message twice
			// creates two separate notifications.
			String messageUID = createLocalNotificationId();

			etc.put("messageUID", messageUID);
			etc.put("MESSAGE", MESSAGE);
			etc.put("EXT", EXT);
			etc.put("WAIT", WAIT);
			
			result.put("status", "SUCCESS");
			
			// "MessageArrivedReceiver" is passed as a fixed receiver name. The returned JSON holds
			// only a status, plus an error on failure.
			PushPlugin.getInstance().scheduleLocalNotification(this.callerObject, messageUID, MESSAGE, EXT, WAIT, ICON, "MessageArrivedReceiver", etc.toString());


		} catch (Exception e) {
			Log.e(logTag, "wn2PluginPushLocalSchedule:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : clear notification center<br/>
	 */
	@JavascriptInterface
	public void wn2PluginPushNotificationCenterClear() {
		// Delegates to PushPlugin and returns nothing to the page.
		PushPlugin.getInstance().clearNotificationCenter(this.callerObject);
	}

	/**
	 * description : check if there is any received push message<br/>
	 */
	@JavascriptInterface
	public String wn2PluginPushNotificationCenterHasNotification() {
		// The result string is passed straight through from PushPlugin.
		return PushPlugin.getInstance().hasNotification(this.callerObject);
	}

	/**
	 * description : get last push message body<br/>
	 * 
	 * @param json
	 *            : {status:string}
	 * @return {status:string, error:string, notification:{}}
	 */
	@JavascriptInterface
	public String wn2PluginPushNotificationCenterLastOne(String json) {
		// The argument must parse and contain "status", otherwise the JSONException branch returns
		// FAIL with "JSON Exception occurred.".
		JSONObject obj = new JSONObject();
		try {
			
			JSONObject paramObj = new JSONObject(json);
			String status = paramObj.getString("status");
			String notification = PushPlugin.getInstance().getLastNotification(this.callerObject);
			
			// Both a null or empty string and the literal "{}" count as no notification.
			if(TextUtils.isEmpty(notification) || notification.equals("{}")) {
				obj.put("status", "FAIL");
				obj.put("error", "notification is empty.");
				
			}else {
				obj.put("status", "SUCCESS");
				// Stored as a string, so the output carries it escaped, for example
				// {"status":"SUCCESS","notification":"{\"a\":1}"}, and the page must parse it
				// again.
				obj.put("notification", notification);
			}
			
		} catch (JSONException e) {
			try {
				obj.put("status", "FAIL");
				obj.put("error", "JSON Exception occurred.");
					
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		PushLog.debug("NAVITE_INTERFACE", "wn2PluginPushNotificationCenterLastOne:: " + obj.toString());
		return obj.toString();
	}

	/**
	 * description : set remote badge number
	 */
	@JavascriptInterface
	public void wn2PluginPushNotificationCenterSetBadgeNumber(String json) {
		wn2PluginPushRemoteDeviceBadgeCount(json);
	}

	/**
	 * description : set remote badge number
	 */
	@JavascriptInterface
	public void wn2PluginPushRemoteDeviceBadgeCount(final String json) {
		// Returns nothing. When the network is down the call does nothing and gives no signal, and
		// errors inside the Runnable are only printed.
		JSONObject result = new JSONObject();
		try {
			result.put("status", "PROCESSING");
			// The json string is passed to setDeviceBadgeCount unparsed, so malformed input
			// surfaces only inside PushPlugin.
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushRemoteDeviceBadgeCount : " + json);
						try {
							PushPlugin.getInstance().setDeviceBadgeCount(WNInterfacePush.this.callerObject, json);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushRemoteDeviceBadgeCount:: " + e.getMessage());
		}
	}

	/**
	 * description : get is push enabled between on and off<br/>
	 * 
	 * @return {status:string, enabled:boolean}
	 */
	public String wn2PluginPushRemoteGetEnabled() {
		JSONObject result = new JSONObject();
		try {
			// Defaults to true when PUSH_ENABLED has never been stored.
			boolean isPushEnabled = PushHelper.getStoredBooleanDefaultTrue("PUSH_ENABLED", this.callerObject);
			// status mirrors the flag, so a disabled push reads {"status":"FAIL","enabled":false}
			// rather than reporting an error.
			result.put("status", (isPushEnabled ? "SUCCESS" : "FAIL"));
			result.put("enabled", isPushEnabled);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return result.toString();
	}

	/**
	 * description : init remote badge number<br/>
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteInitBadgeNo(final String json) {
		// Returns PROCESSING when the call is dispatched, or FAIL with "network is not connected."
		// when offline. The outcome of initBadgeNumber is never reported back here.
		JSONObject result = new JSONObject();
		try {
			result.put("status", "PROCESSING");
			// Checked on the calling thread; only the PushPlugin call itself is posted to the UI
			// thread.
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushRemoteInitBadgeNo : " + json);
						try {
							PushPlugin.getInstance().initBadgeNumber(WNInterfacePush.this.callerObject, json);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				try {
					result.put("status", "FAIL");
					result.put("error", "network is not connected.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushRemoteInitBadgeNo:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : check if any service is registered<br/>
	 * 
	 * @return {status:string, error:string, registered:boolean}
	 */
	public String wn2PluginPushRemoteIsRegisteredService() {
		// Registration is inferred only from whether PushHandler holds a non-empty PSID.
		JSONObject result = new JSONObject();
		try {
			result.put("status", "SUCCESS");
			String serviceName = PushHandler.getInstance().getPsid(this.callerObject);
			boolean isRegistered = true;
			// A null or empty PSID gives {"status":"SUCCESS","registered":false}; a non-empty one
			// gives true.
			if(TextUtils.isEmpty(serviceName)) {
				isRegistered = false;
			}
			result.put("registered", isRegistered);
			
		} catch (Exception e) {
			Log.e(logTag, "wn2PluginPushRemoteIsRegisteredService: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", e.getMessage());
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : set notification to be read <br/>
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteReadNotification(final String json) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", "PROCESSING");
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushRemoteReadNotification : " + json);
						try {
							PushPlugin.getInstance().readNotification(WNInterfacePush.this.callerObject, json);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				try {
					result.put("status", "FAIL");
					result.put("error", "network is not connected.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushRemoteReadNotification:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : register push service<br/>
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteRegisterService(final String json) {
		// Returns PROCESSING when dispatched. Malformed JSON yields FAIL regardless of network
		// state, because parsing happens before the connectivity check.
		JSONObject result = new JSONObject();
		try {
			// Parsed once here and captured by the Runnable, so registerService receives a
			// JSONObject and never the raw string.
			final JSONObject obj = new JSONObject(json);
			result.put("status", "PROCESSING");
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushNetworkRegisterService : " + json);
						try {
							// Exceptions here occur on the UI thread after this method has
							// returned, so they are only printed and cannot change the returned
							// status.
							PushPlugin.getInstance().registerService(WNInterfacePush.this.callerObject, obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				try {
					result.put("status", "FAIL");
					result.put("error", "network is not connected.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushNetworkRegisterService:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : register push service and user<br/>
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteRegisterServiceAndUser(final String json) {
		// Same contract as wn2PluginPushRemoteRegisterService: parse first, then check the
		// network, then post registerServiceAndUser to the UI thread.
		DebugLog.debug("wn2PluginPushRemoteRegisterServiceAndUser : " + json);
		JSONObject result = new JSONObject();
		try {
			final JSONObject obj = new JSONObject(json);
			result.put("status", "PROCESSING");
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushRemoteRegisterServiceAndUser : " + json);
						try {
							PushPlugin.getInstance().registerServiceAndUser(WNInterfacePush.this.callerObject, obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				try {
					result.put("status", "FAIL");
					result.put("error", "network is not connected.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushRemoteRegisterServiceAndUser:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : register user<br/>
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteRegisterUser(final String json) {
		// Same parse, network check and post sequence as the service registration, forwarding the
		// parsed object to registerUser.
		JSONObject result = new JSONObject();
		try {
			final JSONObject obj = new JSONObject(json);
			result.put("status", "PROCESSING");
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushRemoteRegisterUser : " + json);
						try {
							PushPlugin.getInstance().registerUser(WNInterfacePush.this.callerObject, obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				try {
					result.put("status", "FAIL");
					result.put("error", "network is not connected.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushRemoteRegisterUser:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : register user to the group<br/>
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteRegisterUserGroup(final String json) {
		// Unlike the register calls above, the json is not parsed here, so malformed input still
		// returns PROCESSING and fails only inside registerUserGroup.
		JSONObject result = new JSONObject();
		try {
			result.put("status", "PROCESSING");
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushRemoteRegisterUserGroup : " + json);
						try {
							PushPlugin.getInstance().registerUserGroup(WNInterfacePush.this.callerObject, json);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				try {
					result.put("status", "FAIL");
					result.put("error", "network is not connected.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushRemoteRegisterUserGroup:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : send notification<br/>
	 * 
	 * @param json
	 *            {cuid:string, serviceCode:string, message:string, ext:string, callback:string, badge:string}
	 * @return {status:string, error:string}
	 */
	public String wn2PluginPushRemoteSendNotification(String json) {
		// cuid, serviceCode, message, ext and callback are required; badge is optional.
		JSONObject result = new JSONObject();
		DebugLog.debug(json);
		try {
			String CUID = "";
			String serviceCode = "";
			final String message;
			final String ext;
			final String callback;
			String badge;
			
			JSONObject obj = new JSONObject(json);
			CUID = obj.getString("cuid");
			serviceCode = obj.getString("serviceCode");
			message = obj.getString("message");
			ext = obj.getString("ext");
			callback = obj.getString("callback");
			// badge falls back to "1" both when the key is absent and when reading it throws.
			if(obj.has("badge")) {
				try {
					badge = obj.getString("badge");
				} catch (Exception e) {
					e.printStackTrace();
					badge = "1";					
				}
				
			}else {
				badge = "1";				
			}
			
			// PROCESSING is returned without a network check, and sendNotification is called
			// synchronously on the calling thread.
			result.put("status", "PROCESSING");
			
			PushPlugin.getInstance().sendNotification(this.callerObject, CUID, message, serviceCode, ext, badge, callback);

			
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushNetworkSendNotification:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : set remote badge number
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteSetBadgeNumber(String json) {
		// Delegates entirely, so it returns the same PROCESSING or FAIL contract as
		// wn2PluginPushRemoteInitBadgeNo.
		return wn2PluginPushRemoteInitBadgeNo(json);
	}

	/**
	 * description : set is push enabled between on and off<br/>
	 * 
	 * @param json
	 *            : {enabled:string} "Y" enables push
	 * @return {status:string, error:string}
	 */
	public String wn2PluginPushRemoteSetEnabled(String json) {
		// enabled is required; a missing key yields FAIL and leaves the stored flag unchanged.
		JSONObject result = new JSONObject();
		DebugLog.debug(json);
		try {
			JSONObject obj = new JSONObject(json);
			String onOff = obj.getString("enabled");

			result.put("status", "SUCCESS");
			// Only the exact string "Y" enables push; "y", "true" or "N" all store false.
			PushHelper.putBoolean("PUSH_ENABLED", onOff.equals("Y"), this.callerObject);
			
			
				
			// Reads the payload that fireNotification clears, so a given pending payload is fired
			// at most once through this path.
			String payload = ResourceUtils.getStoredValue("payload");
			
			// 알림 허용 경우 payload 값이 존재 하면 alert 단말에 띄운다.
			if (onOff.equals("Y") && !TextUtils.isEmpty(payload)) {					
				fireNotification(payload);
			}

		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushRemoteSetEnabled:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return result.toString();
	}

	/**
	 * description : unregister remote service<br/>
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteUnregisterService(final String json) {
		// Mirrors the register service flow: parse first, then check the network, then post
		// unregisterService with the parsed object to the UI thread.
		JSONObject result = new JSONObject();
		try {
			final JSONObject obj = new JSONObject(json);
			result.put("status", "PROCESSING");
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushNetworkUnregisterService : " + json);
						try {
							PushPlugin.getInstance().unregisterService(WNInterfacePush.this.callerObject, obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				try {
					result.put("status", "FAIL");
					result.put("error", "network is not connected.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushNetworkUnregisterService:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : remove user from the group<br/>
	 * 
	 * @return {status:string, error:string}
	 */
	@JavascriptInterface
	public String wn2PluginPushRemoteUnregisterUserGroup(final String json) {
		// Like the group registration, the json goes to unregisterUserGroup unparsed, and the
		// result reports only dispatch or offline.
		JSONObject result = new JSONObject();
		try {
			result.put("status", "PROCESSING");
			if (PushHelper.isNetworkConnected(this.callerObject)) {
				this.callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugLog.debug("wn2PluginPushRemoteUnregisterUserGroup : " + json);
						try {
							PushPlugin.getInstance().unregisterUserGroup(WNInterfacePush.this.callerObject, json);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				try {
					result.put("status", "FAIL");
					result.put("error", "network is not connected.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, "wn2PluginPushRemoteUnregisterUserGroup:: " + e.getMessage());
			try {
				result.put("status", "FAIL");
				result.put("error", "JSON Exception occurred.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * description : remove push info<br/>
	 * 
	 */
	@JavascriptInterface
	public void wn2PluginRemovePushInfo() {
		// Delegates removal to PushPlugin; nothing is returned to the page.
		PushPlugin.getInstance().removePushInfo(this.callerObject);
	}

	/**
	 * description : setNotification<br/>
	 * 
	 */
	@JavascriptInterface
	public void wn2PluginSetPushNotification(String json) {
		// The raw json string is forwarded unvalidated.
		PushPlugin.getInstance().setPushNotification(this.callerObject, json);
	}

	/**
	 * description : get upns psid<br/>
	 * 
	 * @return string
	 */
	public String wn2PluginUpnsPSID() {
		// Reads the PSID through PushPlugin, whereas wn2PluginPushRemoteIsRegisteredService reads
		// it from PushHandler.
		return PushPlugin.getInstance().getPsid(this.callerObject);
	}


}
