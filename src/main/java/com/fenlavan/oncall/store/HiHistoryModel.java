/*
 * Plain holder for one hihistory row as HiHistoryManager builds it: the row id, the time and the
 * two user ids, plus flags for direction relative to the queried id and for call versus greeting.
 */
package com.fenlavan.oncall.store;

public class HiHistoryModel {
	/**
	 * Boxed fields stay null until their setter runs; the two boolean flags default to false.
	 */
	private Integer _id;
	private Long time;
	private Integer srcID;
	private Integer desID;
	private boolean outMsg;// 标志是否为发出的消息，true为接收的消息，false为发送的消息
	private boolean type_call;//true为电话记录，false为招呼记录

	public HiHistoryModel() {
	}

	public Integer get_id() {
		return _id;
	}

	public void set_id(Integer _id) {
		this._id = _id;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public Integer getSrcID() {
		return srcID;
	}

	public void setSrcID(Integer srcID) {
		this.srcID = srcID;
	}

	public Integer getDesID() {
		return desID;
	}

	public void setDesID(Integer desID) {
		this.desID = desID;
	}

	public boolean isOutMsg() {
		return outMsg;
	}

	public void setOutMsg(boolean outMsg) {
		this.outMsg = outMsg;
	}

	public boolean isType_call() {
		return type_call;
	}

	public void setType_call(boolean type_call) {
		this.type_call = type_call;
	}



}
