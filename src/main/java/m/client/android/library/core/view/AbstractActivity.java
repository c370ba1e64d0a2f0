/*
 * Base screen that reads its parameter map from the launching intent's "PARAMS" extra, mirrors it
 * into a plain key-value map, registers itself on the shared ActivityStack under its id and target
 * URL, and then hands the parameters to the subclass through onParameters. It takes itself off the
 * stack in onDestroy. Subclasses supply the data, network-error, request and termination hooks,
 * and requestData just forwards to sendRequest. checkPermissions keeps its callback in
 * permissionCallback before asking for anything.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.HashMap;

import app.request.RequestOptions;
import client.android.library.core.managers.ActivityStack;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.PacketBuffer;
import mobile.client.android.library.core.common.ParameterMap;

/**
 * 프레임워크가 띄우는 모든 화면의 기본 Activity. 인텐트의 "PARAMS" 로 화면 파라미터를 받고,
 * 화면 스택(ActivityStack)에 자신을 등록한다.
 */
public abstract class AbstractActivity extends Activity implements ParameterActivity {

	/** 화면 파라미터 */
	protected ParameterMap m_ParamMap = new ParameterMap();

	/** 스택의 위 화면들을 닫고 돌아온 화면인가 여부 */
	protected boolean m_ClearTop = false;

	/**
	 * Set once in onCreate from the display metrics, with screen and display pairs holding the
	 * same pixel size.
	 */
	public int screenWidth;
	public int screenHeight;
	public int displayWidth;
	public int displayHeight;

	/** 화면 클래스 이름 (ActivityNavigator 가 스택의 화면과 비교한다) */
	public String className = getClass().getName();

	/** 화면 파라미터의 키와 값 */
	public HashMap<String, Object> parameters = new HashMap<String, Object>();

	/** 권한 요청(999) 결과를 받을 callback */
	public PermissionCallback permissionCallback = null;

	/**
	 * Static counter shared by all screens; each instance takes the next value when constructed,
	 * so ids start at 1.
	 */
	private static int activityCount = 0;
	private final int activityId = ++activityCount;

	public abstract void onDataReceived(int type, String rtype, String cmd, String data, RequestOptions options);

	public abstract void onNetworkError(String type, String state, String detail, String message, RequestOptions options);

	public abstract void sendRequest(String service, String callback, PacketBuffer data, RequestOptions options);

	public abstract void onTerminate();

	public abstract void onParameters(ParameterMap params);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the empty default map when the intent carries no PARAMS extra.
		ParameterMap params = (ParameterMap) getIntent().getSerializableExtra("PARAMS");
		if (params != null) {
			m_ParamMap = params;
		}
		// Keys are cast to String, so a non-String key throws ClassCastException here.
		for (Object key : m_ParamMap.keySet()) {
			parameters.put((String) key, m_ParamMap.getValue((String) key));
		}
		// Only the exact value "Y" of SHOULD_REMOVE_ACTS marks the screen as reached by closing
		// the screens above it.
		m_ClearTop = "Y".equals(m_ParamMap.getValue("SHOULD_REMOVE_ACTS"));

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = displayWidth = dm.widthPixels;
		screenHeight = displayHeight = dm.heightPixels;

		super.onCreate(savedInstanceState);

		String url = (String) m_ParamMap.getValue("TARGET_URL");
		// Registered under TARGET_URL, or the simple class name when none is given; onParameters
		// runs after registration, so the subclass already finds itself on the stack.
		ActivityStack.getInstance().push(activityId, url == null ? getClass().getSimpleName() : url, this);
		onParameters(m_ParamMap);
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the stack so a destroyed screen is no longer listed there.
		ActivityStack.getInstance().removeActivityFinish(this, false);
		super.onDestroy();
	}

	public ParameterMap getParameters() {
		return m_ParamMap;
	}

	/** 화면 파라미터 중 PARAMETERS (페이지로 넘길 query string) */
	public String getParamsHashMap() {
		String params = (String) m_ParamMap.getValue("PARAMETERS");
		// Never returns null: a missing PARAMETERS entry yields an empty string.
		return params == null ? "" : params;
	}

	/** 이전 화면에서 돌려받은 파라미터 */
	public String getSavedParameter() {
		return (String) m_ParamMap.getValue("SAVED_PARAMETERS");
	}

	public void removeParameter(String queryString) {
		// Only the keys parsed from queryString are used; each is dropped from both maps and its
		// value is ignored.
		ParameterMap removed = new ParameterMap(queryString);
		for (Object key : removed.keySet()) {
			removeParameterKey((String) key);
		}
	}

	public void removeParameterKey(String key) {
		// Both maps are updated so they stay in step.
		m_ParamMap.remove(key);
		parameters.remove(key);
	}

	public String getSessionId() {
		return AppConfig.getInstance().getSessionValue("JSESSIONID");
	}

	public int getActivityId() {
		return activityId;
	}

	public int getClassId() {
		// Screens of the same class share this id, and being a string hash, two different classes
		// can share it too.
		return className.hashCode();
	}

	public int getDefaultAnimationType() {
		return AppConfig.getInstance().animateLevel;
	}

	public void requestData(String service, String callback, PacketBuffer data, RequestOptions options) {
		sendRequest(service, callback, data, options);
	}

	/**
	 * 허용되지 않은 권한만 요청한다. 모두 허용되어 있으면 바로 onGranted 를 부른다.
	 */
	public void checkPermissions(String[] permissions, int requestCode, PermissionCallback callback) {
		// Stored before checking, so it is in place for the result of the request below.
		permissionCallback = callback;
		java.util.ArrayList<String> needed = new java.util.ArrayList<String>();
		for (String permission : permissions) {
			// Only permissions not yet granted are requested; checkSelfPermission and
			// requestPermissions exist from API 23.
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				needed.add(permission);
			}
		}
		// An empty permissions array also leads straight to onGranted.
		if (needed.isEmpty()) {
			callback.onGranted();
		} else {
			requestPermissions(needed.toArray(new String[0]), requestCode);
		}
	}
}
