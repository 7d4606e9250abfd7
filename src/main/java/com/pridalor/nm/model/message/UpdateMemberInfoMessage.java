package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMemberInfoMessage {

	/**
	 * Stores the URL of the user's new profile picture (Type 120), sent as ImageUrl. A null URL
	 * omits the key.
	 */
	public static JSONObject create(String imageUrl) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 120);
			msgJson.put("ImageUrl", imageUrl);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
