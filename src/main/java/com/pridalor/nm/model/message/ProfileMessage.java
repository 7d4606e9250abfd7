package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMessage {

	/**
	 * Asks for the user's profile (Type 24): data rows, GDPR actions and options. It carries no
	 * fields besides the type.
	 */
	public static JSONObject create() {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 24);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
