/*
 * SAX handler collecting the trimmed text of each cartype element in document order.
 */
package com.fenlavan.oncall.helper;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析cartypes.xml，收集每个&lt;cartype&gt;里的车型名
 */
public class myContentHandler extends DefaultHandler {

	private List<String> list;
	/**
	 * Non-null only inside a cartype element, so text elsewhere is ignored.
	 */
	private StringBuilder text;

	public myContentHandler() {
		list = new ArrayList<String>();
	}

	public List<String> getList() {
		return list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("cartype".equals(qName))
			text = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may deliver one element's text in several chunks, so they are appended.
		if (text != null)
			text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("cartype".equals(qName)) {
			list.add(text.toString().trim());
			text = null;
		}
	}
}
