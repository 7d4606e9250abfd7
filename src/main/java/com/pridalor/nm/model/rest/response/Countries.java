package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A country the member can be given, as listed under "Countries": {Abbr, Name}.
 */
public class Countries implements Parcelable {

	@SerializedName("Abbr")
	private String abbr;

	@SerializedName("Name")
	private String name;

	public Countries() {
	}

	protected Countries(Parcel in) {
		abbr = in.readString();
		name = in.readString();
	}

	public static final Creator<Countries> CREATOR = new Creator<Countries>() {
		@Override
		public Countries createFromParcel(Parcel in) {
			return new Countries(in);
		}

		@Override
		public Countries[] newArray(int size) {
			return new Countries[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(abbr);
		dest.writeString(name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAbbr() {
		return abbr;
	}

	public String getName() {
		return name;
	}
}
