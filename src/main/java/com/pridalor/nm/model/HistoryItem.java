package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a member's history, as listed under "MemberHistories":
 * {MemberHistoryId, Message, IsEditable}. IsEditable is 1 when the user may delete the entry.
 */
public class HistoryItem {

	@SerializedName("MemberHistoryId")
	public int memberHistoryId;

	@SerializedName("Message")
	private String message;

	@SerializedName("IsEditable")
	private int isEditable;

	/**
	 * Client-only: where the entry's delete label starts in the joined history text, or -1 when
	 * the entry is not editable.
	 */
	public transient int stringIndex = -1;

	/**
	 * Never null: an entry without a message reads as "".
	 */
	public String getMessage() {
		return message == null ? "" : message;
	}

	public int getIsEditable() {
		return isEditable;
	}
}
