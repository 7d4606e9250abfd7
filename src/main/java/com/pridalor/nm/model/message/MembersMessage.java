/*
 * Builds a Type 9 member-list request under pridaLorApi with the MessageWrapper header.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.LazyModel;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersMessage {

	public static JSONObject create(LazyModel model, HashSet<Integer> customTagIds) {

		JSONObject json = new JSONObject();
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("Id", new MessageWrapper().create());
			
			JSONObject msgJson = new JSONObject();
			msgJson.put("Type", 9);
			
			if (model != null) {
				// An id of -1 selects a paged query with Search, Filter, Sort and StartIndex. Any
				// other id is sent on its own in Search. A null model sends neither.
				if (model.getId() == -1) {
					msgJson.put("Search", model.getSearch());
					msgJson.put("Filter", model.getFilter());
					msgJson.put("Sort", model.getSort());
					msgJson.put("StartIndex", model.getStartIndex());
				} else {
					msgJson.put("Search", model.getId());
				}
			}

			// A null set leaves FilterCustomTags out, while an empty set sends an empty array.
			// HashSet iteration order is unspecified, so the array order is arbitrary.
			if (null != customTagIds) {
				JSONArray filterCustomTags = new JSONArray();
				customTagIds.iterator().forEachRemaining(customTagId -> {
					filterCustomTags.put(customTagId);
				});
				msgJson.put("FilterCustomTags", filterCustomTags);
			}
			
			mJson.put("Message", msgJson);
			json.put("pridaLorApi", mJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
