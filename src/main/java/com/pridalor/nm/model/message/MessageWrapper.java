/*
 * Builds the header that the Message classes place under pridaLorApi.Id, and unwraps replies. The
 * header has App, User and Device sections read from Globals, Lib and android.os.Build, so it
 * reflects those values at the moment of the call. getResponseObj works in the other direction and
 * reaches into a reply for its Response object.
 */
package com.pridalor.nm.model.message;

import android.os.Build;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.Lib;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageWrapper {

	public JSONObject create() {
		// create passes null, so SupportedFeatures is left out. Only createWithOptions, which is
		// visible within the package, can add it.
		return createWithOptions(null);
	}

	JSONObject createWithOptions(List<String> capabilities) {
		JSONObject json = new JSONObject();
		
		try {
			JSONObject appJson = new JSONObject();
			appJson.put("Type", "DISTRIBUTOR");
			appJson.put("Version", Globals.appVersion);
			appJson.put("Build", 5005621);
			appJson.put("Package", "com.itworks.android.samples");


			// The extra App entry is added only when both its key and its value are set. Its name
			// is resolved through Lib.getString.
			if (Globals.extraAppKey != null && Globals.extraAppValue != null)
				appJson.put(Lib.getString(Globals.extraAppKey), Globals.extraAppValue); 

			JSONObject userJson = new JSONObject();
			userJson.put("Id", Globals.userId);
			userJson.put("Signature", Globals.userSignature);

			userJson.put("SessionId", Globals.sessionId);
			// Language and Country are added only when Lib returns a non-empty value.
			if (Lib.getLanguage() != null && !Lib.getLanguage().isEmpty())
				userJson.put("Language", Lib.getLanguage());
			if (Lib.getCountry() != null && !Lib.getCountry().isEmpty())
				userJson.put("Country", Lib.getCountry());

			JSONObject devJson = new JSONObject();
			devJson.put("Type", "Android");
			devJson.put("Model", Build.MANUFACTURER + " " + Build.MODEL);
			devJson.put("OSVersion", Build.VERSION.RELEASE);
			devJson.put("Id", Globals.deviceId);

			devJson.put("AppBannerRevisionNumber", Globals.bannerId);
			devJson.put("AppBrandingRevisionNumber", Globals.brandingId);

			
			json.put("App", appJson);
			json.put("User", userJson);
			json.put("Device", devJson);

			if (null != capabilities) {
				JSONArray capabilitiesArray = new JSONArray(capabilities);
				json.put("SupportedFeatures", capabilitiesArray);
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns pridaLorApi.Response when both levels exist. Otherwise the input object itself is
	 * returned unchanged, so callers always get an object back for non-null input.
	 */
	public static JSONObject getResponseObj(JSONObject json) {
		JSONObject respObj = null;
		try {
			// A reply that lacks either level makes getJSONObject throw a JSONException. A null
			// input is not caught and throws a NullPointerException.
			JSONObject object = json.getJSONObject("pridaLorApi");
			respObj = object.getJSONObject("Response");
		} catch (JSONException e) {
			respObj = json;
		}
		return respObj;
	}
	
	
}
