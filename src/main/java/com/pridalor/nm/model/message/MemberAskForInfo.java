package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberAskForInfo {

	/**
	 * Asks the server to request missing details from the member (Type 98), sent as MemberId.
	 */
	public static JSONObject create(int memberId) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 98);
			msgJson.put("MemberId", memberId);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
