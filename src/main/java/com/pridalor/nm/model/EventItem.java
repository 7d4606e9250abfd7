package com.pridalor.nm.model;

import java.util.Calendar;

/**
 * An event the user creates or changes. A new item takes place now, is local and has no type
 * until they are set.
 */
public class EventItem {

	public int eventId;
	public String title;
	public String description;
	public String zipCode;
	public String category;
	public String street;
	public String city;
	public String state;
	public String country;
	public String telephone;

	private Calendar date = Calendar.getInstance();
	private Types.EventGlobalType globalType = Types.EventGlobalType.EVENT_LOCAL;
	private Types.EventType type;

	/**
	 * When the event takes place; never null.
	 */
	public Calendar getDate() {
		return date;
	}

	/**
	 * Local or global; never null.
	 */
	public Types.EventGlobalType getGlobalType() {
		return globalType;
	}

	/**
	 * How the event takes place, or null when not given.
	 */
	public Types.EventType getType() {
		return type;
	}
}
