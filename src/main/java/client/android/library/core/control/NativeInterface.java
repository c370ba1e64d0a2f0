/*
 * Bridges calls from JavaScript in a web view to native methods found by reflection.
 * wnCommonInterface parses a JSON array of arguments and maps each element to a parameter type. It
 * builds a candidate class list from AppConfig's add-on, plugin and extension settings, then
 * invokes the named method on each class in turn until one returns non-null. When PermissionUtils
 * lists permissions for the method, the call goes through the activity's permission check first,
 * and the caller polls resultReady until a callback stores resultString. The class also holds the
 * state that the resource update callbacks read, plus UI-thread helpers for the keyboard and the
 * progress dialog.
 */
package client.android.library.core.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import app.request.RequestOptions;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.customview.MPWebView;
import client.android.library.core.managers.ResourceUpdateManager;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PermissionUtils;
import m.client.android.library.core.utils.ResourceUtils.ExtNativeCallBack;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInterface {

	protected final String CLASS_TAG = "NAVITE_INTERFACE";

	public static final int URL_LOADING_RETURN_STATUS_NONE = -1;
	public static final int URL_LOADING_RETURN_STATUS_FALSE = 0;
	public static final int URL_LOADING_RETURN_STATUS_TRUE = 1;

	/**
	 * Activity that owns the bridge, replaced only through setActivity. It is used for permission
	 * checks, system services and posting work to the UI thread.
	 */
	public AbstractActivity callerObject = null;

	/**
	 * The resource update runnables check this for null to decide between running JavaScript and
	 * calling extNativeCallBack.
	 */
	protected MPWebView webView = null;

	protected AppConfig commHandle = AppConfig.getInstance();
	protected Handler mHandler = new Handler();
	
	// 리소스 업데이트 프로그레스
	protected int gUpdatedResCount = 0;
	protected int gUpdatedpartitionCount = 0;
	protected int gUpdatedpartitionTotalCount = 0;
	
	protected ResourceUpdateManager.ResourceUpdateCallback ucallBack = null;
	/**
	 * Receives update results and progress through onResult and onProgress whenever webView is
	 * null.
	 */
	protected ExtNativeCallBack extNativeCallBack = null;
	
	// 외부로 컨트롤을 넘길 때 앱정보의 전송을 위한 공유객체 
	protected JSONObject returnAppInfo = null;
	/**
	 * Passed only to the login variants of the update JavaScript callbacks, next to returnAppInfo.
	 */
	protected JSONObject returnLoginInfo = null;
	/**
	 * Single dialog slot: showProgressDialog fills it, and both clear methods dismiss it and reset
	 * it to null.
	 */
	protected ProgressDialog progressDialog = null;

	/**
	 * Result of the latest bridge call. The permission callbacks write it, and the caller reads it
	 * after the wait loop ends.
	 */
	String resultString = null;
	/**
	 * Volatile, so the thread polling in the wait loop sees the value that a permission callback
	 * sets.
	 */
	volatile boolean resultReady = false;

	/**
	 * Both setters ignore null, so a null argument leaves the field at its initial null.
	 */
	public NativeInterface(AbstractActivity _pCallerObject, WebView _pWebView) {
		setActivity(_pCallerObject);
		setWebview(_pWebView);
	}

	/**
	 * 화면의 키바드 숨기기
	 */
	@SuppressWarnings("static-access")
	public void hideKeybord() {
		// Uses the web view's window token, so webView must be set before this is called.
		InputMethodManager imm = (InputMethodManager) callerObject.getSystemService(callerObject.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
	}

	/**
	 * Shorthand for a call with an empty argument array "[]" and no extra object.
	 */
	@JavascriptInterface
	public synchronized String wnCommonInterface(String method) throws Exception {
		return wnCommonInterface(method, "[]");
	}

	@JavascriptInterface
	public synchronized String wnCommonInterface(String method, String jsonObj) throws Exception {
		return wnCommonInterface(method, jsonObj, null);
	}

	/**
	 * Returns the first non-null result as a string. It returns "" when no candidate yields a
	 * value, and a JSON failure object when a required permission is denied. Calls on one instance
	 * are serialized by synchronized.
	 */
	@JavascriptInterface
	public synchronized String wnCommonInterface(final String method, String jsonObj, Object obj) throws Exception {

		if (method == null) {
			throw new Exception("parameter [method] is empty");
		}
		if (jsonObj == null) {
			throw new Exception("parameter [param] is empty");
		}

		DebugLog.log(method + ":" + jsonObj);

		JSONArray bridgeParamArr = null;
		// Throws JSONException to the caller when jsonObj is not JSON array text.
		bridgeParamArr = new JSONArray(jsonObj);
		// The extra object becomes the last argument, which lets values such as RequestOptions or
		// ExtNativeCallBack that cannot come from JSON reach the target method.
		if (obj != null) {
			bridgeParamArr.put(obj);
		}

		final Class<?>[] paramTypes = new Class<?>[bridgeParamArr.length()];
		final Object[] paramVals = new Object[bridgeParamArr.length()];
		// Boolean and Integer map to primitive boolean and int, so the reflective lookup targets
		// primitive parameters. Anything else, including doubles and nested objects, becomes a
		// String. For example, [true, 5, 2.5] yields types boolean, int, String with values true,
		// 5 and "2.5".
		for (int i = 0; i < bridgeParamArr.length(); i++) {

			Object dataObj = bridgeParamArr.get(i);

			if (dataObj instanceof Boolean) {
				paramTypes[i] = boolean.class;
				paramVals[i] = dataObj;
			} else if (dataObj instanceof Integer) {
				paramTypes[i] = int.class;
				paramVals[i] = dataObj;
			} else if (dataObj instanceof RequestOptions) {
				paramTypes[i] = RequestOptions.class;
				paramVals[i] = dataObj;
			} else if (dataObj instanceof ExtNativeCallBack) {
				paramTypes[i] = ExtNativeCallBack.class;
				paramVals[i] = dataObj;
			} else {
				paramTypes[i] = String.class;
				paramVals[i] = String.valueOf(dataObj);
			}
			DebugLog.log("[" + String.format("%02d", i) + "][" + paramTypes[i].getName() + "][" + paramVals[i] + "]");
		}

		// Search order is add-on classes, then plugin classes, then the extension class; the first
		// non-null result ends the search.
		ArrayList<String> classPaths = new ArrayList<String>();

		if(AppConfig.getInstance().addonClasses != null) {
			classPaths.addAll(Arrays.asList(AppConfig.getInstance().addonClasses));
		}

		if(AppConfig.getInstance().pluginClasses != null) {
			classPaths.addAll(Arrays.asList(AppConfig.getInstance().pluginClasses));
		}
		// The extension entry is appended unconditionally as the final candidate.
		classPaths.add(AppConfig.getInstance().extension);

		// Every candidate gets the same constructor arguments: this bridge's activity and web
		// view.
		final Class<?>[] constructorParamTypes = {AbstractActivity.class, WebView.class};
		final Object[] constructorParamTypeVals = new Object[] {this.callerObject, this.webView};

		// A null or empty array means no permission is needed, and the direct branch below runs.
		String[] permissions = PermissionUtils.getRequiredPermissions(method);
		if (permissions != null && permissions.length > 0) {
			// Cleared before the request, so the wait loop cannot end on the flag left by an
			// earlier call.
			resultReady = false;

			final ArrayList<String> candidates = classPaths;

			// Both callbacks set resultReady in finally, so the wait loop ends even if building
			// the result throws. onGranted runs the same candidate search as the direct branch.
			PermissionCallback callback = new PermissionCallback() {
				@Override public void onGranted() {
					try {
						Object results = null;
						for (String classPath : candidates.toArray(new String[0])) {
							try {
								results = ClassManager.getInstance().invokeMethod(classPath, method, paramTypes, paramVals, constructorParamTypes, constructorParamTypeVals);
							} catch (Exception e) {
								Logger.exception(e);
							}
							DebugLog.print("" + results);
							if (results != null) {
								DebugLog.log(classPath + "." + method + " : " + results.toString());
								break;
							}
						}

						// No candidate returned a value, so the caller receives an empty string.
						if (results == null) {
							resultString = "";
						} else if (results instanceof String) {
							resultString = (String) results;
						} else {
							resultString = String.valueOf(results);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						resultReady = true;
					}
				}

				// On denial the caller receives {"status":"FAIL","error":"Permission Denied."}
				// instead of a method result.
				@Override public void onDenied() {
					try {
						JSONObject json = new JSONObject();
						json.put("status", "FAIL");
						json.put("error", "Permission Denied.");
						resultString = json.toString();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						resultReady = true;
					}
				}
			};

			callerObject.checkPermissions(permissions, 999, callback);
			// 권한 요청 결과가 나올 때까지 대기
			while (!resultReady) {
				// The calling thread blocks here, checking every 200 ms until one of the callbacks
				// sets the flag.
				Thread.sleep(200);
			}
		} else {
			// An exception from one candidate is ignored and the next candidate is tried.
			Object results = null;
			for (String classPath : classPaths.toArray(new String[0])) {
				try {
					results = ClassManager.getInstance().invokeMethod(classPath, method, paramTypes, paramVals, constructorParamTypes, constructorParamTypeVals);
				} catch (Exception e) {
				}

				if (results != null) {
					DebugLog.log(classPath + "." + method + " : " + results.toString());
					break;
				}
			}

			// Returns "" directly and leaves resultString as it was.
			if (results == null) {
				return "";
			} else if (results instanceof String) {
				resultString = (String) results;
			} else {
				resultString = String.valueOf(results);
			}
		}
		return resultString;
	}

	/**
	 * Runs the same parsing, candidate search and permission flow as wnCommonInterface but returns
	 * nothing; the result is only stored in resultString. It is not synchronized, and a null
	 * result is stored as the text "null" instead of "".
	 */
	public void asyncCommonInterface(final String method, String jsonObj, Object obj) throws Exception {
		if (method == null) {
			throw new Exception("parameter [method] is empty");
		}
		if (jsonObj == null) {
			throw new Exception("parameter [param] is empty");
		}
		DebugLog.log(method + ":" + jsonObj);

		JSONArray bridgeParamArr = null;
		bridgeParamArr = new JSONArray(jsonObj);
		if (obj != null) {
			bridgeParamArr.put(obj);
		}

		final Class<?>[] paramTypes = new Class<?>[bridgeParamArr.length()];
		final Object[] paramVals = new Object[bridgeParamArr.length()];
		for (int i = 0; i < bridgeParamArr.length(); i++) {

			Object dataObj = bridgeParamArr.get(i);

			if (dataObj instanceof Boolean) {
				paramTypes[i] = boolean.class;
				paramVals[i] = dataObj;
			} else if (dataObj instanceof Integer) {
				paramTypes[i] = int.class;
				paramVals[i] = dataObj;
			} else if (dataObj instanceof RequestOptions) {
				paramTypes[i] = RequestOptions.class;
				paramVals[i] = dataObj;
			} else if (dataObj instanceof ExtNativeCallBack) {
				paramTypes[i] = ExtNativeCallBack.class;
				paramVals[i] = dataObj;
			} else {
				paramTypes[i] = String.class;
				paramVals[i] = String.valueOf(dataObj);
			}

			DebugLog.log("[" + String.format("%02d", i) + "][" + paramTypes[i].getName() + "][" + paramVals[i] + "]");
		}

		ArrayList<String> classPaths = new ArrayList<>();

		if(AppConfig.getInstance().addonClasses != null) {
			classPaths.addAll(Arrays.asList(AppConfig.getInstance().addonClasses));
		}

		if(AppConfig.getInstance().pluginClasses != null) {
			classPaths.addAll(Arrays.asList(AppConfig.getInstance().pluginClasses));
		}

		classPaths.add(AppConfig.getInstance().extension);

		final Class<?>[] constructorParamTypes = {AbstractActivity.class, WebView.class};
		final Object[] constructorParamTypeVals = new Object[] {this.callerObject, this.webView};

		String[] permissions = PermissionUtils.getRequiredPermissions(method);
		if (permissions != null && permissions.length > 0) {
			resultReady = false;

			final ArrayList<String> candidates = classPaths;

			PermissionCallback callback = new PermissionCallback() {
				@Override public void onGranted() {
					try {
						Object results = null;
						for (String classPath : candidates.toArray(new String[0])) {
							try {
								results = ClassManager.getInstance().invokeMethod(classPath, method, paramTypes, paramVals, constructorParamTypes, constructorParamTypeVals);
							} catch (Exception e) {
							}
							if (results != null) {
								DebugLog.log(classPath + "." + method + " : " + results.toString());
								break;
							}
						}

						// String.valueOf on a null Object gives "null", so an empty search stores
						// that text.
						if (results instanceof String) {
							resultString = (String) results;
						} else {
							resultString = String.valueOf(results);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						resultReady = true;
					}
				}

				@Override public void onDenied() {
					try {
						JSONObject json = new JSONObject();
						json.put("status", "FAIL");
						json.put("error", "Permission Denied.");
						resultString = json.toString();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						resultReady = true;
					}
				}
			};

			callerObject.checkPermissions(permissions, 999, callback);
			// 권한 요청 결과가 나올 때까지 대기
			while (!resultReady) {
				Thread.sleep(200);
			}
			// Returns only after a permission callback has set the flag, so the direct search
			// below is skipped.
			return;
		}

		Object results = null;

		for (String classPath : classPaths.toArray(new String[0])) {
			try {
				results = ClassManager.getInstance().invokeMethod(classPath, method, paramTypes, paramVals, constructorParamTypes, constructorParamTypeVals);
			} catch (Exception e) {
			}

			if (results != null) {
				DebugLog.log(classPath + "." + method + " : " + results.toString());
				break;
			}
		}

		// Here too, a search with no non-null result stores "null".
		if (results instanceof String) {
			resultString = (String) results;
		} else {
			resultString = String.valueOf(results);
		}
	}

	/**
	 * Builds a single-field status object; for example, "FAIL" gives {"status":"FAIL"}.
	 */
	public String setResultString(String STATUS) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", STATUS);
		} catch (JSONException e) {
			Logger.exception(e);
		}
		return json.toString();
	}

	// 리소스 업데이트 결과 알림 처리
	protected ResourceUpdateManager.ResourceUpdateCallback createResUpdateCallback(boolean isWN_Login) {

		// The callback keeps this bridge for its web view, config and app info, and isWN_Login
		// selects the login-flavoured JavaScript callbacks.
		return new ResUpdateCallback(this, isWN_Login);
	}

	/**
	 * The cast throws ClassCastException for an Activity that is not an AbstractActivity.
	 */
	public void setActivity(Activity _pActivity) {
		if (_pActivity != null) {
			callerObject = (AbstractActivity) _pActivity;
		}
	}

	public void setWebview(WebView _pWebView) {
		if (_pWebView != null) {
			webView = (MPWebView) _pWebView;
		}
	}

	/**
	 * Dismisses on the calling thread, so it suits callers already on the UI thread; progressClear
	 * posts the same work instead.
	 */
	protected void progressClearDirect() {
		if (progressDialog != null) {
			try {
				Logger.debug("progress", "call progressClearDirect");
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				Logger.exception(e);
			}
		}
	}

	/**
	 * Posts the dismissal to the UI thread, so the field is cleared only when that runnable runs.
	 */
	protected void progressClear() {
		callerObject.runOnUiThread(new Runnable() {
			@Override public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
						Logger.exception(e);
					}
				}
			}
		});
	}

	/**
	 * Creation is posted to the UI thread, and progressDialog is assigned there; any earlier
	 * dialog in the slot is replaced without being dismissed.
	 */
	public void showProgressDialog(final String title, final String message, final boolean indeterminate, final boolean cancelable) {
		callerObject.runOnUiThread(new Runnable() {
			@Override public void run() {
				progressDialog = ProgressDialog.show(callerObject, title, message, indeterminate, cancelable);
			}
		});
	}
}
