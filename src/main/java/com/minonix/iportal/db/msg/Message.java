/*
 * Carries one message between its JSON wire form and a Java object. fromJson reads every key
 * leniently, so absent keys give null strings or zero numbers. toJson writes the same keys back,
 * so a message sent out and read in again keeps its fields, except pushed, which neither method
 * touches.
 */
package com.minonix.iportal.db.msg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A message as it travels over XMPP or a push channel, as a JSON body whose keys are the field
 * names.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String from;
	private String to;
	private String fromName;
	private String toName;
	private String content;
	private int contentType;
	private int contentVersion;
	private int messageType;
	private int businessType;
	private String businessTypeName;
	private long timeStamp;
	/**
	 * Transient, so Java serialization drops it and it comes back null; only the JSON round trip
	 * keeps it.
	 */
	private transient JSONObject attributes;
	/** 0 a plain message, 2 a command */
	private int xmppType;
	private String preMessageId;
	/**
	 * Starts as an empty list, so addAttachment and fromJson can append without a null check;
	 * duplicates are kept, in order.
	 */
	private List<String> attachments = new ArrayList<String>();
	/** true when the message came through a push channel rather than XMPP; not sent */
	private boolean pushed;

	/**
	 * Throws JSONException for text that is not a JSON object. Missing keys never fail: optString
	 * with a null fallback gives null, and optInt or optLong give 0. So a body of just {"id":"m1"}
	 * yields id "m1", contentType 0, timeStamp 0 and an empty attachments list.
	 */
	public static Message fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		Message m = new Message();
		m.id = obj.optString("id", null);
		m.from = obj.optString("from", null);
		m.to = obj.optString("to", null);
		m.fromName = obj.optString("fromName", null);
		m.toName = obj.optString("toName", null);
		m.content = obj.optString("content", null);
		m.contentType = obj.optInt("contentType");
		m.contentVersion = obj.optInt("contentVersion");
		m.messageType = obj.optInt("messageType");
		m.businessType = obj.optInt("businessType");
		m.businessTypeName = obj.optString("businessTypeName", null);
		m.timeStamp = obj.optLong("timeStamp");
		m.attributes = obj.optJSONObject("attributes");
		m.xmppType = obj.optInt("xmppType");
		m.preMessageId = obj.optString("preMessageId", null);
		JSONArray arr = obj.optJSONArray("attachments");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				// Each entry is read with getString; if that throws, the whole parse fails and no
				// Message is returned.
				m.attachments.add(arr.getString(i));
			}
		}
		return m;
	}

	/**
	 * org.json drops a key whose value is put as null, so null fields are left out of the output
	 * and fromJson reads them back as null.
	 */
	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("from", from);
			obj.put("to", to);
			obj.put("fromName", fromName);
			obj.put("toName", toName);
			obj.put("content", content);
			obj.put("contentType", contentType);
			obj.put("contentVersion", contentVersion);
			obj.put("messageType", messageType);
			obj.put("businessType", businessType);
			obj.put("businessTypeName", businessTypeName);
			obj.put("timeStamp", timeStamp);
			obj.put("attributes", attributes);
			obj.put("xmppType", xmppType);
			obj.put("preMessageId", preMessageId);
			// The list is wrapped as a JSONArray of its strings, in the same order.
			obj.put("attachments", new JSONArray(attachments));
		} catch (JSONException e) {
			// put fails only on a null key or a non-finite number, which these literal keys and
			// int or long values never give, so the checked exception is rethrown as an unchecked
			// one.
			throw new IllegalStateException(e);
		}
		return obj.toString();
	}

	public void addAttachment(String attachmentId) {
		attachments.add(attachmentId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getContentVersion() {
		return contentVersion;
	}

	public void setContentVersion(int contentVersion) {
		this.contentVersion = contentVersion;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getBusinessType() {
		return businessType;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public String getBusinessTypeName() {
		return businessTypeName;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public JSONObject getAttributes() {
		return attributes;
	}

	public void setAttributes(JSONObject attributes) {
		this.attributes = attributes;
	}

	public int getXmppType() {
		return xmppType;
	}

	public void setXmppType(int xmppType) {
		this.xmppType = xmppType;
	}

	public String getPreMessageId() {
		return preMessageId;
	}

	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}
}
