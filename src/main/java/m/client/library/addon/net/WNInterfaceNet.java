/*
 * Connects a web page to native HTTP and socket requests and returns the results to the page as
 * JavaScript calls loaded into the WebView. Entry points take a JSON string, turn "Y" flags into
 * booleans in a RequestOptions and pass the request to callerObject.requestData. A response whose
 * trcode equals the server's resource update URI starts the resource-update flow instead. That
 * flow checks the required app version, then starts a ResourceUpdateManager or reports success.
 * wnRequestAppUpdating sends that update request after a license hash check. It also sets
 * extNativeCallBack and ucallBack, which the response handling later reads along with
 * returnAppInfo and returnLoginInfo.
 */
package m.client.library.addon.net;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import app.request.RequestOptions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import mobile.client.android.library.core.common.PacketBuffer;
import client.android.library.core.control.NativeInterface;
import client.android.library.core.managers.ResourceUpdateManager;
import m.client.android.library.core.utils.AesUtil;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.FileHashUtil;
import m.client.android.library.core.utils.FileProviderUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Net addon bound to one activity and optional WebView; public methods are the calls the page and
 * native code use for network traffic and resource updates.
 */
public class WNInterfaceNet extends NativeInterface{

	String versionText = "version  \t\t[ 2.1.4.10 ]";
	String releaseDateText = "release_date \t[ 2016.10.20 ]";
	String addonNameText = "name\t\t\t[ addon Net ]";
	
	/**
	 * Static, so the three banner lines are printed by the first instance only, not once per
	 * activity.
	 */
	private static boolean versionLogged = false;

	public WNInterfaceNet(AbstractActivity ctx, WebView webView) {
		super(ctx, webView);
		if(!versionLogged){
			DebugLog.print(versionText);
			DebugLog.print(releaseDateText);
			DebugLog.print(addonNameText);
			versionLogged = true;
		}
	}

	/**
	 * 리소스 강제 업데이트 요청
	 */
	public void wn2NetResUpdate(){
		// Uses the configured update server and deploy mode as both target and mode, with no
		// native callback and no login info.
		wnRequestAppUpdating(commHandle.updateServer, commHandle.deployMode, null, "", "", "");
	}
	
