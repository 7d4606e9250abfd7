package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to adding (Type 87) or deleting (Type 88) a history entry: {MemberHistory:{...}}, the
 * member's latest history after the change.
 */
public class MemberUpdatedHistoriesResponse {

	@SerializedName("MemberHistory")
	private MemberHistory memberHistory;

	public MemberHistory getMemberHistory() {
		return memberHistory;
	}
}
