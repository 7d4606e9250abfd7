package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A custom tag, as listed under "CustomTags"."Tags": {TagId, ColorId, Title, ProspectCount}.
 * Tags sort by ascending id, so the most recently created tag comes last.
 */
public class TagItem implements Parcelable, Comparable<TagItem> {

	@SerializedName("TagId")
	private int tagId;

	@SerializedName("ColorId")
	private int colorId;

	@SerializedName("Title")
	private String title;

	@SerializedName("ProspectCount")
	private int prospectCount;

	public TagItem() {
	}

	protected TagItem(Parcel in) {
		tagId = in.readInt();
		colorId = in.readInt();
		title = in.readString();
		prospectCount = in.readInt();
	}

	public static final Creator<TagItem> CREATOR = new Creator<TagItem>() {
		@Override
		public TagItem createFromParcel(Parcel in) {
			return new TagItem(in);
		}

		@Override
		public TagItem[] newArray(int size) {
			return new TagItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tagId);
		dest.writeInt(colorId);
		dest.writeString(title);
		dest.writeInt(prospectCount);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getTagId() {
		return tagId;
	}

	public int getColorId() {
		return colorId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * How many prospects carry the tag.
	 */
	public int getProspectCount() {
		return prospectCount;
	}

	public void setProspectCount(int prospectCount) {
		this.prospectCount = prospectCount;
	}

	@Override
	public int compareTo(TagItem other) {
		return Integer.compare(tagId, other.tagId);
	}
}
