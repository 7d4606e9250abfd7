package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.HistoryItem;

import java.util.ArrayList;

/**
 * Answer to the member history request (Type 57): {MemberHistories:[HistoryItem]}, newest first
 * as the server orders them.
 */
public class MemberHistoriesResponse {

	@SerializedName("MemberHistories")
	private ArrayList<HistoryItem> memberHistories;

	/**
	 * Never null: an answer without entries gives an empty list.
	 */
	public ArrayList<HistoryItem> getMemberHistories() {
		if (memberHistories == null)
			memberHistories = new ArrayList<>();
		return memberHistories;
	}
}
