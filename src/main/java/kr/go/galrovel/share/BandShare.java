/*
 * Shares text to the Band app, or reports whether Band is installed, depending on the key given at
 * construction. checkSupport first defers to SupportChecker and goes on only when that returns
 * "SUPPORT". The key "link" then runs sharePostToBand, "isInstalled" answers "YES" or "NO", and
 * any other key gives "NOT_SUPPORT".
 */
package kr.go.galrovel.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URLEncoder;

import kr.go.galrovel.implementation.SupportChecker;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

public class BandShare extends SupportChecker {

	public BandShare(String key) {
		super(key);
	}

	private boolean isBandInstalled() {

		PackageManager pm = mainActivity.getPackageManager();
		boolean isInstalled = true;
		try {
			pm.getPackageInfo("com.nhn.android.band", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;

	}

	private String sharePostToBand(String data) {

		try { // json object 가져오기
			JSONObject jsonObject = new JSONObject(data);

			String post = jsonObject.getString("text");

			if (isBandInstalled()) {
				// 밴드(띠지) 실행
				String url = "bandapp://create/post?text=" + URLEncoder.encode(post, "UTF-8");
				Uri uri = Uri.parse(url);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				mainActivity.startActivity(intent);

				return "SUPPORT";

			} else {
				return "NOT_INSTALL";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}

	// 체크하기
	@Override
	public String checkSupport(AbstractActivity activity, String data) {

		if (super.checkSupport(activity, data) == "SUPPORT") {
			try {
				if (key.equals("link")) {
					return sharePostToBand(data);
				} else if (key.equals("isInstalled")) {
					return isBandInstalled() ? "YES" : "NO" ;
				} else {
					return "NOT_SUPPORT";
				}
			} catch (Exception e) {
				return "ERROR";
			}
		} else {
			return "NOT_SUPPORT";
		}
	}
}
