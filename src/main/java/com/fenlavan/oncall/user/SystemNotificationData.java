/*
 * Immutable return code and content, as built by SystemNotificationManager.
 */
package com.fenlavan.oncall.user;

/**
 * 系统通知：returnCode为0时显示content。
 */
public class SystemNotificationData {

	private int returnCode;
	private String content;

	public SystemNotificationData(int returnCode, String content) {
		this.returnCode = returnCode;
		this.content = content;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getContent() {
		return content;
	}
}
