/*
 * Push notification IQ carrying id, apiKey, title, message and uri, filled by
 * NotificationIQProvider through the setters. getChildElementXML writes the fields back as one
 * notification element.
 */
package com.fenlavan.oncall.androidpn;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The push server's notification: an IQ whose child is
 * notification xmlns="androidpn:iq:notification" with id, apiKey, title, message and uri.
 */
public class NotificationIQ extends IQ {

	private String id;
	private String apiKey;
	private String title;
	private String message;
	private String uri;

	@Override
	public String getChildElementXML() {
		// The namespace matches the one NotificationIQProvider is registered under.
		StringBuilder buf = new StringBuilder("<notification xmlns=\"androidpn:iq:notification\">");
		append(buf, "id", id);
		append(buf, "apiKey", apiKey);
		append(buf, "title", title);
		append(buf, "message", message);
		append(buf, "uri", uri);
		return buf.append("</notification>").toString();
	}

	/**
	 * Leaves out null fields entirely and escapes the rest, so a message "a & b" is written as "a
	 * &amp; b".
	 */
	private static void append(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(value)).append("</").append(name).append('>');
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
