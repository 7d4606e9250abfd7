package com.pridalor.nm.model.rest.request;

import com.pridalor.nm.model.message.AddTagMessage;
import com.pridalor.nm.model.message.MemberDeleteMessage;

import org.json.JSONObject;

/**
 * One API request: the message built by a message class, and its Type number, which tells which
 * answer class the reply is read into.
 */
public class RequestObject {

	private final Object body;
	private final int type;

	/**
	 * body is the JSONObject a message class built, or an AddTagMessage / MemberDeleteMessage.
	 */
	public RequestObject(Object body, int type) {
		this.body = body;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * The request as JSON text, ready to be posted.
	 */
	public String getJsonText() {
		return getJson().toString();
	}

	private JSONObject getJson() {
		if (body instanceof JSONObject)
			return (JSONObject) body;
		if (body instanceof AddTagMessage)
			return ((AddTagMessage) body).getJson();
		if (body instanceof MemberDeleteMessage)
			return ((MemberDeleteMessage) body).getJson();
		throw new IllegalArgumentException("Unsupported request body: " + body);
	}
}
