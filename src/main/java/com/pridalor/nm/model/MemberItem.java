package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.helper.Lib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A prospect as the server sends it under "Member" (and as the elements of "Members"), plus a few
 * client-only fields (pending tag selection, checked flag, display texts).
 *
 * Dates travel as "yyyy-MM-dd HH:mm" in UTC. The reminder and the latest history date are kept
 * as those raw strings and turned into a Calendar/Date the first time they are read, so a member
 * built by Gson has them too. Setting the reminder Calendar refreshes its display text, so the
 * bell and the label never lag behind it.
 */
public class MemberItem implements Parcelable {

	/** The server's way of saying "no history date". */
	private static final String NO_DATE = "0000-00-00 00:00";

	@SerializedName("MemberId")
	private int memberId;

	@SerializedName("FirstName")
	private String firstName;

	@SerializedName("LastName")
	private String lastName;

	@SerializedName("AddressBookIdAndroid")
	private String addressBookIdAndroid;

	@SerializedName("Role")
	private int role;

	@SerializedName("Email")
	private String email;

	@SerializedName("Telephone")
	private String telephone;

	@SerializedName("CustomTags")
	private ArrayList<Integer> customTags = new ArrayList<>();

	@SerializedName("Language")
	private String language;

	@SerializedName("Country")
	private String country;

	@SerializedName("Notes")
	private String notes;

	/** Raw UTC text of the reminder; null when there is none. */
	@SerializedName("ReminderScheduleDateTime")
	private String reminderScheduleDateTime;

	@SerializedName("Emails")
	private ArrayList<EmailsAndPhones> emails = new ArrayList<>();

	@SerializedName("Telephones")
	private ArrayList<EmailsAndPhones> telephones = new ArrayList<>();

	@SerializedName("ProspectState")
	private int state;

	/** Raw UTC text of the latest history entry, or "0000-00-00 00:00" when there is none. */
	@SerializedName("MemberHistoryDate")
	private String memberHistoryDate;

	@SerializedName("MemberHistoryStatus")
	private String memberHistoryStatusText;

	@SerializedName("MemberHistoryText")
	private String memberHistoryText;

	// Client-only state, never read from or written to the server JSON.
	private transient ArrayList<Integer> customTagsSelected;
	private transient boolean checked;
	private transient String memberHistoryDateText;

	// Values derived from the raw date strings on first read.
	private transient boolean reminderResolved;
	private transient Calendar reminderCalendar;
	private transient String reminderScheduleDateTimeStr;
	private transient boolean historyDateResolved;
	private transient Date memberHistoryDateTime;

	public MemberItem() {
	}

	/**
	 * A separate copy: the lists (and their entries) and the reminder Calendar are copied, so
	 * edits to one member never show in the other.
	 */
	public MemberItem(MemberItem other) {
		memberId = other.memberId;
		firstName = other.firstName;
		lastName = other.lastName;
		addressBookIdAndroid = other.addressBookIdAndroid;
		role = other.role;
		email = other.email;
		telephone = other.telephone;
		setCustomTags(other.customTags);
		setCustomTagsSelected(other.customTagsSelected);
		language = other.language;
		country = other.country;
		notes = other.notes;
		emails = copyList(other.emails);
		telephones = copyList(other.telephones);
		state = other.state;
		memberHistoryStatusText = other.memberHistoryStatusText;
		memberHistoryText = other.memberHistoryText;
		memberHistoryDateText = other.memberHistoryDateText;
		checked = other.checked;

		reminderScheduleDateTime = other.reminderScheduleDateTime;
		Calendar otherReminder = other.getReminderScheduleDateTime();
		reminderCalendar = otherReminder == null ? null : (Calendar) otherReminder.clone();
		reminderScheduleDateTimeStr = other.getReminderScheduleDateTimeStr();
		reminderResolved = true;

		memberHistoryDate = other.memberHistoryDate;
		Date otherHistoryDate = other.getMemberHistoryDateTime();
		memberHistoryDateTime = otherHistoryDate == null ? null : new Date(otherHistoryDate.getTime());
		historyDateResolved = true;
	}

