// Stand-in for the Kakao SDK's KakaoLinkResponse, which can't be had here.
package com.kakao.kakaolink.v2;

/**
 * What a sent link answers: the message as it was handed to KakaoTalk.
 */
public class KakaoLinkResponse {
	private final String templateMsg;

	public KakaoLinkResponse(String templateMsg) {
		this.templateMsg = templateMsg;
	}

	public String getTemplateMsg() {
		return templateMsg;
	}
}
