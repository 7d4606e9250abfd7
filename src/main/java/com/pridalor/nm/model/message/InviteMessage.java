/*
 * Builds Type 5 invitation requests. The full create assembles one recipient from either an
 * InvitationItem's contact fields or a member id, and chosen email and telephone ids take the
 * place of the plain values. It then attaches the reminder, delivery method, template, custom
 * texts and an optional selfie video. The single-argument create sends only Type, SmsCapable and
 * an optional TemplateId. Both log the finished request and return it under pridaLorApi with the
 * MessageWrapper header.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.util.LogU;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteMessage {

	/**
	 * Unlike EventInviteMessage, the reminder and method fields go on the recipient object.
	 * Template, custom texts, selfie video and hand delivery go on the message itself.
	 */
	public static JSONObject create(InvitationItem invite, int memberId, Calendar calendar, int method, int methodAvail, String templateId,
	                                CustomMsg customMsg, String selfieVideoId, Integer isHandDelivered,
                                    Integer emailId, Integer telephoneId) {

		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 5);
			
			msgJson.put("SmsCapable", 1);
			msgJson.put("EmailCapable", 1);
			
			// A video id that is null, empty, "-1" or "0" is treated as no video.
			if (selfieVideoId != null && !selfieVideoId.isEmpty() 
					&& !selfieVideoId.equals("-1") && !selfieVideoId.equals("0")) {
				msgJson.put("SelfieVideoId", selfieVideoId);
			} 
			
			JSONArray jsonArray = new JSONArray();
			
			JSONObject jsonObject = new JSONObject();


			// A null isHandDelivered leaves the key out, because org.json drops null values.
			msgJson.put("IsHandDelivered", isHandDelivered);
			
			// A memberId of -1 selects the contact-field path, which reads invite and so needs it
			// to be non-null. Any other id is sent on its own as MemberId.
			if (memberId == -1) {
				jsonObject.put("FirstName", invite.firstName);
				jsonObject.put("LastName", invite.lastName);
			 	
			
				if (invite.email != null && invite.email.length() > 0)
					jsonObject.put("Email", invite.email);
				if (invite.telephone != null 
						&& invite.telephone.length() > 0) {
					jsonObject.put("Telephone", invite.telephone);
				}
		
				if (invite.language != null && invite.language.length() > 0)
					jsonObject.put("Language", invite.language);
			}
			else { // member exists
				jsonObject.put("MemberId", memberId);
			}
			
			// set Telephone Id if chosen
			if( telephoneId != null ) {
				// Only the -1 path can have put Telephone or Email, so the removals below matter
				// only there.
				jsonObject.put("TelephoneId", telephoneId);
				// the id replaces the plain telephone
				if( jsonObject.has("Telephone") ) {
					jsonObject.remove("Telephone");
				}
			}
			// set Email Id if chosen
			if( emailId != null ) {
				jsonObject.put("EmailId", emailId);
				// the id replaces the plain email
				if( jsonObject.has("Email") ) {
					jsonObject.remove("Email");
				}
			}
			
			if (calendar != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
						Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				jsonObject.put("ReminderScheduleDateTime", sdf.format(calendar.getTime()));
			}

			// if user use email server
			if (method == 22) {
				// This is the same substitution as in EventInviteMessage: a method of 22 is sent
				// as Method 0 with MethodEmailServer "1".
				jsonObject.put("MethodEmailServer", "1");
				method = 0;
			}
			jsonObject.put("Method", method);
			if (methodAvail != 0)
				jsonObject.put("MethodApp", methodAvail);
			
			// templateId must be non-null. A value of "-1" means no TemplateId is sent.
			if (!templateId.equals("-1"))
				msgJson.put("TemplateId", templateId);
			
			// add CustomTemplate
			if (customMsg != null) {
				// textMsg maps to SMS, emailSubject to Title and emailContent to Body. A null
				// member leaves its key out.
				JSONObject customTemplate = new JSONObject();
				customTemplate.put("SMS", customMsg.textMsg);
				customTemplate.put("Title", customMsg.emailSubject);
				customTemplate.put("Body", customMsg.emailContent);
				// message object
				msgJson.put("CustomTemplate", customTemplate);
			}
			

			jsonArray.put(jsonObject);			
			msgJson.put("Recipients", jsonArray);
			
			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
			LogU.d("PreviewHtml", "The invite message is: " + json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static JSONObject create(String templateId) {

		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			// Unlike the full create, this request has no Recipients and no EmailCapable flag.
			msgJson.put("Type", 5);
			
			msgJson.put("SmsCapable", 1);
			
			if (!templateId.equals("-1"))
				msgJson.put("TemplateId", templateId);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
			LogU.d("PreviewHtml", "The invite message is: " + json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
