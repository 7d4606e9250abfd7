package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A language the member can be given, as listed under "Languages": {Abbr, Name}.
 */
public class Language implements Parcelable {

	@SerializedName("Abbr")
	private String abbr;

	@SerializedName("Name")
	private String name;

	public Language() {
	}

	protected Language(Parcel in) {
		abbr = in.readString();
		name = in.readString();
	}

	public static final Creator<Language> CREATOR = new Creator<Language>() {
		@Override
		public Language createFromParcel(Parcel in) {
			return new Language(in);
		}

		@Override
		public Language[] newArray(int size) {
			return new Language[size];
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
