package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaListMessage {

	/**
	 * Asks for the content items of one category (Type 30). The answer lists them under Items,
	 * each with an Id and a Title.
	 */
	public static JSONObject create(String categoryId) {

		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());

			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 30);
			msgJson.put("CategoryId", categoryId);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
