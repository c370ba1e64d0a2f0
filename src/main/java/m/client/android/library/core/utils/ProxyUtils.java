package m.client.android.library.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

/**
 * 기기의 프록시 설정 확인
 */
public class ProxyUtils {

	public static boolean isProxyEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ProxyInfo proxy = cm == null ? null : cm.getDefaultProxy();
		if (proxy != null && proxy.getHost() != null && !proxy.getHost().isEmpty()) {
			return true;
		}
		String host = System.getProperty("http.proxyHost");
		return host != null && !host.isEmpty();
	}
}
