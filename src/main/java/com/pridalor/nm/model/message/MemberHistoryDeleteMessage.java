package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberHistoryDeleteMessage {

	/**
	 * Deletes one history entry (Type 88). The entry goes as MemberHistoryId and its member as
	 * MemberId.
	 */
	public static JSONObject create(int memberHistoryId, int memberId) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 88);
			msgJson.put("MemberHistoryId", memberHistoryId);
			msgJson.put("MemberId", memberId);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
