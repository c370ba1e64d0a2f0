package client.android.library.core.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.client.android.library.core.common.AppConfig;
import client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginManager {
	private static PluginManager instance;
	private PluginInterface plugin;
	/** 플러그인이 호출(startActivityForResult)되었을때, 화면을 다시 그리지 않기위한 플래그. */
	private boolean pluginFlag = false;
	private String pendingCallback = "";

	/*
	 * 플러그인 실행 준비<br> method, param으로 들어가는 값은 JS 쪽 함수의 파라미터와 리턴값에 따라 결정된다.
	 * 
	 * @param method 메소드명
	 * 
	 * @param param 파라미터(형식:JSONArray). JS쪽 값들을 파라미터로 넣는다.(순서대로, JSONArray형식)
	 * 
	 * @param classPath 클래스 경로
	 * 
	 * @param activity 액티비티
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void invokePlugin(String method, String param, String classPath,
			AbstractActivity activity, WebView webView) throws Exception {
		if (method == null) {
			throw new Exception("parameter [method] is empty");
		}
		if (param == null) {
			throw new Exception("parameter [param] is empty");
		}

		JSONArray jsonArray = new JSONArray(param);
		Class[] methodClass = new Class[jsonArray.length()];
		Object[] methodValue = new Object[jsonArray.length()];

		for (int i = 0; i < jsonArray.length(); i++) {
			Object val = jsonArray.get(i);
			if (val instanceof Boolean) {
				methodClass[i] = boolean.class;
				methodValue[i] = val;
			} else if (val instanceof Integer) {
				methodClass[i] = int.class;
				methodValue[i] = val;
			} else {
				methodClass[i] = String.class;
				methodValue[i] = String.valueOf(val);
			}
		}

		// noinspection rawtypes
		Class[] argsClass = { AbstractActivity.class, WebView.class };
		Object[] argsObject = { activity, webView };

		try {
			ClassManager.getInstance().invokeMethod(classPath, method, methodClass, methodValue, argsClass, argsObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * PluginManager 인스턴스.
	 */
	public static PluginManager getInstance() {
		if (instance == null) {
			synchronized (PluginManager.class) {
				if (instance == null) {
					instance = new PluginManager();
				}
			}
		}
		return instance;
	}

	private boolean isPluginClass(String pluginClassString) {
		List<String> tapClassList = new ArrayList<String>();

		if (AppConfig.getInstance().pluginClasses != null) {
			tapClassList.addAll(Arrays.asList(AppConfig.getInstance().pluginClasses));
		}

		String[] tapClasses = tapClassList.toArray(new String[] {});
		boolean isApply = false;

		for (String className : tapClasses) {
			if (className.equals(pluginClassString)) {
				isApply = true;
				break;
			}
		}
		return isApply;
	}

	/**
	 * Plugin을 통해 startActivityForResult시 호출된다.<br>
	 * 
	 * navtive appliaction 사용 시, 등록된 plugin에 대한 plugin.onPluginActivityResult()를 실행한다.<br>
	 * plugin에는 onPluginActivityResult 구현해야 한다.<br>
	 * pendingCallback이 있을경우 pendingCallback을 실행한다.<br>
	 * pendingCallback onPluginActivityResult([requestcode값, resultCode값, data의
	 * 내용(JSONObject)])<br>
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data, final AbstractActivity activity, final WebView webView){		
		if (plugin != null) {
			// 플러그인 컨트롤 - 2
			plugin.onPluginActivityResult(requestCode, resultCode, data);
			if (!pluginFlag)
				setPlugin(null);	// 플러그인을 초기화 한다.
		}
		
		// 스크립트쪽에서 호출한 startActivityForResult에 대한 콜백을 호출한다.
		if (pendingCallback != null && pendingCallback.length() > 0 && isPluginClass(pendingCallback)) {
			try {
				JSONArray argument = new JSONArray();
				argument.put(requestCode);
				argument.put(resultCode);

				JSONObject dataJson = new JSONObject();
				if(data != null) {
					dataJson.put("intentAction", data.getAction());
				}				
				if(data != null) {
					dataJson.put("intentData", data.getDataString());
				}

				Bundle bundle = null;
				if (data!=null) {
					bundle = data.getExtras();
				}

				if (bundle!=null) {
					for (String key : bundle.keySet()) {
						Object value = bundle.get(key);
						if(value instanceof byte[]) {
							dataJson.put(key, new String((byte[]) value));
						} else {
							dataJson.put(key, value);
						}
					}
				}

				argument.put(dataJson.toString());
				invokePlugin("onPluginActivityResult", argument.toString(), pendingCallback, activity, webView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			pendingCallback = "";
		}
	}

	public void notifyPluginsCreate(Activity activity) {
		List<String> 		pluginList	= new ArrayList<String>();
		if (AppConfig.getInstance().pluginClasses != null) {
			pluginList.addAll(Arrays.asList(AppConfig.getInstance().pluginClasses));
		}
		String[] 			plugins = pluginList.toArray(new String[] {});

		Class<?>[] 			argsClassPlugin = new Class[] { Activity.class };
		Object[] 			argObjects;

		String classPlugin;		String methodName;
		Class<?>[] 			addClasses = new Class[] {AbstractActivity.class, WebView.class};
		Object[] 			addObjects = new Object[] {null, null};

		for (int i = 0;	i < plugins.length;	i++) {
			classPlugin = plugins[i];
			methodName = "onPluginCreate";
			argObjects = new Object[] { activity };
			try {
				ClassManager.getInstance().invokeMethod(classPlugin, methodName, argsClassPlugin, argObjects, addClasses, addObjects);
			} catch (Exception e) {
				// 실패한 플러그인은 무시한다.
			}
		}
	}

	/**
	 * plugin を設定する。<br> 
	 * 기본 플러그인 상태를 OFF(false)로 설정한다. (플러그인 제어를 하지 않음-1)
	 * 
	 * @param plugin
	 *            plguin 객체 
	 */
	public void setPlugin(PluginInterface plugin) {
		this.setPluginFlagged(plugin, false);
	}

	/**
	 * 플러그인을 설정한다.(플러그인 제어 여부 처리할때 사용 - 2)
	 * 
	 * @param plugin 플러그인 객체
	 * @param flag 플러그인 제어 여부(루트 화면을 다시 그리지 않는다 - 2)
	 */
	public void setPluginFlagged(PluginInterface plugin, boolean flag){
		this.plugin = plugin;
		this.pluginFlag = flag;
	}
}
