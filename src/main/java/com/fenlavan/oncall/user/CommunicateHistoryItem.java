/*
 * Immutable record of one greeting, its text and time; direction 0 means received.
 */
package com.fenlavan.oncall.user;

/**
 * 一条招呼记录。direction为0表示收到的，否则是发出的。
 */
public class CommunicateHistoryItem {

	private int direction;
	private String content;
	private String time;

	public CommunicateHistoryItem(int direction, String content, String time) {
		this.direction = direction;
		this.content = content;
		this.time = time;
	}

	public int getDirection() {
		return direction;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
