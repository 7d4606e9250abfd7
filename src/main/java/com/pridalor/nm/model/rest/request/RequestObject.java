package com.pridalor.nm.model.rest.request;

import com.pridalor.nm.model.message.AddTagMessage;
import com.pridalor.nm.model.message.MemberDeleteMessage;

import org.json.JSONObject;

/**
 * One API request: the message built by a message class, and its Type number, which tells which
 * answer class the reply is read into.
 */
public class RequestObject {

	private final JSONObject body;
	private final int type;

	public RequestObject(JSONObject body, int type) {
		this.body = body;
		this.type = type;
	}

	public RequestObject(AddTagMessage message, int type) {
		this(message.getJson(), type);
	}

	public RequestObject(MemberDeleteMessage message, int type) {
		this(message.getJson(), type);
	}

	public int getType() {
		return type;
	}

	/**
	 * The request as JSON text, ready to be posted.
	 */
	public String getJsonText() {
		return body.toString();
	}
}
