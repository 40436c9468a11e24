/*
 * Shows a paged introduction the first time the app is used, and otherwise goes straight to
 * SearchDriverActivity. Each page of the scroll layout has an indicator image at the same index in
 * llayout. A swipe (OnViewChange) and a tap on an indicator both go through setCurPoint, which
 * keeps exactly one indicator disabled to mark the current page. A page index of -1 leaves the
 * introduction for the search screen.
 */
package com.fenlavan.oncall.activity.direction;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.passenger.SearchDriverActivity;

public class DirectionActivity extends Activity implements
		OnViewChangeListener, View.OnClickListener {

	private mScrollLayout myScrollLayout;
	private ImageView[] mImageViews;
	private int mViewCount;
	private int mCurSel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//查看是否是第一次使用，否则直接进入搜索界面
		SharedPreferences settings = getSharedPreferences("FENLAVAN_ONCALL", MODE_PRIVATE);
		// A missing key reads as true, so a fresh install counts as a first use.
		boolean isFirstUse = settings.getBoolean("is_first_use", true);
		
		if (isFirstUse){
			setContentView(R.layout.direction);
			init();
		}
		else{
			Intent intent_temp =new Intent();
			intent_temp.setClass(this, SearchDriverActivity.class);
			startActivity(intent_temp);
			// Finishing here keeps the back button from returning to this screen.
			finish();
		}
		
	}

	/**
	 * 初始化
	 */
	private void init() {
		myScrollLayout = (mScrollLayout) findViewById(R.id.ScrollLayout);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llayout);

		// llayout must have at least mViewCount children, and each of them must be an ImageView.
		mViewCount = myScrollLayout.getChildCount();
		mImageViews = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			mImageViews[i] = (ImageView) linearLayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setOnClickListener(this);
			// The tag stores the page index that onClick reads back.
			mImageViews[i].setTag(i);
		}

		mCurSel = 0;
		// The disabled image marks the current page, so page 0 starts selected.
		mImageViews[mCurSel].setEnabled(false);
		myScrollLayout.SetOnViewChangeListener(this);
	}

	/**
	 * 设置当前的页卡
	 */
	private void setCurPoint(int index) {
		// After the search screen starts, control still falls through, and -1 then fails the range
		// check below and returns.
		if(index ==-1){//点击最后一页，点击同意后跳转
			Intent intent_temp =new Intent();
			intent_temp.setClass(this, SearchDriverActivity.class);
			startActivity(intent_temp);
			finish();
		}
		// Out-of-range indices and the page that is already current change nothing.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index)
			return;

		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index].setEnabled(false);
		mCurSel = index;
	}

	@Override
	public void OnViewChange(int view) {
		setCurPoint(view);
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer) (v.getTag());
		setCurPoint(pos);
		// The indicator is updated first, then the layout scrolls to the tapped page.
		myScrollLayout.snapToScreen(pos);
	}

}
