/*
 * Wraps the tag deletion in the pridaLorApi envelope, with the request Id from a new
 * MessageWrapper next to the Message object.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTagMessage {

	/**
	 * Deletes one custom tag (Type 160), sent as TagId.
	 */
	public static JSONObject create(int tagId) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 160);
			msgJson.put("TagId", tagId);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			// The exception is only logged, so the caller still gets an object that may be missing
			// its pridaLorApi entry.
			e.printStackTrace();
		}
		return json;
	}
}
