/*
 * Builds a JSON diagnostic record about the device and its push configuration, then posts it as
 * one form field to a log server through a Volley queue. getInstance must be called first, because
 * it creates the shared instance and queue and stores the context that uploadLog later reads for
 * config, identifiers and the server URL. logError is the public entry point, uploadLog assembles
 * the record, and post sends it and routes the reply to a LogCallback. Here the callback's two
 * handlers only print to the debug log, and no upload happens when no server URL is stored.
 */
package app.client.push.library.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.core.PushHandler;
import app.push.sdk.core.common.DebugLog;
import app.push.sdk.core.common.PushConfig;
import app.push.util.PushHelper;

public class LogReporter {

	/**
	 * Replaced on every getInstance call, so an upload uses the context of the most recent caller.
	 */
	static Context context;
	static LogReporter instance;
	/**
	 * Created once, from the context passed on the first getInstance call, and shared by every
	 * later post.
	 */
	static RequestQueue requestQueue;

	/**
	 * Lazy singleton without synchronization: the first call creates both the instance and the
	 * queue, and later calls keep them and only swap the stored context.
	 */
	public static LogReporter getInstance(Context context) {

		if (instance == null) {
			instance = new LogReporter();
			requestQueue = Volley.newRequestQueue(context);
		}

		LogReporter.context = context;
		return instance;
	}


	/**
	 * Fields are collected into logJobj, and the finally block serializes whatever was put so far,
	 * so a JSONException part-way still sends a partial record. retryCount is only echoed into the
	 * record and the log lines.
	 */
	private void uploadLog(String errorMsg, final int retryCount) {

		// 파라메터
		HashMap<String, String> params = new HashMap<String, String>();

		JSONObject logJobj = new JSONObject();
		try {

			// PUSH 설정 객체 생성
			PushConfig pushConfig = PushHandler.getInstance().getConfig(context);
			// 날짜 생성
			long now = System.currentTimeMillis();
			Date date = new Date(now);
			// Formats local time as year-month-day, then a comma and 24-hour time with seconds.
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");

			// json 파라메터 객체 생성
			logJobj.put("lib-version", "5.1.1.51, (2020.11.02)");
			logJobj.put("deviceid", PushHelper.getDeviceId(context));
			logJobj.put("cuid", PushHandler.getInstance().getCuid(context));
			logJobj.put("psid", PushHandler.getInstance().getPsid(context));
			logJobj.put("pushtype", pushConfig.getPushType());
			logJobj.put("policy", pushConfig.getServerPolicy());
			logJobj.put("model", android.os.Build.MODEL);
			logJobj.put("OS-version", android.os.Build.VERSION.SDK_INT);
			logJobj.put("time", sdfNow.format(date).toString());
			logJobj.put("retry count :", "" + retryCount);
			logJobj.put("error", "" + errorMsg);

		} catch (JSONException e) {

			e.printStackTrace();

		} finally {

			// toString(1) indents one space per level; if it throws, the failure is ignored and
			// the post goes out without the log parameter.
			try {

				// put parameter
				params.put("log", logJobj.toString(1));

			} catch (Exception ex) {}

			// Report 로그 업로드
			final String logServerUrl = PushHelper.readString("LOG_SERVER_URL", context, "");

			// The stored URL is concatenated directly with the endpoint name, so it needs its own
			// trailing slash.
			if (!TextUtils.isEmpty(logServerUrl)) {

	            // http post
				this.post(logServerUrl+"putAppLog.ctl", params, new LogCallback() {

	            	@Override
					public void onLogRequestSuccess(String url, HashMap<String, String> param, String result) {

						DebugLog.print("[SUCCESS(retried"+retryCount+")] URL :"+url+"\n[Parameter] "+ param.toString()+"\n[Result] "+result);

					}

					@Override
					public void onLogRequestFail(final String url,final HashMap<String, String> params,final String result) {

						DebugLog.print("[fail(retried"+retryCount+")] URL :"+url+"\n[Parameter] "+ params.toString()+"\n[Result] "+result);
	            	} });
			}
		}
	}

	/**
	 * Sends params as a form body, since getParams returns the same map. On a reply, the callback
	 * gets the response string; on an error, it gets the error body or message.
	 */
	public void post(String url, HashMap<String, String> params, final LogCallback callback) {

		DebugLog.print(url + params.toString());

		RequestQueue queue = requestQueue;

		// 요청한다.
        StringRequest request = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>(){
        	@Override
			public void onResponse(String result) {

	            // 출력.
        		callback.onLogRequestSuccess(url, params, result);
	        }}, new Response.ErrorListener() {
	            @Override
				public void onErrorResponse(VolleyError error) {

	                error.printStackTrace();
	                String result;
					try {
						// A response body means the server answered with an error status.
						// Otherwise there was no reply, and String.valueOf turns a null message
						// into the text "null".
						if (error.networkResponse != null) {
							result = new String(error.networkResponse.data, "utf-8");
						} else {
							result = String.valueOf(error.getMessage());
						}

						callback.onLogRequestFail(url, params, result);

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	            }
	        }){

	    	@Override
			protected Map<String, String> getParams(){

	    		return params;
	    	}
	    };

	    // TIMEOUT 설정
	    request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

	    // 큐에 추가 한다.
	    queue.add(request);
	}


	/**
	 * Uploads a single record with a retry count of 0.
	 */
	public void logError(String errorMsg) {

		uploadLog(errorMsg, 0);
	}

}
