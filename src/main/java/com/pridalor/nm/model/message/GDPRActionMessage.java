package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class GDPRActionMessage {

	/**
	 * Runs one GDPR action of the profile screen (Type 146). The action number, as the profile
	 * answer lists it, goes as GDPRAction.
	 */
	public static JSONObject create(int gdprAction) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 146);
			msgJson.put("GDPRAction", gdprAction);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
