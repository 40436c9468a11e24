/*
 * Builds a tab button as a LinearLayout with one inflated tab layout inside it; the image view in
 * that layout shows the given drawable resource and the text view shows the given label.
 */
package com.fenlavan.oncall.activity.passenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavan.oncall.activity.R;

public class TabButton extends LinearLayout 
{

    public TabButton(Context context, int background, String content) 
    {
	    super(context);
		
		// construct
	    LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with a null root means layout parameters from the XML root are not applied,
		// and addView then uses the LinearLayout defaults.
		View view = inflater.inflate(R.layout.driverlistdialog_tab_button_layout, null);
		this.addView(view);
		
		// view components
		TextView tv_text = (TextView) view.findViewById(R.id.tab_button_text);
		ImageView iv_image = (ImageView) view.findViewById(R.id.tab_button_bg);
		
		// initialize value
		iv_image.setImageResource(background);
		tv_text.setText(content);
	}
}
