// Stand-in for the Kakao SDK's LinkObject, which can't be had here.
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The addresses a content or button of a message opens: web, mobile web, and app parameters.
 */
public class LinkObject {
	private final String webUrl;
	private final String mobileWebUrl;
	private final String androidExecutionParams;
	private final String iosExecutionParams;

	private LinkObject(Builder builder) {
		this.webUrl = builder.webUrl;
		this.mobileWebUrl = builder.mobileWebUrl;
		this.androidExecutionParams = builder.androidExecutionParams;
		this.iosExecutionParams = builder.iosExecutionParams;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("web_url", webUrl);
		obj.put("mobile_web_url", mobileWebUrl);
		obj.put("android_execution_params", androidExecutionParams);
		obj.put("ios_execution_params", iosExecutionParams);
		return obj;
	}

	public static class Builder {
		private String webUrl;
		private String mobileWebUrl;
		private String androidExecutionParams;
		private String iosExecutionParams;

		public Builder setWebUrl(String webUrl) {
			this.webUrl = webUrl;
			return this;
		}

		public Builder setMobileWebUrl(String mobileWebUrl) {
			this.mobileWebUrl = mobileWebUrl;
			return this;
		}

		public Builder setAndroidExecutionParams(String androidExecutionParams) {
			this.androidExecutionParams = androidExecutionParams;
			return this;
		}

		public Builder setIosExecutionParams(String iosExecutionParams) {
			this.iosExecutionParams = iosExecutionParams;
			return this;
		}

		public LinkObject build() {
			return new LinkObject(this);
		}
	}
}
