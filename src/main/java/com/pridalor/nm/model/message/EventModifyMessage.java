/*
 * Serializes an edited EventItem into a Type 23 request. It uses the same layout as the Type 12
 * request in EventMessage and adds the event's id and, when set, its type. The date is formatted
 * to the minute in UTC, and null fields are left out as in EventMessage.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.helper.Lib;
import com.pridalor.nm.model.EventItem;

import java.util.TimeZone;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class EventModifyMessage {

	public static JSONObject create(EventItem event, boolean isPublic) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 23);
			
			JSONObject jEvent = new JSONObject();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Lib.getLocale());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			jEvent.put("Date", sdf.format(event.getDate().getTime()));
			jEvent.put("Title", event.title);
			jEvent.put("Description", event.description);
			// This Type inside Event is the event's own type, separate from the message Type 23.
			// It is omitted when getType() returns null.
			if (event.getType() != null) {
			jEvent.put("Type", event.getType().getValue());
			}
			jEvent.put("ZipCode", event.zipCode);
			jEvent.put("Category", event.category);
			jEvent.put("PublicEvent", (isPublic) ? 1 : 0);

			jEvent.put("Global", event.getGlobalType().getValue());

			jEvent.put("Street", event.street);
			jEvent.put("City", event.city);
			jEvent.put("State", event.state);
			jEvent.put("Country", event.country);
			jEvent.put("Telephone", event.telephone);
			
			jEvent.put("EventId", event.eventId);

            msgJson.put("Event", jEvent);
			
			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
