/*
 * A WebView that carries per-page data for the navigation code: a name, the directory of its file,
 * animation and orientation codes, a ParameterMap of query values and its WNInterfaceManager. Its
 * loadUrl override can skip javascript: urls while text is being edited, and it reapplies the
 * background and layer type on every call.
 */
package m.client.android.library.core.customview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.ParameterMap;
import client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.ResourceUtils;

public class MPWebView extends WebView {
	private String filePath = "";

	private String name = "";

	private int animationType = 1;

	private int orientationType = 0;

	/**
	 * Null until initParameter runs; every other parameter method except getParameter dereferences
	 * it.
	 */
	protected ParameterMap parameter = null;

	private WNInterfaceManager wnInterfaceManager = null;

	private boolean hwAccelerateFlag = false;

	public MPWebView(Context context) {
		super(context);
	}

	/**
	 * A missing key comes back as "" rather than null.
	 */
	public String getParameterValue(String key) {
		String value = (String) this.parameter.getValue(key);
		return ((value == null) ? "" : value);

	}

	public String getParameterData() {

		String resultValue = this.parameter.toJsonString();
		return ((resultValue == null) ? "" : resultValue);
	}

	public void putParameter(String key, String value) {
		this.parameter.setValue(key, value);

	}

	public void addQueryString(String url) {
		this.parameter.addQueryString(url);
	}

	public void removeParameterKey(String key) {
		this.parameter.remove(key);
	}

	public void resetParameter() {
		this.parameter.clear();
	}

	public void updateParameter(String data) {
		this.parameter.addQueryString(data);
	}

	/**
	 * The first call builds the map from url; later calls merge the url's query string into the
	 * existing map.
	 */
	public void initParameter(String url) {
		if (this.parameter == null)
			this.parameter = new ParameterMap(url);
		else
			this.parameter.addQueryString(url);
	}

	public int getAnimationType() {
		return animationType;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getName() {
		return name;
	}

	public int getOrientationType() {
		return this.orientationType;
	}

	public ParameterMap getParameter() {
		return this.parameter;
	}

	public WNInterfaceManager getWNInterfaceManager() {
		return wnInterfaceManager;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void loadUrl(String s) {
		HitTestResult hitTestResult = null;
		try {
			hitTestResult = getHitTestResult();
		} catch (NullPointerException e) {
		}

		// While the keyboard is kept, javascript calls are skipped when an editable text is focused
		try {
			// Type 9 is HitTestResult.EDIT_TEXT_TYPE; a url not starting with javascript: always
			// loads, and a load error is printed, not thrown.
			if ((!AppConfig.getInstance().isKeepKeyboard())
					|| (!s.startsWith("javascript:")) || (hitTestResult == null) || (hitTestResult
							.getType() != 9))
				super.loadUrl(s);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs on every call, skipped load or not: a transparent background, then layer type 2
		// (hardware) when hwAccelerateFlag is set, else the AppConfig value "hardware" or
		// "software" (1); any other value leaves the layer type as it was.
		setBackgroundColor(0);
		if (this.hwAccelerateFlag) {
			setLayerType(2, null);
			if (isHardwareAccelerated())
				Logger.info("MPWebView", "on Hardware Accelerate");
		} else {
			if (Build.VERSION.SDK_INT >= 11) {
				if (AppConfig.getInstance().getHardwareAccel()
						.equals("hardware"))
					setLayerType(2, null);
				else if (AppConfig.getInstance().getHardwareAccel()
						.equals("software")) {
					setLayerType(1, null);
				}
			}
		}
	}

	public void setAnimationType(int paramInt) {
		this.animationType = paramInt;
	}

	/**
	 * Keeps everything before the last path segment, e.g. "www/html/main.html" gives "www/html/";
	 * indexOf finds the first occurrence of that segment's text.
	 */
	public void setFilePath(String url) {
		String arrayPath[] = url.split("/");
		this.filePath = url.substring(0, url.indexOf(arrayPath[arrayPath.length - 1]));
	}

	public void setHwAccelerateFlag(boolean hwAccelerateFlag) {
		this.hwAccelerateFlag = hwAccelerateFlag;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrientationType(int paramInt) {
		this.orientationType = paramInt;
	}

	public void setParameter(String key, String value) {
		this.parameter.setValue(key, value);
	}

	public void setWNInterfaceManager(WNInterfaceManager wnInterfaceManager) {
		this.wnInterfaceManager = wnInterfaceManager;
	}

	/**
	 * The String overloads turn names into codes through ResourceUtils before storing them.
	 */
	public void setAnimationType(String animationName) {
		this.animationType = ResourceUtils.getAnimationCode(animationName);
	}

	public void setOrientationType(String orientationName) {
		this.setOrientationType(ResourceUtils
				.getOrientationCode(orientationName));
	}

}
