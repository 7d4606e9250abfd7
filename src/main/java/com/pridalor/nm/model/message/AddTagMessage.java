package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a custom tag (Type 159) from its name (TagName) and palette colour (ColorId). The
 * built request is held by the message object; getJson gives it.
 */
public class AddTagMessage {

	private final JSONObject json;

	private AddTagMessage(JSONObject json) {
		this.json = json;
	}

	public static AddTagMessage create(String tagName, int colorId) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 159);
			msgJson.put("TagName", tagName);
			msgJson.put("ColorId", colorId);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new AddTagMessage(json);
	}

	public JSONObject getJson() {
		return json;
	}
}
