package m.client.android.library.core.utils;

import org.json.JSONObject;

/**
 * JSON 값 읽기
 */
public class JsonUtils {

	/** 키의 값, 없거나 null 이면 null */
	public static Object getValue(JSONObject json, String key) {
		if (json == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		return json.opt(key);
	}
}
