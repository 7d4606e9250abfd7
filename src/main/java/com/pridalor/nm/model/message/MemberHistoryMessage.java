package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberHistoryMessage {

	/**
	 * Asks for the history entries of one member (Type 57), sent as MemberId.
	 */
	public static JSONObject create(int memberId) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 57);
			msgJson.put("MemberId", memberId);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
