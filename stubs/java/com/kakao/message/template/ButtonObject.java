// Stand-in for the Kakao SDK's ButtonObject, which can't be had here.
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button under a message: its title and the link it opens.
 */
public class ButtonObject {
	private final String title;
	private final LinkObject link;

	public ButtonObject(String title, LinkObject link) {
		this.title = title;
		this.link = link;
	}

	JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("title", title);
		obj.put("link", link == null ? null : link.toJson());
		return obj;
	}
}
