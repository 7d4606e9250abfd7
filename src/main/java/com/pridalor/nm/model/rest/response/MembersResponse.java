package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProspectState;

import java.util.ArrayList;

/**
 * Answer to the members request (Type 9): one page of members plus the lists the prospect
 * screens need. ProspectStates, Countries, Languages and AddHistories are optional and read as
 * null when absent.
 */
public class MembersResponse {

	@SerializedName("Members")
	private ArrayList<MemberItem> members;

	@SerializedName("TotalMembers")
	private int totalMembers;

	@SerializedName("CustomTags")
	private CustomTags customTags;

	@SerializedName("ShowProspectTransparency")
	private int showProspectTransparency;

	@SerializedName("FlagBaseURL")
	private String flagBaseUrl;

	@SerializedName("ProspectStates")
	private ArrayList<ProspectState> prospectStates;

	@SerializedName("Countries")
	private ArrayList<Countries> countries;

	@SerializedName("Languages")
	private ArrayList<Language> languages;

	@SerializedName("AddHistories")
	private ArrayList<HistoryItemAdd> addHistories;

	/**
	 * Never null: an answer without members gives an empty list.
	 */
	public ArrayList<MemberItem> getMembers() {
		if (members == null)
			members = new ArrayList<>();
		return members;
	}

	/**
	 * How many members match the query in all, over every page.
	 */
	public int getTotalMembers() {
		return totalMembers;
	}

	/**
	 * Never null: an answer without tags gives empty tag and colour lists.
	 */
	public CustomTags getCustomTags() {
		if (customTags == null)
			customTags = new CustomTags();
		return customTags;
	}

	/**
	 * 1 when prospects may be shown the transparency screen, 0 otherwise.
	 */
	public int getShowProspectTransparency() {
		return showProspectTransparency;
	}

	/**
	 * Where the country flag images are, without a trailing "/".
	 */
	public String getFlagBaseUrl() {
		return flagBaseUrl;
	}

	public ArrayList<ProspectState> getProspectStates() {
		return prospectStates;
	}

	public ArrayList<Countries> getCountries() {
		return countries;
	}

	public ArrayList<Language> getLanguages() {
		return languages;
	}

	public ArrayList<HistoryItemAdd> getAddHistories() {
		return addHistories;
	}
}
