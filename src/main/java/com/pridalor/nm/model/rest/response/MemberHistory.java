package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

/**
 * A member's latest history: {MemberId, MemberHistoryDate, MemberHistoryStatus,
 * MemberHistoryText}. The date is "yyyy-MM-dd HH:mm" in UTC, or "0000-00-00 00:00" when the member
 * has no history left. A MemberId of 0 means no member.
 */
public class MemberHistory {

	@SerializedName("MemberId")
	private int memberId;

	@SerializedName("MemberHistoryDate")
	private String memberHistoryDate;

	@SerializedName("MemberHistoryStatus")
	private String memberHistoryStatus;

	@SerializedName("MemberHistoryText")
	private String memberHistoryText;

	public int getMemberId() {
		return memberId;
	}

	public String getMemberHistoryDate() {
		return memberHistoryDate;
	}

	public String getMemberHistoryStatus() {
		return memberHistoryStatus;
	}

	public String getMemberHistoryText() {
		return memberHistoryText;
	}
}
