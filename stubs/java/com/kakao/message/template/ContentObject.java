// Stand-in for the Kakao SDK's ContentObject, which can't be had here.
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main content of a feed message: title, image, link and description.
 */
public class ContentObject {
	private final String title;
	private final String imageUrl;
	private final LinkObject link;
	private final String description;

	private ContentObject(Builder builder) {
		this.title = builder.title;
		this.imageUrl = builder.imageUrl;
		this.link = builder.link;
		this.description = builder.description;
	}

	public static Builder newBuilder(String title, String imageUrl, LinkObject link) {
		return new Builder(title, imageUrl, link);
	}

	JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("title", title);
		obj.put("image_url", imageUrl);
		obj.put("link", link == null ? null : link.toJson());
		obj.put("description", description);
		return obj;
	}

	public static class Builder {
		private final String title;
		private final String imageUrl;
		private final LinkObject link;
		private String description;

		Builder(String title, String imageUrl, LinkObject link) {
			this.title = title;
			this.imageUrl = imageUrl;
			this.link = link;
		}

		// Spelled as the callers spell it.
		public Builder setDescrption(String description) {
			this.description = description;
			return this;
		}

		public ContentObject build() {
			return new ContentObject(this);
		}
	}
}
