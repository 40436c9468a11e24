/*
 * Array adapter for an autocomplete list, kept to a list type of its own.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * 车型联想的下拉列表
 */
public class AutoCompleteAdapter<T> extends ArrayAdapter<T> {

	public AutoCompleteAdapter(Context context, int textViewResourceId, T[] objects) {
		super(context, textViewResourceId, objects);
	}
}
