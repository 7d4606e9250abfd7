package com.pridalor.nm.model;

import java.util.ArrayList;

/**
 * A device address-book contact offered for import or for linking to a prospect. name holds the
 * given name. isChecked is 1 while the row is selected in the contact list, 0 otherwise.
 */
public class Contact {

	private String idLocal;
	private String name;
	private String lastName;
	private int isChecked;
	private ArrayList<EmailsAndPhones> phones = new ArrayList<>();
	private ArrayList<EmailsAndPhones> emails = new ArrayList<>();

	public Contact() {
	}

	/**
	 * The device contact id, as numeric text.
	 */
	public String getIdLocal() {
		return idLocal;
	}

	public void setIdLocal(String idLocal) {
		this.idLocal = idLocal;
	}

	/**
	 * Never null: a contact without a structured name reads as "".
	 */
	public String getName() {
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Never null: a contact without a family name reads as "".
	 */
	public String getLastName() {
		return lastName == null ? "" : lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public int getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(int isChecked) {
		this.isChecked = isChecked;
	}

	public ArrayList<EmailsAndPhones> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<EmailsAndPhones> phones) {
		this.phones = phones;
	}

	public ArrayList<EmailsAndPhones> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<EmailsAndPhones> emails) {
		this.emails = emails;
	}
}
