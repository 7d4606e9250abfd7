package com.pridalor.nm.model;

/**
 * A new contact to invite, as typed in by the user. Empty or null fields are left out of the
 * invitation message.
 */
public class InvitationItem {

	public String firstName;
	public String lastName;
	public String email;
	public String telephone;
	public String language;
	public String country;
}
