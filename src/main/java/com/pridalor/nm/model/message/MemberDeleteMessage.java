package com.pridalor.nm.model.message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes members (Type 63), whose ids go as the MemberIds array. The built request is held by
 * the message object; getJson gives it.
 */
public class MemberDeleteMessage {

	private final JSONObject json;

	private MemberDeleteMessage(JSONObject json) {
		this.json = json;
	}

	public static MemberDeleteMessage create(List<Integer> memberIds) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 63);
			
			JSONArray ids = new JSONArray();
			for (Integer memberId : memberIds) {
				ids.put(memberId);
			}
			msgJson.put("MemberIds", ids);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new MemberDeleteMessage(json);
	}

	public JSONObject getJson() {
		return json;
	}
}
