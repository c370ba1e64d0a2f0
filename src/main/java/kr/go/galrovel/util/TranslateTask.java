package kr.go.galrovel.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import mobile.client.android.library.core.common.AppConfig;

import org.json.JSONObject;

/**
 * Sends a text to the translation service and returns the translated text.
 * execute(text, source language, target language); the result is "" when the service fails.
 * The service's address is the "TRANSLATE" server of the app manifest's network settings.
 */
public class TranslateTask extends AsyncTask<String, String, String> {

	/** Name of the translation service among the servers of the app manifest. */
	public static final String SERVER_NAME = "TRANSLATE";
	/** The application's credentials at the translation service, as the page gives them. */
	public static String clientId = "";
	public static String clientSecret = "";

	@Override
	protected String doInBackground(String... params) {
		String text = params[0];
		String source = params[1];
		String target = params[2];
		HttpURLConnection con = null;
		try {
			String body = "source=" + URLEncoder.encode(source, "UTF-8")
					+ "&target=" + URLEncoder.encode(target, "UTF-8")
					+ "&text=" + URLEncoder.encode(text, "UTF-8");
			HashMap<String, Object> server = AppConfig.getInstance().getSelectedNetInfo(SERVER_NAME);
			con = (HttpURLConnection) new URL((String) server.get("ADDRESS")).openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setRequestProperty("X-Naver-Client-Id", clientId);
			con.setRequestProperty("X-Naver-Client-Secret", clientSecret);
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.flush();
			out.close();

			int responseCode = con.getResponseCode();
			InputStream in = responseCode == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
			StringBuilder response = new StringBuilder();
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				reader.close();
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.e("TranslateTask", "translation failed: " + responseCode + " " + response);
				return "";
			}
			return new JSONObject(response.toString())
					.getJSONObject("message")
					.getJSONObject("result")
					.getString("translatedText");
		} catch (Exception e) {
			Log.e("TranslateTask", "translation failed: " + e);
			return "";
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
