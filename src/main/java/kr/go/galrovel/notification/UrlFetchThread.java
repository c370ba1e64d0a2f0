package kr.go.galrovel.notification;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import m.client.android.library.core.utils.Logger;

/**
 * Fetches the text at a push message's EXT url and hands it to the handler as message what 0
 * with the text as obj, or what 1 with a null obj when the fetch fails.
 */
public class UrlFetchThread extends Thread {

	private final Handler handler;
	private final String url;

	public UrlFetchThread(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(line);
			}
			reader.close();
			handler.sendMessage(Message.obtain(handler, 0, text.toString()));
		} catch (Exception e) {
			Logger.e(e);
			handler.sendMessage(Message.obtain(handler, 1, null));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
