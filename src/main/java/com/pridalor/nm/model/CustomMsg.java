package com.pridalor.nm.model;

/**
 * A user-written invitation text: the SMS text, and the subject and body of the email.
 */
public class CustomMsg {

	public String textMsg;
	public String emailSubject;
	public String emailContent;
}
