package kr.go.galrovel.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URLEncoder;

import kr.go.galrovel.implementation.SupportChecker;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

/**
 * Shares text to the LINE app through its URL scheme. The key passed in picks which action
 * checkSupport performs.
 */
public class LineShare extends SupportChecker {

	public LineShare(String key) {
		super(key);
	}

	private boolean isLineInstalled() {

		PackageManager pm = mainActivity.getPackageManager();
		boolean isInstalled = true;
		try {
			pm.getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;

	}

	private String shareToLine(String data) {

		try { // json object 가져오기
			JSONObject jsonObject = new JSONObject(data);							// json object 가져오기
			String text= jsonObject.getString("text");

			// Returns SUPPORT after launching LINE, NOT_INSTALL when the package is absent, and
			// ERROR on bad JSON or a failed launch.
			if (isLineInstalled()) {
				// 라인(띠지) 실행
				String url = "line://msg/text/" + URLEncoder.encode( text,  "UTF-8" ).replace("+", "%20");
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

		// Only "link" and "isInstalled" are handled; any other key answers NOT_SUPPORT.
		if (super.checkSupport(activity, data) == "SUPPORT") {
			try {
				if (key.equals("link")) {
					return shareToLine(data);
				} else if (key.equals("isInstalled")) {
					return isLineInstalled() ? "YES" : "NO" ;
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