	protected MemberItem(Parcel in) {
		memberId = in.readInt();
		firstName = in.readString();
		lastName = in.readString();
		addressBookIdAndroid = in.readString();
		role = in.readInt();
		email = in.readString();
		telephone = in.readString();
		customTags = readIntegerList(in);
		customTagsSelected = readIntegerList(in);
		language = in.readString();
		country = in.readString();
		notes = in.readString();
		emails = in.createTypedArrayList(EmailsAndPhones.CREATOR);
		telephones = in.createTypedArrayList(EmailsAndPhones.CREATOR);
		state = in.readInt();
		memberHistoryStatusText = in.readString();
		memberHistoryText = in.readString();
		memberHistoryDateText = in.readString();
		checked = in.readByte() != 0;

		reminderScheduleDateTime = in.readString();
		long reminderMillis = in.readLong();
		if (in.readByte() != 0) {
			reminderCalendar = Calendar.getInstance();
			reminderCalendar.setTimeInMillis(reminderMillis);
		}
		reminderScheduleDateTimeStr = in.readString();
		reminderResolved = true;

		memberHistoryDate = in.readString();
		long historyMillis = in.readLong();
		if (in.readByte() != 0) {
			memberHistoryDateTime = new Date(historyMillis);
		}
		historyDateResolved = true;
	}

