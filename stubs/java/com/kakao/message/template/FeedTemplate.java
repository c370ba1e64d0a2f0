// Stand-in for the Kakao SDK's FeedTemplate, which can't be had here.
package com.kakao.message.template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed message: one content and any number of buttons.
 */
public class FeedTemplate {
	private final ContentObject content;
	private final List<ButtonObject> buttons;

	private FeedTemplate(Builder builder) {
		this.content = builder.content;
		this.buttons = builder.buttons;
	}

	public static Builder newBuilder(ContentObject content) {
		return new Builder(content);
	}

	/**
	 * The message as JSON text, as it is handed to KakaoTalk.
	 */
	public String toJsonString() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("object_type", "feed");
			obj.put("content", content == null ? null : content.toJson());
			JSONArray arr = new JSONArray();
			for (ButtonObject button : buttons) {
				arr.put(button.toJson());
			}
			obj.put("buttons", arr);
			return obj.toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	public static class Builder {
		private final ContentObject content;
		private final List<ButtonObject> buttons = new ArrayList<ButtonObject>();

		Builder(ContentObject content) {
			this.content = content;
		}

		public Builder addButton(ButtonObject button) {
			buttons.add(button);
			return this;
		}

		public FeedTemplate build() {
			return new FeedTemplate(this);
		}
	}
}
