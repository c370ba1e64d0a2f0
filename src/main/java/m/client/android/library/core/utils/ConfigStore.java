/*
 * Holds a single process-wide JSON object. load reads the whole stream as UTF-8 text and replaces
 * the object, and get looks keys up through JsonUtils. Before any successful load the object is
 * empty.
 */
package m.client.android.library.core.utils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 형식 앱 매니페스트의 내용
 */
public class ConfigStore {

	private static ConfigStore instance = null;

	private JSONObject config = new JSONObject();

	public static synchronized ConfigStore getInstance() {
		if (instance == null) {
			instance = new ConfigStore();
		}
		return instance;
	}

	public void load(InputStream in) throws IOException, JSONException {
		try {
			// config is assigned only after parsing succeeds, so a parse failure keeps the
			// previous object; the stream is closed either way.
			config = new JSONObject(new String(readAll(in), "UTF-8"));
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/** 최상위 값, 없으면 null */
	public Object get(String key) {
		return JsonUtils.getValue(config, key);
	}

	@Override
	public String toString() {
		return config.toString();
	}
}
