/*
 * Sends JSON requests through a BaseConnection and PacketManager and hands each response back to
 * the screen that asked. requestData registers the request with PacketManager, whose returned id
 * is then passed as screen_id through every step. On a new thread it builds the HTTP header
 * fields, the message head and the {"head","body"} text, then calls requestAndReceiveData.
 * getResponseData parses a response, finds the activity registered under the id and either
 * delivers the body through onDataReceived or routes the error to handlingError. The handlingError
 * overloads dismiss the progress dialog, drop the packet and report on the UI thread; the
 * baseActivity field is shared by all of them and replaced by every requestData call.
 */
package kr.go.galrovel.implementation;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.request.RequestOptions;
import app.net.http.BaseConnection;
import app.net.http.FormParams;
import app.net.http.PacketManager;

import java.util.HashMap;

import kr.go.galrovel.BaseActivity;

import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.PacketBuffer;
import client.android.library.core.managers.ActivityStack;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDefaultNetworkManager extends BaseConnection {
	AppConfig commonConfig = AppConfig.getInstance();
	ProgressDialog progressDialog = null;
	/**
	 * The activity of the latest requestData call; its progress dialog is dismissed by whichever
	 * response or error arrives next, even one belonging to an earlier request.
	 */
	private BaseActivity baseActivity = null;

	/**
	 * Clears all pending packets in PacketManager before closing the connection.
	 */
	@Override
	public void disconnect() {
		PacketManager.getInstance().clearAll();
		super.netDisconnect();
	}

	/**
	 * Expects a response such as {"head":{"result_code":"200",...},"body":...}. Fields are
	 * collected inside one try block, so a failure keeps what was read so far and falls back to
	 * the passed screen id. The id then selects the activity, encoding and options stored by
	 * requestData.
	 */
	@Override
	public synchronized void getResponseData(Header[] headers, String responseString, int screen_id) {
		int requestScreenId = screen_id;
		String user_com_code = "";
		String contentType = "";
		String baseData = null;

		String result_code = "";
		String result_msg = "";

		try {
			// Built from the HTTP headers; when that method returns null, the isNull call below
			// throws and the NullPointerException handler takes over.
			JSONObject respHeadJsonObj = this.getResponseHttpHeader(headers, screen_id);
			JSONObject responseJson = new JSONObject(responseString);

			JSONObject headData = (JSONObject) responseJson.get("head");
			Object body = responseJson.get("body");
			if (body instanceof JSONObject) {
				// The body is kept as JSON text whether it is an object or an array. Any other
				// value, such as null or a string, is kept as its text.
				baseData = ((JSONObject) responseJson.get("body")).toString();
			} else if (body instanceof JSONArray) {
				baseData = ((JSONArray) responseJson.get("body")).toString();
			} else {
				baseData = String.valueOf(body);
			}

			// user_com_code comes from the HTTP headers first and otherwise from the target stored
			// for this screen id.
			if (!respHeadJsonObj.isNull("user_com_code")) {
				user_com_code = respHeadJsonObj.getString("user_com_code");
			}
			if(user_com_code == null || user_com_code.equals("")) {
				user_com_code = (String) PacketManager.getInstance().getRequestTarget(screen_id);
			}
			if (!headData.isNull("result_code")) {
				result_code = headData.getString("result_code");
			}
			if (!headData.isNull("result_msg")) {
				result_msg = headData.getString("result_msg");
			}
			if (!headData.isNull("callback_function")) {
				headData.getString("callback_function");
			}
			// A screen_id in the head, such as "12", replaces the passed id; a non-numeric value
			// throws, and the general handler restores the passed id.
			if (!headData.isNull("screen_id")) {
				requestScreenId = Integer.valueOf(headData.getString("screen_id"));
			}

		} catch (NullPointerException e) {
			Logger.e(e);
			System.out.println("NullPointerException occured.");
			// After any parse failure the passed-in id is used for the lookup and removal below.
			// Fields read before the failure are kept.
			requestScreenId = screen_id;
		} catch (JSONException e) {
			Logger.e(e);
			System.out.println("JSONException occured.");
			requestScreenId = screen_id;
		} catch (Exception e) {
			Logger.e(e);
			System.out.println("Exception occured.");
			requestScreenId = screen_id;
		}

		// With no activity under the id, the error goes to the top activity with no options; after
		// a parse failure result_code is still "", which parseResultCode turns into 9997.
		AbstractActivity requestActivity = (AbstractActivity) PacketManager.getInstance().getActivity(requestScreenId);
		try {
			if (requestActivity != null) {
				contentType = PacketManager.getInstance().getEncoding(requestScreenId);
				RequestOptions requestOption = PacketManager.getInstance().getNetwork(requestScreenId);
				if (baseActivity != null && baseActivity.progressShowing) {
					baseActivity.dismissProgressDialog();
				}
				// Only "200" counts as success. Any other result_code is parsed as an int and used
				// as the error code, or 9997 when it is not numeric.
				if (result_code.compareTo("200") == 0) {
					requestActivity.onDataReceived(0, user_com_code, contentType,
						baseData, requestOption);

				} else {
					if (baseActivity != null && baseActivity.progressShowing) {
						baseActivity.dismissProgressDialog();
					}
					handlingError(requestActivity, user_com_code, parseResultCode(result_code),
						result_msg, requestOption);
				}
			} else {
				if (baseActivity != null && baseActivity.progressShowing) {
					baseActivity.dismissProgressDialog();
				}
				handlingError((AbstractActivity) ActivityStack.getInstance().getTopActivity(), user_com_code,
					parseResultCode(result_code), result_msg, null);
			}
			// Reached only when nothing above threw, so the packet stays registered if delivery
			// fails.
			PacketManager.getInstance().removePacket(requestScreenId);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * "404" gives 404; an empty or non-numeric code gives 9997, which handlingError treats as a
	 * connection error.
	 */
	private int parseResultCode(String code) {
		try {
			return Integer.parseInt(code);
		} catch (NumberFormatException e) {
			return 9997;
		}
	}

	/**
	 * Copies each header name and value into a JSON object; for a repeated name the last value
	 * wins, since put replaces. A null headers array throws a NullPointerException out of this
	 * method, while a JSONException reports error 9997 and returns null.
	 */
	public JSONObject getResponseHttpHeader(Header[] headers, int screen_id) {
		JSONObject jsonHeader;
		try {
			jsonHeader = new JSONObject();
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				jsonHeader.put(header.getName(), header.getValue());
			}

			if (!jsonHeader.isNull("user_data_type")) {
				jsonHeader.getString("user_data_type");
			}

			if (!jsonHeader.isNull("user_com_code")) {
				jsonHeader.getString("user_com_code");
			}

			if (!jsonHeader.isNull("user_data_enc")) {
				jsonHeader.getString("user_data_enc");
			}
			if (!jsonHeader.isNull("Content-Type")) {
				jsonHeader.getString("Content-Type");
			}
		} catch (JSONException e) {
			this.handlingError(9997, ContentUtil.getResourceId(this.commonConfig.getContext(), "string", "mp_addon_net_error_msg_internal_network3"), screen_id);
			Logger.e(e);
			System.out.println("Exception occured.");
			return null;
		}
		return jsonHeader;
	}

	/**
	 * Does nothing when sender is null, and runs on the sender's UI thread because it shows toasts
	 * and calls the activity back. 404 always shows the generic connection message. 9996 and 9997
	 * show the server message, or the generic one when that is empty. Any other code shows no
	 * toast and passes the escaped server message to onNetworkError.
	 */
	public synchronized void handlingError(final AbstractActivity sender, final String target, final int errorCode, final String errorMessage,
		final RequestOptions requestOption) {
		if (sender != null) {
			sender.runOnUiThread(new Runnable() {
				public void run() {
					int receiveErrorCode = 0;

					String receiveErrorMessage = errorMessage;
					String errorStringPublic = "";
					String errorStringSystem = "";
					receiveErrorCode = errorCode;
					errorStringSystem = String.valueOf(errorCode);
					switch (receiveErrorCode) {
						case 404:
							errorStringPublic = sender.getString(ContentUtil.getResourceId(commonConfig.getContext(), "string", "mp_network_connection_error"));
							Toast.makeText(sender, errorStringPublic, Toast.LENGTH_SHORT).show();
							sender.onNetworkError(
								_agent,
								target,
								errorStringSystem,
								errorStringPublic, requestOption);
							break;

						case 9996:
						case 9997:
							errorStringPublic = receiveErrorMessage == null || receiveErrorMessage.equals("") ? sender
								.getString(ContentUtil.getResourceId(commonConfig.getContext(), "string", "mp_network_connection_error")) :
								receiveErrorMessage;
							Toast.makeText(sender, errorStringPublic, Toast.LENGTH_SHORT).show();
							sender.onNetworkError(
								_agent,
								target,
								errorStringSystem,
								errorStringPublic, requestOption);
							break;
						default:
							// escape the message for use inside a script string
							receiveErrorMessage = receiveErrorMessage.replace("\\", "\\\\").replace("'", "\\'")
								.replace("\"", "\\\"").replace("\r\n", "\\n").replace("\n", "\\n");
							sender.onNetworkError(_agent,
								target,
								errorStringSystem,
								receiveErrorMessage, requestOption);
							break;
					}
				}
			});
		}
	}

	/**
	 * obj must be a BaseActivity or null, because it is cast and stored in baseActivity, and null
	 * options are replaced with defaults. The network work runs on a new thread, so this method
	 * returns before any response arrives.
	 */
	@Override
	public synchronized void requestData(final String user_com_code, final PacketBuffer header,
		final String callbackFunction, Object obj, RequestOptions requestOption) {
		final int requestId;
		if (requestOption == null) {
			requestOption = new RequestOptions();
		}
		baseActivity = (BaseActivity) obj;
		if(requestOption.showProgress && baseActivity !=null) {
			baseActivity.showProgressDialog();
		}
		requestId= PacketManager.getInstance().addPacket(user_com_code, requestOption, callbackFunction,
			this.progressDialog, obj);
		final RequestOptions options = requestOption;

		new Thread() {
			public void run() {
				try {
					if (!HttpDefaultNetworkManager.this.connect(requestId)) {
						return;
					} else {
						JSONObject responseHttpHeaderSet = HttpDefaultNetworkManager.this.setRequestHttpHeader(
							user_com_code, options, requestId);
						JSONObject responseDataSet = HttpDefaultNetworkManager.this.setRequestHeader(callbackFunction,
							requestId, options);
						String responseData = HttpDefaultNetworkManager.this.setRequestData(responseDataSet, header,
							options, requestId);
						// A null result means setRequestData has already reported the error, so
						// nothing is sent.
						if (responseData != null) {
							FormParams formParams = new FormParams(HttpDefaultNetworkManager.this._encoding);
							Logger.log("STRAT","-- Update 전문 통신 시작 <<<<<<<<<<<<<<" );
							HttpDefaultNetworkManager.this.requestAndReceiveData(options.target, responseHttpHeaderSet,
								null, responseData, options, requestId);
						}
					}
				} catch (Exception e) {
					// Any exception on the thread is reported as 9997 with the first internal
					// network message, which also removes the packet.
					HttpDefaultNetworkManager.this.handlingError(9997,
						ContentUtil.getResourceId(commonConfig.getContext(), "string", "mp_addon_net_error_msg_internal_network1"),
						requestId);

				}
			}
		}.start();
	}

	/**
	 * Wraps the head from setRequestHeader and the payload as {"head":...,"body":...}. The payload
	 * is tried as a JSON object, then as an array: "{\"a\":1}" gives an object body, "[1,2]" an
	 * array body, and "abc" fails both, reports 9997 and returns null. A null payload gives a
	 * message with only a head, and a null header object throws and is reported the same way.
	 */
	@Override
	public String setRequestData(JSONObject requestDataJsonObj, PacketBuffer payLoadStr, RequestOptions requestOption,
		int screen_id) {

		// serialize
		String serviceJson = null;
		boolean encrypt = requestOption.encrypt;
		try {
			JSONObject requestSet = new JSONObject();
			requestSet.put("head", requestDataJsonObj.get("head"));
			if (payLoadStr != null) {
				try {
					JSONObject payLoadJsonObject = new JSONObject(payLoadStr.toString());
					requestSet.put("body", payLoadJsonObject);
					return requestSet.toString();
				} catch (JSONException e) {
					// not a JSON object; tried as a JSON array below
				}
			}

			if (payLoadStr != null) {
				try {
					try {
						JSONArray payLoadJsonArray = new JSONArray(payLoadStr.toString());
						requestSet.put("body", payLoadJsonArray);
					} catch (NullPointerException e) {
						Logger.e(e);
						System.out.println("NullPointerException occured.");
					}
				} catch (JSONException e) {
					this.handlingError(9997,
						ContentUtil.getResourceId(commonConfig.getContext(), "string", "mp_addon_net_error_msg_internal_network2"),
						screen_id);
					Logger.e(e);
					System.out.println("JSONException occured.");
					return null;
				}

			}
			serviceJson = requestSet.toString();
		} catch (JSONException e) {
			this.handlingError(9997,
				ContentUtil.getResourceId(commonConfig.getContext(), "string", "mp_addon_net_error_msg_internal_network2"),
				screen_id);
			Logger.e(e);
			System.out.println("JSONException occured.");
			return null;
		} catch (Exception e) {
			this.handlingError(9997,
				ContentUtil.getResourceId(commonConfig.getContext(), "string", "mp_addon_net_error_msg_internal_network2"),
				screen_id);
			Logger.e(e);
			System.out.println("Exception occured.");
			return null;
		}
		return serviceJson;

	}

	/**
	 * Fills the head from AppConfig values and the screen id as text. The head is put into
	 * requestSet before action and service_id are added; they still appear because the same object
	 * is held. If serviceInfo is not JSON or lacks a key, the error is only logged and the head is
	 * returned without the missing values.
	 */
	@Override
	public JSONObject setRequestHeader(String functionName, int screen_id, RequestOptions requestOption) {
		JSONObject requestSet = new JSONObject();
		JSONObject headSet = new JSONObject();

		try {
			headSet.put("app_version", this.commonConfig.appVersion);
			headSet.put("app_name", this.commonConfig.appName);
			headSet.put("appid", this.commonConfig.applicationId);

			headSet.put("screen_id", String.valueOf(screen_id));
			headSet.put("system_version", this.commonConfig.osVersion);
			headSet.put("system_name", this.commonConfig.osName);

			headSet.put("device_id", this.commonConfig.deviceId);
			headSet.put("device_md", this.commonConfig.deviceModel);

			headSet.put("phone_no", this.commonConfig.phoneNumber);
			headSet.put("callback_request_data_flag", "n");

			requestSet.put("head", headSet);

			try {
				JSONObject serviceInfo = new JSONObject(requestOption.serviceInfo);
				headSet.put("action", serviceInfo.getString("action"));
				headSet.put("service_id", serviceInfo.getString("service_id"));
			} catch (JSONException e) {
				Logger.e(e);
				System.out.println("JSONException occured.");
			} catch (Exception e) {
				Logger.e(e);
				System.out.println("Exception occured.");
			}
		} catch (JSONException e) {
			Logger.e(e);
			System.out.println("Exception occured.");
			return null;
		} catch (Exception e) {
			this.handlingError(9997,
				ContentUtil.getResourceId(commonConfig.getContext(), "string", "mp_addon_net_error_msg_internal_network2"),
				screen_id);
			Logger.e(e);
			System.out.println("Exception occured.");
			return null;
		}
		return requestSet;
	}

	// HTTP Request를 수행하기 위한 http header properties 설정
	@Override
	public JSONObject setRequestHttpHeader(String user_com_code, RequestOptions requestOption, int screen_id) {
		// Chooses the header set from the network entry named by serverName. Without a
		// RESOURCEUPDATEURI value, or with no entry at all, whose lookup throws and is logged, it
		// sends the user_data_* fields and service_code "dummy" or "". With such a value it sends
		// a JSON content type, e.g. "application/json; charset=UTF-8" for ENCODING "UTF-8", and
		// stores user_com_code in requestOption.resourcePath.
		boolean encrypt = requestOption.encrypt;
		boolean service = requestOption.dummyService;
		String selectedGroup = requestOption.serverName;
		HashMap<String, Object> networkInfo = this.commonConfig.getSelectedNetInfo(selectedGroup);
		String resourceUpdateUri = null;
		String encoding = null;
		try {
			resourceUpdateUri = (String) networkInfo.get("RESOURCEUPDATEURI");
			encoding = (String) networkInfo.get("ENCODING");
		} catch (NullPointerException e1) {
			Logger.e(e1);
			System.out.println("NullPointerException occured.");
		} catch (Exception e1) {
			Logger.e(e1);
			System.out.println("Exception occured.");
		}

		JSONObject generalSet = new JSONObject();
		try {
			if (resourceUpdateUri == null) {
				generalSet.put("user_data_type", this.commonConfig.dataFormat);
				generalSet.put("user_com_code", user_com_code);
				generalSet.put("user_data_enc", (encrypt) ? "y" : "n");
				if (service)
					generalSet.put("service_code", "dummy");
				else
					generalSet.put("service_code", "");
			} else {
				generalSet.put("content_type", "application/json; charset=" + encoding);
				generalSet.put("Accept", "application/json");
				requestOption.resourcePath = user_com_code;
			}
		} catch (JSONException e1) {
			Logger.e(e1);
			System.out.println("Exception occured.");
		} catch (Exception e2) {
			this.handlingError(9997,
				ContentUtil.getResourceId(this.commonConfig.getContext(), "string", "mp_addon_net_error_msg_internal_network1"),
				screen_id);
			Logger.e(e2);
			System.out.println("Exception occured.");
			return null;
		}
		return generalSet;
	}

	/**
	 * Reads the options and target for the id before removePacket discards them, then reports to
	 * the top activity of ActivityStack.
	 */
	@Override
	public synchronized void handlingError(final int errorCode, final String errorMessage, final int screen_id) {
		try {
			RequestOptions requestOption = PacketManager.getInstance().getNetwork(screen_id);
			String user_com_code = (String) PacketManager.getInstance().getRequestTarget(screen_id);
			
			if (baseActivity != null && baseActivity.progressShowing) {
				baseActivity.dismissProgressDialog();
			}
			PacketManager.getInstance().removePacket(screen_id);
			this.handlingError(((AbstractActivity) ActivityStack.getInstance().getTopActivity()), user_com_code,
				errorCode, errorMessage,requestOption);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Turns a string resource id into text through the top activity; with no top activity the
	 * message is "".
	 */
	public synchronized void handlingError(final int errorCode,final int resourceCode,final int screen_id) {
		AbstractActivity self = (AbstractActivity) ActivityStack.getInstance().getTopActivity();
		this.handlingError(errorCode, self != null ? self.getString(resourceCode) : "",screen_id);
	}
}
