// Stand-in for the Kakao SDK's KakaoLinkService, which can't be had here.
package com.kakao.kakaolink.v2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.message.template.FeedTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

/**
 * Hands a message to the KakaoTalk app through a view intent. The callback gets onSuccess once
 * the app has been started, or onFailure when it is missing.
 */
public class KakaoLinkService {
	static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

	private static final KakaoLinkService instance = new KakaoLinkService();

	public static KakaoLinkService getInstance() {
		return instance;
	}

	public void sendDefault(Context context, FeedTemplate template, ResponseCallback<KakaoLinkResponse> callback) {
		String templateMsg = template.toJsonString();
		Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
				.appendQueryParameter("template_json", templateMsg)
				.appendQueryParameter("app_package", context.getPackageName())
				.build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(KAKAOTALK_PACKAGE);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (callback != null) {
				callback.onFailure(new ErrorResult("KakaoTalk is not installed"));
			}
			return;
		}
		if (callback != null) {
			callback.onSuccess(new KakaoLinkResponse(templateMsg));
		}
	}
}
