/*
 * An AutoCompleteTextView that keeps its own dropdown flag, which records whether the dropdown was
 * last shown or dismissed through its overrides, next to the framework's isPopupShowing answer.
 */
package com.fenlavan.oncall.mywidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class MyAutoCompleteTextView extends AutoCompleteTextView {
	Context mycontext;
	/**
	 * showDropDown sets this and dismissDropDown clears it, each after the superclass call
	 * returns. setDropdown can overwrite it, so it may differ from isPopupShowing.
	 */
	boolean dropdown;
	public MyAutoCompleteTextView(Context context) {
		super(context);
		this.mycontext=context;
	}
	public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mycontext=context;
	}
	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mycontext=context;
	}
	public void dismissDropDown(){
		super.dismissDropDown();
		dropdown=false;
	}
	public void showDropDown(){
		super.showDropDown();
		dropdown=true;
	}
	public boolean isDropdown() {
		return dropdown;
	}
	public boolean isPopupShowing(){
		return super.isPopupShowing();
	}
	public void setDropdown(boolean dropdown) {
		this.dropdown = dropdown;
	}
}
