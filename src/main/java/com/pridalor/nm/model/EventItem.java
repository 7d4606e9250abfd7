package com.pridalor.nm.model;

import java.util.Calendar;

/**
 * An event the user creates or changes.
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

	private final Calendar date;
	private final Types.EventGlobalType globalType;
	private final Types.EventType type;

	/**
	 * date and globalType must be non-null; a null type sends no Type when the event is changed.
	 */
	public EventItem(Calendar date, Types.EventGlobalType globalType, Types.EventType type) {
		this.date = date;
		this.globalType = globalType;
		this.type = type;
	}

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
