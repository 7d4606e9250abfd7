package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A colour of the tag palette, as listed under "CustomTags"."Colors": {ColorId, Color:"#RRGGBB"}.
 * Colours sort by ascending id, which is the palette order. selected is a client-only flag for
 * the colour picked while creating a tag.
 */
public class ColorTag implements Parcelable, Comparable<ColorTag> {

	@SerializedName("ColorId")
	private int colorId;

	@SerializedName("Color")
	private String color;

	private transient boolean selected;

	public ColorTag() {
	}

	protected ColorTag(Parcel in) {
		colorId = in.readInt();
		color = in.readString();
		selected = in.readByte() != 0;
	}

	public static final Creator<ColorTag> CREATOR = new Creator<ColorTag>() {
		@Override
		public ColorTag createFromParcel(Parcel in) {
			return new ColorTag(in);
		}

		@Override
		public ColorTag[] newArray(int size) {
			return new ColorTag[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(colorId);
		dest.writeString(color);
		dest.writeByte((byte) (selected ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getColorId() {
		return colorId;
	}

	/**
	 * The colour as "#RRGGBB" text, for Color.parseColor.
	 */
	public String getColor() {
		return color;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int compareTo(ColorTag other) {
		return Integer.compare(colorId, other.colorId);
	}
}
