package m.client.android.library.core.view;

import mobile.client.android.library.core.common.ParameterMap;

/**
 * 화면 파라미터를 제공하는 Activity
 */
public interface ParameterActivity {
	public ParameterMap getParameters();
}