	public static final Creator<MemberItem> CREATOR = new Creator<MemberItem>() {
		@Override
		public MemberItem createFromParcel(Parcel in) {
			return new MemberItem(in);
		}

		@Override
		public MemberItem[] newArray(int size) {
			return new MemberItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(memberId);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(addressBookIdAndroid);
		dest.writeInt(role);
		dest.writeString(email);
		dest.writeString(telephone);
		writeIntegerList(dest, customTags);
		writeIntegerList(dest, customTagsSelected);
		dest.writeString(language);
		dest.writeString(country);
		dest.writeString(notes);
		dest.writeTypedList(emails);
		dest.writeTypedList(telephones);
		dest.writeInt(state);
		dest.writeString(memberHistoryStatusText);
		dest.writeString(memberHistoryText);
		dest.writeString(memberHistoryDateText);
		dest.writeByte((byte) (checked ? 1 : 0));

		Calendar reminder = getReminderScheduleDateTime();
		dest.writeString(reminderScheduleDateTime);
		dest.writeLong(reminder == null ? 0 : reminder.getTimeInMillis());
		dest.writeByte((byte) (reminder == null ? 0 : 1));
		dest.writeString(getReminderScheduleDateTimeStr());

		Date historyDate = getMemberHistoryDateTime();
		dest.writeString(memberHistoryDate);
		dest.writeLong(historyDate == null ? 0 : historyDate.getTime());
		dest.writeByte((byte) (historyDate == null ? 0 : 1));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getMemberId() {
		return memberId;
	}

	public String getFirstName() {
		return firstName == null ? "" : firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName == null ? "" : lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * The linked device contact id as numeric text; "0" when no contact is linked.
	 */
	public String getAddressBookIdAndroid() {
		return addressBookIdAndroid == null || addressBookIdAndroid.trim().isEmpty() ? "0" : addressBookIdAndroid.trim();
	}

	public void setAddressBookIdAndroid(String addressBookIdAndroid) {
		this.addressBookIdAndroid = addressBookIdAndroid;
	}

	public int getRole() {
		return role;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	/**
	 * The saved tag ids. Never null: a member sent without tags gets an empty, mutable list.
	 */
	public ArrayList<Integer> getCustomTags() {
		if (customTags == null)
			customTags = new ArrayList<>();
		return customTags;
	}

	/**
	 * Keeps its own copy, so the member never shares its tag list with the caller.
	 */
	public void setCustomTags(ArrayList<Integer> customTags) {
		this.customTags = customTags == null ? null : new ArrayList<>(customTags);
	}

	/**
	 * The tag selection being edited in the tag dialog; null when none is pending.
	 */
	public ArrayList<Integer> getCustomTagsSelected() {
		return customTagsSelected;
	}

	/**
	 * Keeps its own copy (null clears the pending selection), so toggling the selection never
	 * changes the saved tags until they are set with setCustomTags.
	 */
	public void setCustomTagsSelected(ArrayList<Integer> customTagsSelected) {
		this.customTagsSelected = customTagsSelected == null ? null : new ArrayList<>(customTagsSelected);
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Never null: missing notes read as "".
	 */
	public String getNotes() {
		return notes == null ? "" : notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * The reminder in local time, or null when none is set.
	 */
	public Calendar getReminderScheduleDateTime() {
		resolveReminder();
		return reminderCalendar;
	}

	/**
	 * Sets (or with null clears) the reminder. Its display text and wire text follow.
	 */
	public void setReminderScheduleDateTime(Calendar reminderScheduleDateTime) {
		reminderResolved = true;
		reminderCalendar = reminderScheduleDateTime;
		if (reminderScheduleDateTime == null) {
			this.reminderScheduleDateTime = null;
			reminderScheduleDateTimeStr = null;
		} else {
			this.reminderScheduleDateTime = formatApiDate(reminderScheduleDateTime.getTime());
			reminderScheduleDateTimeStr = toDisplayText(reminderScheduleDateTime);
		}
	}

	/**
	 * The reminder as local date and time text, or null when none is set.
	 */
	public String getReminderScheduleDateTimeStr() {
		resolveReminder();
		return reminderScheduleDateTimeStr;
	}

	public void setReminderScheduleDateTimeStr(String reminderScheduleDateTimeStr) {
		resolveReminder();
		this.reminderScheduleDateTimeStr = reminderScheduleDateTimeStr;
	}

	/**
	 * Never null: a member sent without emails gets an empty list.
	 */
	public ArrayList<EmailsAndPhones> getEmails() {
		if (emails == null)
			emails = new ArrayList<>();
		return emails;
	}

	public void setEmails(ArrayList<EmailsAndPhones> emails) {
		this.emails = emails;
	}

	/**
	 * Never null: a member sent without telephones gets an empty list.
	 */
	public ArrayList<EmailsAndPhones> getTelephones() {
		if (telephones == null)
			telephones = new ArrayList<>();
		return telephones;
	}

	public void setTelephones(ArrayList<EmailsAndPhones> telephones) {
		this.telephones = telephones;
	}

	/**
	 * The prospect state value (sent as "ProspectState").
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * The date of the latest history entry, or null when there is none.
	 */
	public Date getMemberHistoryDateTime() {
		if (!historyDateResolved) {
			historyDateResolved = true;
			// Blank text and NO_DATE are not dates, so they read as null.
			memberHistoryDateTime = Lib.ApiStringToDate(memberHistoryDate);
		}
		return memberHistoryDateTime;
	}

	public void setMemberHistoryDateTime(Date memberHistoryDateTime) {
		historyDateResolved = true;
		this.memberHistoryDateTime = memberHistoryDateTime;
		memberHistoryDate = memberHistoryDateTime == null ? NO_DATE : formatApiDate(memberHistoryDateTime);
	}

	public void setMemberHistoryDateText(String memberHistoryDateText) {
		this.memberHistoryDateText = memberHistoryDateText;
	}

	public String getMemberHistoryStatusText() {
		return memberHistoryStatusText;
	}

	public void setMemberHistoryStatusText(String memberHistoryStatusText) {
		this.memberHistoryStatusText = memberHistoryStatusText;
	}

	public void setMemberHistoryText(String memberHistoryText) {
		this.memberHistoryText = memberHistoryText;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Members are the same prospect when their ids match; the copies made for editing and the
	 * ones parsed from answers therefore find their row in the list.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MemberItem))
			return false;
		return memberId == ((MemberItem) o).memberId;
	}

	@Override
	public int hashCode() {
		return memberId;
	}

	private void resolveReminder() {
		if (reminderResolved)
			return;
		reminderResolved = true;
		reminderCalendar = null;
		reminderScheduleDateTimeStr = null;
		Date date = Lib.ApiStringToDate(reminderScheduleDateTime);
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			reminderCalendar = cal;
			reminderScheduleDateTimeStr = toDisplayText(cal);
		}
	}

	private static String toDisplayText(Calendar cal) {
		return Lib.DateTimeCalendarToLocalPrintable3(cal) + " " + Lib.DateTimeCalendarToLocalTime2(cal);
	}

	private static String formatApiDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	private static ArrayList<EmailsAndPhones> copyList(ArrayList<EmailsAndPhones> list) {
		if (list == null)
			return null;
		ArrayList<EmailsAndPhones> copy = new ArrayList<>();
		for (EmailsAndPhones item : list) {
			copy.add(new EmailsAndPhones(item.getId(), item.getName(), item.getValue(), item.getSequence()));
		}
		return copy;
	}

	private static void writeIntegerList(Parcel dest, ArrayList<Integer> list) {
		if (list == null) {
			dest.writeInt(-1);
			return;
		}
		dest.writeInt(list.size());
		for (Integer value : list) {
			dest.writeInt(value);
		}
	}

	private static ArrayList<Integer> readIntegerList(Parcel in) {
		int size = in.readInt();
		if (size < 0)
			return null;
		ArrayList<Integer> list = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			list.add(in.readInt());
		}
		return list;
	}
}
