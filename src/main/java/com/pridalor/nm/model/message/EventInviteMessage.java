/*
 * Assembles nested org.json objects from the call arguments and returns the outermost one. The
 * invitee is described by the contact fields of an InvitationItem when one is given. When it is
 * not, the invitee is a member id with optional email and telephone ids. The reminder time,
 * delivery method and app flag are set on the Event object rather than on the invitee.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.InvitationItem;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Type 32 request for inviting one person to an event, wrapped as pridaLorApi with the
 * client header under Id and the body under Message.
 */
public class EventInviteMessage {

	/**
	 * emailId and telephoneId are read only when invite is null. When an invite is given they are
	 * ignored, and memberId is not sent either.
	 */
	public static JSONObject create(int eventId, InvitationItem invite, int memberId, Calendar calendar, int method, int methodAvail,
                                    Integer emailId, Integer telephoneId) {

		JSONObject json = new JSONObject();

		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());

			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 32);

            JSONArray invitees = new JSONArray();

            // Blank optional strings are skipped, so only filled fields are sent. A null FirstName
            // or LastName leaves its key out, because org.json drops null values.
            if (invite != null) {
                JSONObject jsonObjectInvitee = new JSONObject();

                jsonObjectInvitee.put("FirstName", invite.firstName);
                jsonObjectInvitee.put("LastName", invite.lastName);

                if (invite.email != null && invite.email.length() > 0)
                    jsonObjectInvitee.put("Email", invite.email);

                if (invite.telephone != null && invite.telephone.length() > 0)
                    jsonObjectInvitee.put("Telephone", invite.telephone);

                if (invite.language != null && invite.language.length() > 0)
                    jsonObjectInvitee.put("Language", invite.language);

                if (invite.country != null && invite.country.length() > 0)
                    jsonObjectInvitee.put("Country", invite.country);

                invitees.put(jsonObjectInvitee);
            } else {
                JSONObject jsonObjectInvitee = new JSONObject();

                jsonObjectInvitee.put("MemberId", memberId);

                if( emailId != null ) {
                    jsonObjectInvitee.put("EmailId", emailId);
                }

                if( telephoneId != null ) {
                    jsonObjectInvitee.put("TelephoneId", telephoneId);
                }

                invitees.put(jsonObjectInvitee);
            }

			JSONObject eventInfo = new JSONObject();
			eventInfo.put("EventId", eventId);
			eventInfo.put("Invitees", invitees);

            // The reminder is rendered in UTC. For example, a calendar set to 14:30 in a UTC+2
            // zone is sent as 12:30 on the same day.
            if (calendar != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                eventInfo.put("ReminderScheduleDateTime", sdf.format(calendar.getTime()));
            }

            // if user use email server
            if (method == 22) {
                eventInfo.put("MethodEmailServer", "1");

                method = 0;
            }
            // By this point a method of 22 has become 0, with MethodEmailServer "1" added. Any
            // other value, such as 5, is sent unchanged.
            eventInfo.put("Method", method);
            // A methodAvail of 0 leaves MethodApp out entirely.
            if (methodAvail != 0)
                eventInfo.put("MethodApp", methodAvail);

            eventInfo.put("SmsCapable", 1);

            msgJson.put("Event", eventInfo);

			mJson.put("Message", msgJson);

			json.put("pridaLorApi", mJson);

		} catch (JSONException e) {
			// On a JSONException the stack trace is printed and json is returned as built so far.
			// Because pridaLorApi is put last, that is an empty object.
			e.printStackTrace();
		}
		return json;
	}
}
