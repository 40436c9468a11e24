/*
 * Reads the fields of one notification element into a NotificationIQ, from the event after its
 * start tag until its end tag.
 */
package com.fenlavan.oncall.androidpn;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the notification child of a push IQ into a NotificationIQ.
 */
public class NotificationIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		NotificationIQ notification = new NotificationIQ();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("id")) {
					// nextText consumes the field's text and its end tag, so that end tag is never
					// mistaken for the closing notification.
					notification.setId(parser.nextText());
				} else if (name.equals("apiKey")) {
					notification.setApiKey(parser.nextText());
				} else if (name.equals("title")) {
					notification.setTitle(parser.nextText());
				} else if (name.equals("message")) {
					notification.setMessage(parser.nextText());
				} else if (name.equals("uri")) {
					notification.setUri(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("notification")) {
				return notification;
			}
		}
	}
}
