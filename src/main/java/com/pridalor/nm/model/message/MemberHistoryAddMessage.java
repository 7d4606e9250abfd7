/*
 * Builds a Type 87 request that adds one history entry to the member given by id, wrapped under
 * pridaLorApi with the MessageWrapper header. Type and SubType come from history when it is given,
 * and Text is added when it is non-null. The date is always sent, formatted to the minute in UTC.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.HistoryItemAdd;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberHistoryAddMessage {

	public static JSONObject create(HistoryItemAdd history, String text, Calendar date, int id) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 87);
			
			JSONObject jHistory = new JSONObject();
			
			if (history != null) {
				jHistory.put("Type", history.type);
				jHistory.put("SubType", history.subtype);
			}
			
			if (text != null)
				jHistory.put("Text", text);
			
			// date must be non-null because it is formatted without a check. For example, 09:05 at
			// UTC+1 is sent as 08:05.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				jHistory.put("Date", sdf.format(date.getTime()));
			
			jHistory.put("MemberId", id);
			
			msgJson.put("MemberHistory", jHistory);
			
			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
