package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The user's custom tags and the colour palette for them, as sent under "CustomTags":
 * {Tags:[TagItem], Colors:[ColorTag]}. Both lists are mutable.
 */
public class CustomTags implements Parcelable {

	@SerializedName("Tags")
	private ArrayList<TagItem> tags = new ArrayList<>();

	@SerializedName("Colors")
	private ArrayList<ColorTag> colors = new ArrayList<>();

	public CustomTags() {
	}

	protected CustomTags(Parcel in) {
		tags = in.createTypedArrayList(TagItem.CREATOR);
		colors = in.createTypedArrayList(ColorTag.CREATOR);
	}

	public static final Creator<CustomTags> CREATOR = new Creator<CustomTags>() {
		@Override
		public CustomTags createFromParcel(Parcel in) {
			return new CustomTags(in);
		}

		@Override
		public CustomTags[] newArray(int size) {
			return new CustomTags[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(tags);
		dest.writeTypedList(colors);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Never null: an answer without tags gives an empty list.
	 */
	public ArrayList<TagItem> getTags() {
		if (tags == null)
			tags = new ArrayList<>();
		return tags;
	}

	/**
	 * Never null: an answer without colours gives an empty list.
	 */
	public ArrayList<ColorTag> getColors() {
		if (colors == null)
			colors = new ArrayList<>();
		return colors;
	}
}
