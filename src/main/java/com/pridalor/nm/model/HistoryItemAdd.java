package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A predefined history entry the user can add to a member, as listed under "AddHistories":
 * {Text, Sequence, Type, SubType}. Type and SubType are sent back when the entry is added.
 */
public class HistoryItemAdd implements Parcelable {

	@SerializedName("Text")
	public String text;

	@SerializedName("Sequence")
	public int sequence;

	@SerializedName("Type")
	public int type;

	@SerializedName("SubType")
	public int subtype;

	public HistoryItemAdd() {
	}

	protected HistoryItemAdd(Parcel in) {
		text = in.readString();
		sequence = in.readInt();
		type = in.readInt();
		subtype = in.readInt();
	}

	public static final Creator<HistoryItemAdd> CREATOR = new Creator<HistoryItemAdd>() {
		@Override
		public HistoryItemAdd createFromParcel(Parcel in) {
			return new HistoryItemAdd(in);
		}

		@Override
		public HistoryItemAdd[] newArray(int size) {
			return new HistoryItemAdd[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeInt(sequence);
		dest.writeInt(type);
		dest.writeInt(subtype);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
