/*
 * Stores string-keyed parameters in a HashMap and converts them to and from query strings and
 * JSON. Keys are trimmed by setValue, getValue, remove and the encoded accessors, but
 * parseQueryString stores keys untrimmed. Iteration follows HashMap order, so the pair order in
 * query-string and JSON output is not fixed.
 */
package mobile.client.android.library.core.common;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import m.client.android.library.core.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * ----------------------------------------------------------------------------
 * | @class : Parameters
 * | @desc : 세션정보를 제외하고 제솨용되는 서비스 파라미터를 정의하는 해시맵
 * ----------------------------------------------------------------------------
 * </pre>
 *
 */
public class ParameterMap implements Serializable, Cloneable {
	/**
	 * Used only as the debug log tag when parsing fails.
	 */
	private String tag = "Parameters";

	/**
	 * setValue accepts any object, but the JSON string and decode methods cast values to
	 * String.
	 */
	private HashMap<String, Object> values = null;

	public ParameterMap() {
		this.values = new HashMap<String, Object>();
	}


	public ParameterMap(String queryString) {
		this.values = new HashMap<String, Object>();
		this.parseQueryString(queryString);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies only the field reference, so values is cloned as well; this keeps
		// puts and removes on the copy out of this map, while the value objects stay shared.
		ParameterMap map = (ParameterMap)super.clone();
		map.values = (HashMap<String, Object>)values.clone();
		return map;
	}

	public boolean hasKey(String key) {
		return this.values.containsKey(key);
	}

	public void clear() {
		this.values.clear();
	}


	public String toSuccessJson(){
		JSONObject json = new JSONObject();
		// Empties the map as a side effect, so every stored parameter is gone after this call.
		this.values.clear();
		try{
			json.put("status", "SUCCESS");
		}catch(JSONException e){
			//무조건 들어감
		}
		return json.toString();
	}

	public String toJsonString() {
		Map.Entry<String, Object> entry = null;
		Set<Map.Entry<String, Object>> entrySet = this.values.entrySet();
		JSONArray keyArray = new JSONArray();
		JSONObject valueJson = new JSONObject();

		JSONObject json = new JSONObject();
		try {
			// The status starts as FAIL and becomes SUCCESS only after every value is added. A
			// non-String value makes the cast throw, the catch swallows it, and the caller gets
			// only the FAIL status. For example, {a="1"} gives status SUCCESS, keys ["a"] and
			// values {"a":"1"}.
			json.put("status", "FAIL");

			for (Iterator<Map.Entry<String, Object>> i = entrySet.iterator(); i.hasNext(); ) {
				entry = i.next();
				String key = entry.getKey();
				valueJson.put(key, (String)entry.getValue());
				keyArray.put(key);
			}
			json.put("status", "SUCCESS");
			json.put("keys", keyArray);
			json.put("values", valueJson);
		}catch(Exception e) {
		}
		return json.toString();
	}

	public JSONObject toJsonObject() {
		Iterator<String> iter = this.values.keySet().iterator();
		String key = null;
		JSONObject json = new JSONObject();
		while(iter.hasNext()) {
			key = iter.next();
			try {
				// Unlike toJsonString, values of any type are passed straight to put. A put that
				// fails is printed and skipped, so the remaining keys are still added.
				json.put(key, this.values.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}


	@Override
	public String toString() {
		return this.toQueryString();
	}

	public String toQueryString() {
		StringBuffer buffer = new StringBuffer();
		try {
			String key = null;
			String value = null;

			Iterator<String> keys = this.values.keySet().iterator();
			while(keys.hasNext()) {
				key = keys.next();
				// Values are not URL-encoded here, and String.valueOf turns a null value into
				// "null". For example, {a=1, b=x} gives "a=1&b=x&" before the trim below.
				value = String.valueOf(this.values.get(key));
				buffer.append(key);
				buffer.append("=");
				buffer.append(value);
				buffer.append("&");
			}

			// An empty map leaves the buffer empty and returns "".
			if (buffer.length() > 0) {
				// 문자열 마지막 '&' 제거
				buffer.deleteCharAt(buffer.length()-1);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return buffer.toString();
	}


	protected void parseQueryString(String queryString) {
		if (queryString == null || queryString.equals("")) {
			return;
		}

		try {
			StringTokenizer token = new StringTokenizer(queryString, "&");
			String keyValue;
			String key;
			String value;

			while(token.hasMoreTokens()) {
				keyValue = token.nextToken();
				// A token without '=' makes indexOf return -1 and substring throw, and the catch
				// then ends parsing. For example, "a=1&b&c=3" stores only a=1. Empty tokens such
				// as "&&" are skipped by the tokenizer.
				key = keyValue.substring(0, keyValue.indexOf('='));
				// The value is everything after the first '=' and is not URL-decoded, so "k=x=y"
				// stores "x=y" and "k=" stores "".
				value = keyValue.substring(keyValue.indexOf('=') + 1);
				// A repeated key keeps its last value.
				this.values.put(key, value);
			}
		} catch (Exception e) {
			Logger.e(e);

			Logger.d(this.tag, e.toString());

		}
	}

	public void remove(String key) {
		this.values.remove(key.trim());
	}


	/**
	 * Merges into the current contents, so existing keys are overwritten and other keys stay.
	 */
	public void addQueryString(String queryString) {
		this.parseQueryString(queryString);
	}


	public Object getValue(String key) {
		return this.values.get(key.trim());
	}


	public void setValue(String key, Object value) {
		this.values.put(key.trim(), value);
	}


	/**
	 * The value must be a String. If the cast or the encoding fails, the error is logged and
	 * nothing is stored, so any earlier value for the key remains.
	 */
	public void setEncodedValue(String key, Object value, String encoding) {
		try {
			this.values.put(key.trim(), URLEncoder.encode((String)value, encoding));
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	public Object getDecodedValue(String key, String encoding) {
		String decodedValue = "";
		try {
			// A missing key, a non-String value or an unsupported encoding makes this throw, and
			// the method then returns "".
			decodedValue = URLDecoder.decode(((String)this.values.get(key.trim())), encoding);
		} catch (Exception e) {
			Logger.e(e);
		}
		return decodedValue;
	}

	public Set keySet() {
		// This is the map's live key set, so removing keys through it removes those entries from
		// this map.
		return this.values.keySet();
	}

}
