/*
 * Shares content to KakaoTalk through the Kakao link SDK, or reports whether KakaoTalk is
 * installed, chosen by the key passed to the constructor. checkSupport goes on only when
 * SupportChecker.checkSupport answers "SUPPORT". It then maps "link" to sendKakaoLink, "linkShare"
 * to sendKakaoFeedLink, and "isInstalled" to "YES" or "NO". Both senders parse the JSON before
 * checking installation, so malformed data gives "ERROR" even when the app is absent.
 */
package kr.go.galrovel.share;

import android.content.pm.PackageManager;

import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import kr.go.galrovel.implementation.SupportChecker;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

public class KakaoShare extends SupportChecker {

	public KakaoShare(String key) {
		super(key);
	}

	private boolean isKakaoInstalled() {

		// Installation is detected by looking up the package com.kakao.talk, and a
		// NameNotFoundException means it is not installed.
		PackageManager pm = mainActivity.getPackageManager();
		boolean isInstalled = true;
		try {
			pm.getPackageInfo("com.kakao.talk", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}

		return isInstalled;

	}

	private String sendKakaoLink(String data) {

		// All five keys (title, imgUrl, contentUrl, buttonTitle and text) are required. getString
		// throws on any missing one, and the method then returns "ERROR". The content and its
		// single button both open contentUrl on web and mobile.
		try { // json object 가져오기
			JSONObject jsonObject = new JSONObject(data);
			String title= jsonObject.getString("title");
			String imgUrl= jsonObject.getString("imgUrl");
			String contentUrl= jsonObject.getString("contentUrl");
			String btnTitle= jsonObject.getString("buttonTitle");
			String textDesc= jsonObject.getString("text");

			if (isKakaoInstalled()) {

				FeedTemplate params = FeedTemplate
						.newBuilder(ContentObject.newBuilder(
								title,
								imgUrl,
								LinkObject.newBuilder()
										.setWebUrl(contentUrl)
										.setMobileWebUrl(contentUrl)
										.build())
								.setDescrption(textDesc)
								.build())
						.addButton(new ButtonObject(btnTitle, LinkObject.newBuilder()
								.setWebUrl(contentUrl)
								.setMobileWebUrl(contentUrl)
								.build()))
						.build();

				// sendDefault completes asynchronously, so "SUPPORT" means the request was handed
				// to the SDK, not that sharing succeeded. The callbacks do not pass the outcome
				// back to the caller.
				KakaoLinkService.getInstance().sendDefault(mainActivity, params, new ResponseCallback<KakaoLinkResponse>() {
					@Override
					public void onFailure(ErrorResult errorResult) {
						String message = "[onFailure] error message :: " + errorResult.getErrorMessage();
					}

					@Override
					public void onSuccess(final KakaoLinkResponse result) {

					}
				});

				return "SUPPORT";
			} else {
				return "NOT_INSTALL";
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}

	private String sendKakaoFeedLink(String data) {

		Boolean isSupportWeb    = false;
		Boolean isSupportMobile = false;
		try {
			JSONObject jsonObject = new JSONObject(data);				// json object 가져오기
			// optString yields an empty string for absent keys, so missing fields never throw here
			// and are sent as empty values.
			String title 			= jsonObject.optString("title");
			String imgUrl 			= jsonObject.optString("imgUrl");
			String text  			= jsonObject.optString("text");
			
			String webUrl 			= jsonObject.optString("webUrl");
			String mobileUrl 	 	= jsonObject.optString("mobileUrl");

			String webButtonTitle 	 	= jsonObject.optString("webButtonTitle");
			String mobileButtonTitle 	= jsonObject.optString("mobileButtonTitle");

			String androidParam  	= jsonObject.optString("androidParam");
			String iOSParam  		= jsonObject.optString("iOSParam");

			// A button is dropped only when its title is exactly "none". An absent title is the
			// empty string and still adds a button with an empty label. For example,
			// webButtonTitle "none" with mobileButtonTitle "Open" takes the mobile-only branch.
			isSupportWeb 	= !webButtonTitle.equals("none");
			isSupportMobile = !mobileButtonTitle.equals("none");
			
			if (isKakaoInstalled()) {

				FeedTemplate params = null;
				// In all four branches the content link uses webUrl and mobileUrl. Only the mobile
				// button adds androidParam and iOSParam as execution parameters; the web button
				// carries URLs alone.
				if (isSupportWeb && isSupportMobile) {
					// 웹 + 모바일 버튼
					params = FeedTemplate
							.newBuilder(ContentObject.newBuilder(
									title,
									imgUrl,
									LinkObject.newBuilder().setWebUrl(webUrl).setMobileWebUrl(mobileUrl).build())
									.setDescrption(text)
									.build())
							.addButton(new ButtonObject(webButtonTitle, LinkObject.newBuilder()
											.setWebUrl(webUrl)
											.setMobileWebUrl(mobileUrl)
											.build()))
							.addButton(new ButtonObject(mobileButtonTitle, LinkObject.newBuilder()
											.setWebUrl(webUrl)
											.setMobileWebUrl(mobileUrl)
											.setAndroidExecutionParams(androidParam)
											.setIosExecutionParams(iOSParam)
											.build()))
									.build();
				} else if (!isSupportWeb && isSupportMobile) {
					// 모바일 버튼
					params = FeedTemplate
							.newBuilder(ContentObject.newBuilder(
									title,
									imgUrl,
									LinkObject.newBuilder().setWebUrl(webUrl).setMobileWebUrl(mobileUrl).build())
									.setDescrption(text)
									.build())
							.addButton(new ButtonObject(mobileButtonTitle, LinkObject.newBuilder()
											.setWebUrl(webUrl)
											.setMobileWebUrl(mobileUrl)
											.setAndroidExecutionParams(androidParam)
											.setIosExecutionParams(iOSParam)
											.build()))
								.build();
					
				} else if (isSupportWeb && !isSupportMobile)  {
					// 웹 버튼
					params = FeedTemplate
						.newBuilder(ContentObject.newBuilder(
								title,
								imgUrl,
								LinkObject.newBuilder().setWebUrl(webUrl).setMobileWebUrl(mobileUrl).build())
								.setDescrption(text)
								.build())
						.addButton(new ButtonObject(webButtonTitle, LinkObject.newBuilder()
										.setWebUrl(webUrl)
										.setMobileWebUrl(mobileUrl)
										.build()))
								.build();
					
				} else {
					// 버튼 없음.
					params = FeedTemplate
							.newBuilder(ContentObject.newBuilder(
									title,
									imgUrl,
									LinkObject.newBuilder().setWebUrl(webUrl).setMobileWebUrl(mobileUrl).build())
									.setDescrption(text)
									.build())
									.build();
				}				


				// As in sendKakaoLink, "SUPPORT" is returned as soon as the request is handed
				// over, whatever the later callback reports.
				KakaoLinkService.getInstance().sendDefault(mainActivity, params, new ResponseCallback<KakaoLinkResponse>() {
					@Override
					public void onFailure(ErrorResult errorResult) {
						String message = "[onFailure] error message :: " + errorResult.getErrorMessage();
					}

					@Override
					public void onSuccess(final KakaoLinkResponse result) {

					}
				});
			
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
					// 카카오톡 링크
					return sendKakaoLink(data);
				} else if (key.equals("linkShare")) {
					// 카카오톡 링크 FEED
					return sendKakaoFeedLink(data);
				} else if (key.equals("isInstalled")) {
					return isKakaoInstalled() ? "YES" : "NO" ;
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
