/*
 * Base for managers that broadcast Android Messages to registered Handlers; subclasses in this
 * package read the list directly.
 */
package com.fenlavan.oncall.mapmanager;

import android.os.Handler;
import android.os.Message;

import com.fenlavan.oncall.activity.Constant;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class Manager {
	LinkedList<Handler> handlerList = new LinkedList<Handler>();
	
	public void addHandler(Handler handler){
		// Duplicates are skipped by equals, so a handler added twice gets each message once.
		if(!handlerList.contains(handler))
			handlerList.add(handler);
	}
	/**
	 * Returns false when the handler was not registered.
	 */
	public boolean removeHandler(Handler handler){
	    return handlerList.remove(handler);
	}
	/**
	 * Sends every handler its own copy of the Message. Null entries are removed while iterating.
	 */
	public void sendMessage(Message msg){
		Iterator<Handler> it = handlerList.iterator();
		while(it.hasNext()){
			Handler handler = it.next();
			if(handler == null)
				it.remove();
			else
				handler.sendMessage(Message.obtain(msg));
		}
	}
	
	/**
	 * The error text travels in obj, with what set to Constant.ERROR.
	 */
	protected void sendErrorMessage(String error){
		Message msg = new Message();
		msg.what = Constant.ERROR;
		msg.obj = error;
		sendMessage(msg);
	}
	
}
