package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Contact;
import com.pridalor.nm.model.EmailsAndPhones;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkcontactsMessage {

	/**
	 * Imports device contacts as new members (Type 10). Each contact goes into Contacts with its
	 * IdLocal, FirstName, LastName ("" when missing) and its Telephones and Emails as {Name, Value}
	 * entries. Null phone or email lists send empty arrays.
	 */
	public static JSONObject create(ArrayList<Contact> contacts) {
		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 10);
			
			JSONArray jContacts = new JSONArray();
			for (Contact contact : contacts) {
				JSONObject jContact = new JSONObject();
				jContact.put("IdLocal", contact.getIdLocal());
				jContact.put("FirstName", contact.getName());
				jContact.put("LastName", contact.getLastName());
				jContact.put("Telephones", toJsonArray(contact.getPhones()));
				jContact.put("Emails", toJsonArray(contact.getEmails()));
				
				jContacts.put(jContact);
			}
			msgJson.put("Contacts", jContacts);

			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static JSONArray toJsonArray(ArrayList<EmailsAndPhones> items) throws JSONException {
		JSONArray array = new JSONArray();
		if (items != null) {
			for (EmailsAndPhones item : items) {
				JSONObject jItem = new JSONObject();
				jItem.put("Name", item.getName());
				jItem.put("Value", item.getValue());
				
				array.put(jItem);
			}
		}
		return array;
	}
}
