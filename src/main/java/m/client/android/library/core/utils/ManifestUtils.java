package m.client.android.library.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 읽어 들인 앱 매니페스트. toString 은 {"manifest": 매니페스트} 형태의 JSON.
 */
public class ManifestUtils {

	public static JSONObject getManifest() {
		JSONObject json = new JSONObject();
		try {
			json.put("manifest", new JSONObject(ConfigStore.getInstance().toString()));
		} catch (JSONException e) {
			Logger.e(e);
		}
		return json;
	}
}
