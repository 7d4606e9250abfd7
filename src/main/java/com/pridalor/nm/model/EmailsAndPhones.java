package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * One labelled email address or telephone number of a member or of a device contact. On the wire
 * it is {Id, Sequence, Name, Value}. Rows made on the client have no id.
 */
public class EmailsAndPhones implements Parcelable, Comparable<EmailsAndPhones> {

	@SerializedName("Id")
	private Integer id;

	@SerializedName("Sequence")
	private int sequence;

	@SerializedName("Name")
	private String name;

	@SerializedName("Value")
	private String value;

	/**
	 * The input field showing this row in the edit screen. It is a view reference, so it is
	 * neither parcelled nor serialized.
	 */
	private transient EditText editable;

	public EmailsAndPhones() {
	}

	public EmailsAndPhones(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public EmailsAndPhones(Integer id, String name, String value, int sequence) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.sequence = sequence;
	}

	protected EmailsAndPhones(Parcel in) {
		id = in.readByte() == 0 ? null : in.readInt();
		sequence = in.readInt();
		name = in.readString();
		value = in.readString();
	}

	public static final Creator<EmailsAndPhones> CREATOR = new Creator<EmailsAndPhones>() {
		@Override
		public EmailsAndPhones createFromParcel(Parcel in) {
			return new EmailsAndPhones(in);
		}

		@Override
		public EmailsAndPhones[] newArray(int size) {
			return new EmailsAndPhones[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (id == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(id);
		}
		dest.writeInt(sequence);
		dest.writeString(name);
		dest.writeString(value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Integer getId() {
		return id;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Never null: a missing name reads as "".
	 */
	public String getName() {
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Never null: a missing value reads as "".
	 */
	public String getValue() {
		return value == null ? "" : value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public EditText getEditable() {
		return editable;
	}

	public void setEditable(EditText editable) {
		this.editable = editable;
	}

	/**
	 * A row is manual when it was made on the client (a blank input row, one added through the
	 * dialog or one read from the device contacts), that is when the server has not given it an
	 * id yet.
	 */
	public boolean isManualValue() {
		return id == null;
	}

	/**
	 * Ordered by sequence, then name, then value. Rows made on the client have sequence 0 and so
	 * come first.
	 */
	@Override
	public int compareTo(EmailsAndPhones other) {
		int bySequence = Integer.compare(sequence, other.sequence);
		if (bySequence != 0)
			return bySequence;
		int byName = getName().compareTo(other.getName());
		if (byName != 0)
			return byName;
		return getValue().compareTo(other.getValue());
	}

	/**
	 * Two rows are equal when their name and value are equal; id, sequence and the input field are
	 * ignored. The edit screen relies on this to keep rows still matching a saved entry and to
	 * remove a row by content.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof EmailsAndPhones))
			return false;
		EmailsAndPhones other = (EmailsAndPhones) o;
		return getName().equals(other.getName()) && getValue().equals(other.getValue());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getName(), getValue());
	}
}
