/*
 * Single-line text view whose marquee repeats without end, limited to the screen width and running
 * while selected.
 */
package com.fenlavan.oncall.activity.passenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 单行滚动显示的文字（跑马灯），文字超出宽度时滚动
 */
public class AutoScrollTextView extends TextView {

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	/** 宽度不超过屏幕，并开始滚动 */
	public void init(WindowManager windowManager) {
		setMaxWidth(windowManager.getDefaultDisplay().getWidth());
		startScroll();
	}

	public void startScroll() {
		// The marquee runs only while the view is selected.
		setSelected(true);
	}
}
