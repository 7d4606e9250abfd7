/*
 * Serializes an EventItem into a Type 12 request under pridaLorApi, with the MessageWrapper header
 * under Id and the event fields under Message.Event. The date is formatted to the minute in UTC.
 * Address and contact fields are copied as they stand, and a null value leaves its key out,
 * because org.json drops null mappings.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.model.EventItem;

import java.util.TimeZone;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMessage {

	public static JSONObject create(EventItem event, boolean isPublic) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 12);
			
			JSONObject jEvent = new JSONObject();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Lib.getLocale());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// event.getDate() and getGlobalType() are dereferenced without a check, so both must
			// be non-null.
			jEvent.put("Date", sdf.format(event.getDate().getTime()));
			jEvent.put("Title", event.title);
			jEvent.put("Description", event.description);
			jEvent.put("ZipCode", event.zipCode);
			jEvent.put("Category", event.category);
			jEvent.put("PublicEvent", (isPublic) ? 1 : 0);

			jEvent.put("Street", event.street);
			jEvent.put("City", event.city);
			jEvent.put("State", event.state);
			jEvent.put("Country", event.country);
			jEvent.put("Telephone", event.telephone);

			jEvent.put("Global", event.getGlobalType().getValue());

            msgJson.put("Event", jEvent);
			
			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