	/**
	 * 소켓 통신 처리
	 * @param json
	 */
	public synchronized void wn2NetSocketSend(String json){
		// Every key read with getString must be present; a missing one throws JSONException, which
		// is printed here, and the request is then not sent.
		try {
			//parameter check
			JSONObject jsonData = new JSONObject(json);
			String targetServerName = jsonData.getString("server");
			String trcode = jsonData.getString("trcode");
			String message = jsonData.getString("success");
			String packet = jsonData.getString("data");
			String templete = jsonData.getString("templeteData");
			String isEncrypt = jsonData.getString("isEncrypt");
			String isIndicator = jsonData.getString("isIndicator");
			String indicatorMessage = jsonData.getString("indicatorMessage");
			String isDummy = jsonData.getString("isDummy");
			// Optional keys: retargetUrl defaults to empty and timeout to "-1", the value the
			// other socket overloads also pass.
			String retargetURL = jsonData.has("retargetUrl") ? jsonData.getString("retargetUrl") : "";
			String isCancelable = jsonData.getString("isCancelable");
			String tagId = jsonData.getString("tagId");
			String timeout = jsonData.has("timeout") ? jsonData.getString("timeout") : "-1";
			String userData = jsonData.getString("userData");
			//request
			wnRequestSocketDataToServer(targetServerName, trcode, message, packet, templete, isEncrypt,
					isIndicator, indicatorMessage, isDummy, retargetURL, isCancelable,tagId,userData, timeout);
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * HTTP 통신 처리
	 * @param json
	 * @return
	 */
	public synchronized String wn2NetHttpSend(String json){
		// Returns at once with a status object; "PROCESSING" means only that the request was
		// handed on, not that a response arrived.
		JSONObject resp = new JSONObject();
		try{
			//parameter check
			JSONObject jsonData = new JSONObject(json);
			String targetServerName = jsonData.getString("server");
			// The "path" value is passed on as the request URL.
			String trcode = jsonData.getString("path");
			String method = jsonData.getString("method");
			String message = jsonData.getString("success");
			// Read only so that a request without an "error" key fails with FAIL.
			jsonData.getString("error");
			String packet = jsonData.getString("data");
			String isEncrypt = jsonData.getString("isEncrypt");
			String isIndicator = jsonData.getString("isIndicator");
			String indicatorMessage = jsonData.getString("indicatorMessage");
			String isDummy = jsonData.getString("isDummy");
			String retargetURL = "";
			// Both spellings are accepted; retargetUrl wins when both are given.
			if(jsonData.has("retargetUrl")) retargetURL = jsonData.getString("retargetUrl");
			else if(jsonData.has("retargetURL")) retargetURL = jsonData.getString("retargetURL");
			
			String isCancelable = jsonData.getString("isCancelable");
			String tagId = jsonData.getString("tagId");
			// Unlike the socket path, timeout is required here and must parse as an int.
			String timeout = jsonData.getString("timeout");
			String userData = jsonData.getString("userData");
			String authorization = jsonData.getString("href");
			// requestJsonDataToServer
			resp.put("status", "PROCESSING");
			wnRequestJsonDataToServer(targetServerName, trcode, message, packet, isEncrypt,
					isIndicator, indicatorMessage, isDummy, retargetURL, isCancelable,tagId,Integer.parseInt(timeout),userData, method, authorization);

		} catch (Exception e) {
		    e.printStackTrace();
		    try {
				resp.put("status", "FAIL");
				resp.put("error", "wn2NetHttpSend failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resp.toString();
	}
	
	/**
	 * 쿠키 클리어
	 */
	public synchronized String wn2NetCookieClear(){
		// Clears WebView cookies and reports SUCCESS or FAIL as a JSON string.
		JSONObject resp = new JSONObject();
		try {
			// The sync manager instance is created first so that sync() at the end can push the
			// removals.
			CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(callerObject.getApplicationContext());
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().removeSessionCookie();
			CookieManager.getInstance().removeAllCookie();
			// Passes an empty JSESSIONID to ResourceUtils so the value it keeps is blanked along
			// with the WebView cookies.
			ResourceUtils.setCookie("JSESSIONID", "", true);
			cookieSyncMngr.sync();
			resp.put("status", "SUCCESS");
		} catch (JSONException e) {
			try {
				resp.put("status", "FAIL");
				resp.put("error", "wn2NetCookieClear failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resp.toString();
	}
	
	/**
	 * 소켓 요청에 대한 응답 메소드
	 * 
	 * @param trcode
	 * @param status
	 * @param response
	 * @param options
	 */
	public void wnResponseSocketDataToWeb(final String trcode,
			final String status, final String response, final RequestOptions options) {
		// The WebView is driven from the UI thread, so the script is built and loaded inside this
		// Runnable.
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				
				// With no options, the page gets an empty ref and an empty JSON object as
				// userData.
				String ref = "";
				String userData = "{}";
				if(options != null){
					ref = options.href;
					userData = options.userData;
				}
				// Builds e.g. javascript:WNResponseSocketDataFromServer('T1', 200, "{\"a\":1}",
				// '', "{}"); for trcode T1, status 200 and response {"a":1}. status goes in
				// unquoted as a script expression, and JSONObject.quote turns response and
				// userData into string literals.
				StringBuffer resBuffer = new StringBuffer();
				resBuffer.append("javascript:WNResponseSocketDataFromServer(");	
				resBuffer.append("'");
				resBuffer.append(trcode);
				resBuffer.append("'");
				resBuffer.append(", ");
				resBuffer.append(status);
				resBuffer.append(", ");
				resBuffer.append(JSONObject.quote(response));
				resBuffer.append(", '");
				resBuffer.append(ref);
				resBuffer.append("', ");
				resBuffer.append(JSONObject.quote(userData));
				resBuffer.append(");");
				
				// Falls back to the MainActivity's WebView; if neither exists the response is
				// dropped.
				if (webView != null) webView.loadUrl(resBuffer.toString());
				else {
					if(callerObject instanceof MainActivity) {
						if(((MainActivity)callerObject).getOrCreateWebView() != null)
							((MainActivity)callerObject).getOrCreateWebView().loadUrl(resBuffer.toString());
					}
				}
			}
		});
	}	

	/**
	 * HTTP 요청에 대한 응답 메소드
	 * 
	 * @param trcode
	 * @param status
	 * @param response
	 * @param options
	 */
	public void wnResponseDataToWeb(final String trcode, final String status,
			final String response, final RequestOptions options) {

		// options is dereferenced here, so this method needs non-null options even though the
		// branches below test for null.
		HashMap<String, Object> info = commHandle
				.getSelectedNetInfo(options.serverName);

		String resUpdate = "rsc.auto_update";
		try {
			// A missing server entry or non-string value throws, is logged, and leaves the default
			// URI in place.
			resUpdate = (String) info.get("RESOURCEUPDATEURI");
			if (resUpdate == null || resUpdate.length() < 1) {
				resUpdate = "rsc.auto_update";
			}
		} catch (Exception e) {
			Logger.debug("NAVITE_INTERFACE", e.toString());
		}

		// Only the resource-update response takes the update path; every other trcode is forwarded
		// to the page.
		if (trcode.equals(resUpdate)) {
			boolean isAppUpdate = false;
			JSONObject appVersionInfo = null;
			JSONObject noticeInfo = null;
			String clientVersion = "";
			String curVersion = "";
			String reqVersion = "";
			String downloadUrl = "";
			try {
				JSONObject resObj = new JSONObject(response);

				// returnAppInfo is this parsed response itself, and the version fields below are
				// added into it.
				returnAppInfo = resObj;

				boolean isLoginInfoCall = false;
				if (resObj.has("loginInfo")) {
					returnLoginInfo = resObj.getJSONObject("loginInfo");
					isLoginInfoCall = true;
				}

				// The callback is created once; its login or non-login form is fixed by the first
				// response or request that creates it.
				if (ucallBack == null) {
					ucallBack = createResUpdateCallback(isLoginInfoCall);
				}

				Object comObj = null;
				if (resObj.has("app_version_info")) {
					comObj = resObj.get("app_version_info");
				} else {
					DebugLog.warn("*************** app_version_info is null ***************");
				}

				// app_version_info may be an object or an array; for an array only its first
				// element is used.
				if(comObj != null){

					if(comObj instanceof JSONObject){
						appVersionInfo = (JSONObject) resObj.get("app_version_info");
					}else {
						appVersionInfo = (JSONObject) ((JSONArray) resObj.get("app_version_info")).get(0);
					}

				}

				Object noticeObj = resObj.isNull("notice") ? null : resObj.get("notice");
				if(noticeObj != null)
					noticeInfo = (JSONObject)noticeObj;

				// Missing fields give empty strings, and a null appVersionInfo gives empty strings
				// for all three.
				clientVersion = ContentUtil.getAppVersion(callerObject);
				curVersion = this.getStringOrDefault(appVersionInfo, "current_app_version", "");
				reqVersion = this.getStringOrDefault(appVersionInfo, "required_app_version", "");
				downloadUrl = this.getStringOrDefault(appVersionInfo, "download_market_url", "");

				JSONObject versionInfo = new JSONObject();

				versionInfo.put("client_app_version", clientVersion);
				versionInfo.put("current_app_version", curVersion);
				versionInfo.put("required_app_version", reqVersion);
				versionInfo.put("download_market_url", downloadUrl);
				// The version values go both into a nested app_version_info object and onto the
				// top level of returnAppInfo.
				returnAppInfo.put("app_version_info",versionInfo);
				if(noticeInfo != null) returnAppInfo.put("notice",noticeInfo);

				if (resObj.has("notice_list")) {
					returnAppInfo.put("notice_list", resObj.get("notice_list"));
				}

				returnAppInfo.put("client_app_version",clientVersion);
				returnAppInfo.put("current_app_version",curVersion);
				returnAppInfo.put("required_app_version",reqVersion);
				returnAppInfo.put("download_market_url",downloadUrl);

				// Per the rule noted in the comparator below, result 1 means the client is lower.
				// E.g. client 1.0.0 against required 1.2.0 gives 1 and forces an app update, while
				// 99 (a non-numeric part) does not.
				int result = ContentUtil.compareVersion(clientVersion, reqVersion);

				// 필수 앱 버전 비교 결과에 따라 강제 앱 업데이트를 알립니다.
				if (result > 0 && result != 99) {
					final boolean isLogInfo = isLoginInfoCall;
					this.callerObject.runOnUiThread(new Runnable() {

						public void run() {
		
							// The page receives FORCED_APP_UPDATING with the app info, plus the
							// login info in the login variant; without a WebView the native
							// callback gets it instead.
							if (webView != null){
								
								if(isLogInfo){
									webView.loadUrl("javascript:" + "CBLoginUpdateResourceFiles('FORCED_APP_UPDATING', "
							    			+ "JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "), "
							    			+ "JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + ")" 
							    			+ ");");
								}else{
									webView.loadUrl("javascript:" + "CBUpdateResourceFiles('FORCED_APP_UPDATING' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
								}
							} else {
								extNativeCallBack.onCallBack("FORCED_APP_UPDATING", returnAppInfo.toString());
							}
						}

					});
					// Set so the resource-file step below returns without downloading anything.
					isAppUpdate = true;
				}

			} catch (Exception e) {
				// A parse failure here skips the version check only; the resource-file step below
				// still runs.
				e.printStackTrace();
				Logger.debug("NAVITE_INTERFACE", "APP VERSION CHECK AUTO_UPDATE 를 지원하지 않습니다.");
			}

			try {

				if(isAppUpdate) return;

				// Sets useCache on commHandle before the update list is handled.
				this.commHandle.useCache = true;

				// Parsed again so this step does not depend on the version step having succeeded.
				JSONObject resObj = new JSONObject(response);

				JSONArray updateFiles = new JSONArray();

				// With no update_files the array stays empty and the no-update branch below runs.
				if(resObj.has("update_files")) updateFiles = (JSONArray) resObj.get("update_files");

				boolean isLoginInfoCall = false;
				if (resObj.has("loginInfo")) {
					returnLoginInfo = resObj.getJSONObject("loginInfo");
					isLoginInfoCall = true;
				}

				// Copied into an array so Arrays.sort can order the entries.
				JSONObject[] jsons = new JSONObject[updateFiles.length()];

				for (int i = 0; i < updateFiles.length(); i++) {
					jsons[i] = updateFiles.getJSONObject(i);
				}

				Arrays.sort(jsons, new Comparator<JSONObject>() {

					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {

						String shs = null;
						String ehs = null;

						try {
							shs = lhs.getString("version");
							ehs = rhs.getString("version");
						} catch (Exception e) {

						}

						// compareVersion answers 1 when the first is lower, and 99 when a part is
						// not a number; then the strings are compared as text.
						int order = ContentUtil.compareVersion(shs, ehs);
						// Negating turns "lhs is lower" (1) into -1, so files are applied in
						// ascending version order, e.g. 1.2 before 1.10.
						return order == 99 ? shs.compareTo(ehs) : -order;

					}
				});

				// ResourceUpdateManager gets the sorted files, document root, server name and
				// ucallBack; the constructor starts the work and the object is not kept.
				if (jsons.length > 0) {
					new ResourceUpdateManager(jsons, this.commHandle.documentRoot, options.serverName, ucallBack, callerObject);
				} else {

					// Nothing to update: marks the first run as done and rebuilds paths with the
					// app directory and custom document root cleared.
					ResourceUtils.putStoredValue("CF_IS_FIRST_EXECUTING", "N", callerObject);
					
					commHandle.useAppDir = false;
					commHandle.documentRoot = null;
					commHandle.initPaths(this.callerObject);

					final boolean isLogInfo = isLoginInfoCall;
					
					this.callerObject.runOnUiThread(new Runnable() {

						public void run() {
							// SUCCESS_AND_REFRESH is reported once while securityEnabled is set,
							// and the flag is then cleared, so later runs report SUCCESS.
							if (commHandle.securityEnabled) {
								String code1 = "SUCCESS_AND_REFRESH";
								if (webView != null){
									
									if(isLogInfo){
										webView.loadUrl("javascript:" + "CBLoginUpdateResourceFiles('"+ code1 +"' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"), "
												+ "JSON.parse("+JSONObject.quote(returnLoginInfo.toString())+")"
												+ ");");
									}else{
										webView.loadUrl("javascript:" + "CBUpdateResourceFiles('"+ code1 +"' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"));");
									}
								} else {
									extNativeCallBack.onCallBack(code1, returnAppInfo.toString());
								}
								commHandle.securityEnabled = false;
								
							} else {
								String code2 = "SUCCESS";
								if (webView != null){
									if(isLogInfo){
										webView.loadUrl("javascript:" + "CBLoginUpdateResourceFiles('"+ code2 +"' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"), "
												+ "JSON.parse("+JSONObject.quote(returnLoginInfo.toString())+")"
												+ ");");
									}else{
										webView.loadUrl("javascript:" + "CBUpdateResourceFiles('"+ code2 +"' , JSON.parse("+JSONObject.quote(returnAppInfo.toString())+"));");
									}
								} else {
									extNativeCallBack.onCallBack(code2, returnAppInfo.toString());
								}
							}
						}

					});
				}

			} catch (Exception e) {
				Logger.error(e);
				Logger.debug("NAVITE_INTERFACE",
						"Resource Update 중 오류가 발생하였습니다.");
			}
		} else {
			// Ordinary responses use the same argument layout as the socket reply, but call
			// WNResponseJsonDataFromServer inside a 500 ms setTimeout.
			this.callerObject.runOnUiThread(new Runnable() {
				public void run() {
					
					String ref = "";
					String userData = "{}";
					if(options != null){
						ref = options.href;
						userData = options.userData;
					}
					
					StringBuffer resBuffer = new StringBuffer();
					resBuffer.append("javascript:setTimeout( function() {");
					resBuffer.append("WNResponseJsonDataFromServer(");
					resBuffer.append("'");
					resBuffer.append(trcode);
					resBuffer.append("'");
					resBuffer.append(", ");
					resBuffer.append(status);
					resBuffer.append(", ");
					resBuffer.append(JSONObject.quote(response));
					resBuffer.append(", '");
					resBuffer.append(ref);
					resBuffer.append("', ");
					resBuffer.append(JSONObject.quote(userData));
					resBuffer.append(");");
					resBuffer.append("}, 500);");

					if (webView != null) webView.loadUrl(resBuffer.toString());
					else {
						if(callerObject instanceof MainActivity){
							if(((MainActivity)callerObject).getOrCreateWebView() != null)
								((MainActivity)callerObject).getOrCreateWebView().loadUrl(resBuffer.toString());
						}
					}
				}

			});
		}
	}

	/**
	 * Returns "" when json is null or the key is missing or JSON null; a non-string value such as
	 * a number makes the cast throw ClassCastException, which only the caller's catch handles.
	 */
	private String getStringOrDefault(JSONObject json, String key, String defValue) {
		String res = "";
		if (json != null && !json.isNull(key)) {
			try {
				res = (String) json.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (res == null)
			res = defValue;
		return res;
	}

	/**
	 * HTTP REQUEST
	 * @param targetServerName
	 * @param url
	 * @param message
	 * @param packet
	 * @param isEncrypt
	 * @param isIndicator
	 * @param indicatorMessage
	 * @param isDummy
	 * @param retargetURL
	 * @param isCancelable
	 * @param tagId
	 * @param timeout
	 * @param userData
	 * @param method
	 * @param href
	 */
	public synchronized void wnRequestJsonDataToServer(
			final String targetServerName, String url, String message,
			String packet, String isEncrypt, String isIndicator,
			String indicatorMessage, String isDummy, String retargetURL,
			String isCancelable,String tagId,int timeout,String userData, String method, String href) {

		// An empty packet leaves pb null, so the request is sent with no body.
		PacketBuffer pb = null;

		try {
			if (packet.length() > 0) {
				pb = new PacketBuffer(packet);
			}

			// Only an exact "Y" turns a flag on, so "y" or "N" both mean off; HTTP requests carry
			// an empty template.
			RequestOptions options = new RequestOptions(isEncrypt.equals("Y"),
					isIndicator.equals("Y"), indicatorMessage,
					isDummy.equals("Y"), callerObject.getSessionId(),
					targetServerName, retargetURL, "",
					isCancelable.equals("Y"), tagId, timeout, method, userData, href);

			callerObject.requestData(url, message, pb, options);

		} catch (Exception e) {
			// Failures are only logged; the caller gets no sign that the request was not sent.
			Logger.error(e);
		}
	}

	/**
	 * 소켓 통신 (isDummy는 "N", retargetURL은 없음)
	 * @param targetServerName
	 * @param trcode
	 * @param message
	 * @param packet
	 * @param templete
	 * @param isEncrypt
	 * @param isIndicator
	 * @param indicatorMessage
	 * @param isCancelable
	 * @param tagId
	 * @param userData
	 */
	public synchronized void WNRequestSocketDataToServer(String targetServerName, String trcode,
			String message, String packet, String templete, String isEncrypt,
			String isIndicator, String indicatorMessage, String isCancelable,
			String tagId, String userData) {

		// Fixed values: not a dummy, no retarget URL, and timeout "-1".
		wnRequestSocketDataToServer(targetServerName, trcode,
				message, packet, templete, isEncrypt,
				isIndicator, indicatorMessage, "N",
				"", isCancelable,tagId,userData, "-1");

		System.out.println("targetServerName: "+targetServerName);
		System.out.println("userData: "+userData);
	}

	/**
	 * 소켓 통신
	 * @param targetServerName
	 * @param trcode
	 * @param message
	 * @param packet
	 * @param templete
	 * @param isEncrypt
	 * @param isIndicator
	 * @param indicatorMessage
	 * @param isDummy
	 * @param retargetURL
	 * @param isCancelable
	 * @param tagId
	 * @param userData
	 */
	public synchronized void wnRequestSocketDataToServer(final String targetServerName, String trcode,
			String message, String packet, String templete, String isEncrypt,
			String isIndicator, String indicatorMessage, String isDummy,
			String retargetURL, String isCancelable,String tagId,String userData) {
		
		wnRequestSocketDataToServer(targetServerName, trcode,
				message, packet, templete, isEncrypt,
				isIndicator, indicatorMessage, isDummy,
				retargetURL, isCancelable,tagId,userData, "-1");
	}

	/**
	 * 소켓 통신 (timeout 지정)
	 * @param targetServerName
	 * @param trcode
	 * @param message
	 * @param packet
	 * @param templete
	 * @param isEncrypt
	 * @param isIndicator
	 * @param indicatorMessage
	 * @param isDummy
	 * @param retargetURL
	 * @param isCancelable
	 * @param tagId
	 * @param userData
	 * @param timeout
	 */
	public synchronized void wnRequestSocketDataToServer(final String targetServerName, String trcode,
			String message, String packet, String templete, String isEncrypt,
			String isIndicator, String indicatorMessage, String isDummy,
			String retargetURL, String isCancelable,String tagId,String userData, String timeout) {

		// Same body handling as the HTTP request.
		PacketBuffer pb = null;

		try {
			if (packet.length() > 0) {
				pb = new PacketBuffer(packet);
			}

			// Socket requests always use POST and an empty href; a non-numeric timeout makes
			// Integer.valueOf throw, which is logged and the request is not sent.
			RequestOptions options = new RequestOptions(isEncrypt.equals("Y"),
					isIndicator.equals("Y"), indicatorMessage,
					isDummy.equals("Y"), callerObject.getSessionId(),
					targetServerName, retargetURL, templete,
					isCancelable.equals("Y"), tagId, Integer.valueOf(timeout).intValue(), "POST", userData, "");

			callerObject.requestData(trcode, message, pb, options);

		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
		
	/**
	 * 서버로부터 리소스 업데이트를 수행합니다.(default method)<br/>
	 * 
	 * @param targetServerName
	 *            : 리소스를 가져올 서버명<br/>
	 * @param mode
	 *            : [DEV],[REAL]<br/>
	 *            DEV : DEVELOPMENT 단계일 경우. <br/>
	 *            REAL : SERVICING 단계일 경우.
	 */
	public void wnRequestAppUpdating(String targetServerName, String mode) {
		// Default form: no native callback, default update URI and message, no login info.
		wnRequestAppUpdating(targetServerName, mode, null, "", "", "");
	}

	/**
	 * 서버로부터 리소스 업데이트를 수행합니다.<br/>
	 * 
	 * @param targetServerName
	 *            : 리소스를 가져올 서버명<br/>
	 * @param mode
	 *            : [DEV],[REAL]<br/>
	 *            DEV : DEVELOPMENT 단계일 경우. <br/>
	 *            REAL : SERVICING 단계일 경우.
	 * @param extNativeCallBack
	 *            : 리소스 업데이트가 끝났을 시점을 알기위한 콜백함수 <br/>
	 *            result : SUCCESS, SUCCESS_AND_REFRESH, FORCED_APP_UPDATING
	 */
	public void wnRequestAppUpdating(String targetServerName, String mode,
			ResourceUtils.ExtNativeCallBack extNativeCallBack) {
		wnRequestAppUpdating(targetServerName, mode, extNativeCallBack, "", "", "");
	}

	/**
	 * Full form of the resource-update request; a non-empty loginInfo switches to the login
	 * variant, which sends stored file versions instead of a single version.
	 */
	public void wnRequestAppUpdating(String targetServerName, String mode,
			ResourceUtils.ExtNativeCallBack extNativeCallBack, String resourceUpdateUri, String responseTrcode, String loginInfo) {
		boolean isLoginInfoCall = false;  
		if (!(loginInfo == null || loginInfo.length() <= 0))
			isLoginInfoCall = true;
		
		Log.i("UpdateResource", "Start updating resource files..");
		// Stored for the response handling, which reports to it when there is no WebView; each
		// call replaces the previous callback, including with null.
		this.extNativeCallBack = extNativeCallBack;

		String deploy = "";
		String remark = "1";
		if (ucallBack == null) {
			ucallBack = createResUpdateCallback(isLoginInfoCall);
		}

		// LICENSE_IS_NOT_EXISTENCE
		try {

			// The license file hash must match deviceCode, ignoring case. A read or hash error
			// reaches the outer catch as LICENSE_IS_NOT_EXISTENCE, while later errors are reported
			// by the inner catch as NORMAL_ERROR.
			byte[] b = FileProviderUtils.readFileBytes(callerObject,
					commHandle.licensePath);

			if (!commHandle.deviceCode.toUpperCase().equals(
					FileHashUtil.computeHash(b).toUpperCase())) {
				ucallBack.onFail("BROKEN_INTEGRITY_OF_LICENSE", null);
				return;
			}

			// 라이선스 확인 이후의 오류는 NORMAL_ERROR로 알립니다.
			try {

				String currentVersion = ResourceUtils.getPrefValue("CF_CURRENT_VERSION", callerObject.getApplicationContext());
				String curPartitionCount = ResourceUtils.getPrefValue("CF_CURRENT_PARTITION_COUNT", callerObject.getApplicationContext());
				// A missing partition count is stored as "0" so that parseInt below has a number.
				if(curPartitionCount.equals(""))
				{
					ResourceUtils.putPrefValue("CF_CURRENT_PARTITION_COUNT","0",callerObject);
					curPartitionCount="0";
				}
				gUpdatedpartitionCount = Integer.parseInt(curPartitionCount);

				Logger.debug("UpdateResource", "CF_CURRENT_VERSION ["
						+ currentVersion + "]");
				Logger.debug("UpdateResource", "CF_CURRENT_VERSION ["
						+ currentVersion + "]");

				Logger.debug("UpdateResource_partition_count", "CF_CURRENT_PARTITION_COUNT ["+ curPartitionCount + "]");

				// remark comes from mode and stays "1" for any value other than DEV or REAL.
				if (mode.trim().toUpperCase().equals("DEV"))
					remark = "0";
				else if (mode.trim().toUpperCase().equals("REAL"))
					remark = "1";

				// deployMode overrides mode; e.g. deployMode "real" with mode "DEV" gives deploy
				// "1", and mode counts only when deployMode is neither value.
				if (commHandle.deployMode.trim().toUpperCase().equals("DEV"))
					deploy = "0";
				else if (commHandle.deployMode.trim().toUpperCase().equals("REAL"))
					deploy = "1";
				else
					deploy = remark;

				Logger.debug("UpdateResource", "deploy [" + deploy + "]");

				String fakeHash = commHandle.deviceHash;
				// Strips brackets from the deviceHash text and splits it on commas; only the part
				// count is logged.
				String[] arrStr =fakeHash.replace("[","").replace("]","").split(",");
				String licenseMpsn = commHandle.licenseMpsn;
				// Sixteen random characters followed by licenseMpsn, encrypted with AesUtil and
				// sent as "rsp".
				String rspString = ContentUtil.randomString(16) + commHandle.licenseMpsn;
				AesUtil aesUtil = new AesUtil();
				String rsp="";
				Logger.info("AESUtil", "rsp:::: string length:: "+rspString.length());
				rsp = aesUtil.encrypt(rspString);
				Logger.info("AESUtil", "rsp:::: "+rsp+" arrStr.length:: "+arrStr.length);
				
				JSONObject info = new JSONObject();

				if(isLoginInfoCall){
					info.put("loginInfo", new JSONObject(loginInfo));
					String versionHtml = ResourceUtils.getPrefValue("CF_CURRENT_VERSION_LIST", callerObject.getApplicationContext());
					
					// An empty stored version list is sent and stored as "[]".
					if(versionHtml == null || versionHtml.length() < 1){
						versionHtml = "[]";
						ResourceUtils.putStoredValue("CF_CURRENT_VERSION_LIST", "[]", callerObject);
					}

					info.put("update_check_files", new JSONArray(versionHtml));
				}else{
					info.put("version", currentVersion);
				}
				info.put("deploy", deploy);
				info.put("rsp", rsp);
				Logger.debug("IF", "Request infos[" + info.toString() + "]");

				HashMap<String, Object> info2 = commHandle
						.getSelectedNetInfo(targetServerName);

				// URI order: an explicit resourceUpdateUri, then the server's RESOURCEUPDATEURI,
				// then "rsc.auto_update".
				String resUpdate = "rsc.auto_update";
				try {
					if(resourceUpdateUri != null 
							&& resourceUpdateUri.length() > 0){
						resUpdate = resourceUpdateUri;
					}else{
						resUpdate = (String) info2.get("RESOURCEUPDATEURI");
					}
					if (resUpdate == null || resUpdate.length() < 1) {
						resUpdate = "rsc.auto_update";
					}
				}
				catch (Exception e) {
					Logger.debug("NAVITE_INTERFACE", e.toString());
				}

				PacketBuffer pb = new PacketBuffer(info.toString());

				// No encryption, indicator flag off with an update-check message, cancelable,
				// timeout -1, POST and empty userData.
				RequestOptions options = new RequestOptions(false, false,
						ResourceUtils.getMessage(callerObject, "mp_addon_net_ext_resource_update_checking"), false,
						callerObject.getSessionId(), targetServerName, "", "",
						true, "", -1, "POST", "{}", "");
				
				// responseTrcode is used as the message only when an explicit URI is also given;
				// otherwise the message is "C".
				if(resourceUpdateUri != null 
						&& resourceUpdateUri.length() > 0
						&& responseTrcode != null
						&& responseTrcode.length() > 0){
					callerObject.requestData(resUpdate, responseTrcode, pb, options);
				}else{
					callerObject.requestData(resUpdate, "C", pb, options);
				}

			}
			catch (Exception e) {
				e.printStackTrace();
				ucallBack.onFail("NORMAL_ERROR", e);
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ucallBack.onFail("LICENSE_IS_NOT_EXISTENCE", e);
			return;
		}

	}

	/**
	 * 저장된 리소스 버전을 기본 버전으로 초기화합니다.
	 */
	public void wnResetResourceVersion() {
		// Logs the stored version and the base version it is about to be replaced with.
		Logger.debug("ResetResourceVersion",
				"CF_CURRENT_VERSION ["
						+ ResourceUtils.getStoredValue("CF_CURRENT_VERSION",
								callerObject) + "]" + " to ["
						+ commHandle.baseVersion + "]");
		ResourceUtils.putStoredValue("CF_CURRENT_VERSION",
				commHandle.baseVersion, callerObject);
		// Blanked, so the next login update sends "[]" and stores it again.
		ResourceUtils.putStoredValue("CF_CURRENT_VERSION_LIST",
				"", callerObject);
	}
	
	/**
	 * Needs targetServerName, mode and callbackFunction; the callback name goes out as the request
	 * message to the fixed version URI.
	 */
	public void wnRequestAppVersion(String json) {

		try {
			JSONObject jsonData = new JSONObject(json);
			
			String targetServerName = jsonData.getString("targetServerName");
			String mode = jsonData.getString("mode");
			String callbackFunction = jsonData.getString("callbackFunction");
			
			wnRequestAppUpdating(targetServerName, mode, null, "/rest/api/res/version", callbackFunction, "");
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * An empty mode leaves remark at "1", so deploy comes from commHandle.deployMode or else is
	 * "1".
	 */
	public void wnLoginUpdateResources(String targetServerName, String loginInfo){
		wnRequestAppUpdating(targetServerName, "", null, "","", loginInfo);
	}
}
