package com.pridalor.nm.model.rest.response;

import android.os.Parcel;

/**
 * A language the member can be given, as listed under "Languages": {Abbr, Name}, the same shape
 * as a country.
 */
public class Language extends Countries {

	public Language() {
	}

	protected Language(Parcel in) {
		super(in);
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
}
