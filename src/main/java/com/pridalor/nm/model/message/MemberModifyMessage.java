/*
 * Serializes a MemberItem into a Type 42 request under pridaLorApi, with the MessageWrapper header
 * under Id. Scalar fields are copied directly, and custom tags become an array of integers. The
 * email and telephone lists each become an array of objects with Id, Sequence, Name and Value.
 * Language, Country and the reminder time are sent only when they are set.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.EmailsAndPhones;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.util.LogU;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberModifyMessage {

	public static JSONObject create(MemberItem member) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 42);
			
			JSONObject jMember = new JSONObject();
			JSONArray phones = new JSONArray();
			JSONArray emails = new JSONArray();
			
			// The formatter renders the optional reminder to the minute in UTC. For example, a
			// local 18:00 at UTC-5 is sent as 23:00.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
			jMember.put("MemberId", member.getMemberId());
			jMember.put("FirstName", member.getFirstName());
			jMember.put("LastName", member.getLastName());
			jMember.put("AddressBookIdAndroid", member.getAddressBookIdAndroid());
			LogU.d("MemJson", "role integer is: " + member.getRole());
			jMember.put("Role", member.getRole());
			// The single Email and Telephone values are sent alongside the Emails and Telephones
			// arrays. A null value leaves its key out.
			jMember.put("Email", member.getEmail());
			
			JSONArray customTags = new JSONArray();
			// getCustomTags(), getEmails() and getTelephones() are iterated directly, so each must
			// be non-null. An empty collection still sends an empty array.
			for (Integer tag : member.getCustomTags()) {
				customTags.put(tag);
			}
			jMember.put("CustomTags", customTags);

			if (member.getLanguage() != null && member.getLanguage().length() > 0) {
				jMember.put("Language", member.getLanguage());
			}

			if (member.getCountry() != null && member.getCountry().length() > 0) {
				jMember.put("Country", member.getCountry());
			}

			jMember.put("Telephone", member.getTelephone());
			jMember.put("Notes", member.getNotes());
			if( member.getReminderScheduleDateTime() != null ) {
				jMember.put("ReminderScheduleDateTime", sdf.format(member.getReminderScheduleDateTime().getTime()));  // send only if not null
			}
			// emails and phones
			for (EmailsAndPhones email : member.getEmails()) {
				JSONObject emailObj = new JSONObject();
				emailObj.put("Id", email.getId());
				emailObj.put("Sequence", email.getSequence());
				emailObj.put("Name", email.getName());
				emailObj.put("Value", email.getValue());
				
				emails.put(emailObj);
			}
			jMember.put("Emails", emails);
			
			for (EmailsAndPhones phone : member.getTelephones()) {
				JSONObject phoneObj = new JSONObject();
				phoneObj.put("Id", phone.getId());
				phoneObj.put("Sequence", phone.getSequence());
				phoneObj.put("Name", phone.getName());
				phoneObj.put("Value", phone.getValue());
				
				phones.put(phoneObj);
			}
			jMember.put("Telephones", phones);
			jMember.put("ProspectState", member.getState());

			msgJson.put("Member", jMember);
			
			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);		
		} catch (JSONException e) {
			// On failure the stack trace is printed and an empty object is returned, because
			// pridaLorApi is put only at the end.
			e.printStackTrace();
		}
		return json;
	}
}
