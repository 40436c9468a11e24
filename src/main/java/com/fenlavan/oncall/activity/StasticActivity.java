/*
 * Statistics screen. Four text views show figures from WholeCalculater, and an image view shows a
 * twelve-column month chart that can be dragged sideways to move the shown months. The chart is
 * built in initGraph, which a delayed handler message reaches so that the image view already has
 * its laid-out size. initGraph draws a frame bitmap once, then adds month labels and the line from
 * MonthCalculator. The touch listener redraws from the kept frame bitmap on each move and commits
 * the shown year and month on release. The return button finishes the activity, and Home is
 * intercepted as on the other screens.
 */
package com.fenlavan.oncall.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlavan.oncall.calculator.MonthCalculator;
import com.fenlavan.oncall.calculator.WholeCalculater;
import com.fenlavan.oncall.drawer.FrameDrawer;
import com.fenlavan.oncall.drawer.LineDrawer;
import com.fenlavan.oncall.drawer.MonthDrawer;
import com.fenlavan.oncall.helper.NotificationHelper;
import com.fenlavan.oncall.user.User;

import java.text.DecimalFormat;
import java.util.Date;

public class StasticActivity extends CActivity {

	ImageView graphView;
	/**
	 * Frame-only bitmap; each drag redraws months and line starting from it rather than from the
	 * image last shown.
	 */
	Bitmap basicBitmap;

	LineDrawer lineDrawer;
	MonthDrawer monthDrawer;

	MonthCalculator monthCalculator;

	int year;
	int month;

	WholeCalculater calculator;

	double curDay;
	double curMonth;
	double avgDay;
	double avgMonth;
	/**
	 * Number of month columns the chart spans, and also the wrap size for month arithmetic.
	 */
	public static final int MONTH_DIVIDE_NUM = 12;
	/**
	 * Chart size in pixels, read in initGraph; it stays zero until then.
	 */
	int width;
	int height;

	DecimalFormat format;

	OnTouchListener otl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.stastic);
		init();
	}

	@Override
	protected void initPara() {
		format = new DecimalFormat("#0.00");
		Date date = new Date();
		// getYear counts from 1900 and getMonth from 0, so these give a full year and a month from
		// 1 to 12, the range the touch listener's wrapping expects.
		year = date.getYear() + 1900;
		month = date.getMonth() + 1;

		calculator = new WholeCalculater();

	}

	@Override
	protected void initListener() {
		otl = new OnTouchListener() {

			float downX;
			float x;
			// Drag state lives in the listener; showMonth and showYear start from month and year
			// as they were when the listener was built, so a tap without a move keeps them.
			int showMonth = month;
			int showYear = year;

			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					break;

				case MotionEvent.ACTION_MOVE:
					x = event.getX();
					// horizontal drag distance, in month columns
					int moveNum = (int) ((downX - x) / (width / MONTH_DIVIDE_NUM));
					
					
					showMonth = month + moveNum;
					// 0 and below belong to the previous year. E.g. month 3 with moveNum -6 gives
					// -3, wrapped to 9 of the previous year; month 11 with moveNum 2 gives 13,
					// wrapped to 1 of the next year.
					if (showMonth < 1) {
						showYear = year - 1;
						showMonth+=MONTH_DIVIDE_NUM;

					} else if (showMonth > MONTH_DIVIDE_NUM) {
						showYear = year + 1;
						showMonth-=MONTH_DIVIDE_NUM;
					}else
					{
						showYear = year;
					}

					// The data comes from calculateYear again, which takes no arguments, so only
					// the month labels depend on showYear and showMonth.
					double[] data = monthCalculator.calculateYear();
					Bitmap bitmap = monthDrawer
							.drawMonth(basicBitmap, showYear, showMonth, MONTH_DIVIDE_NUM);
					bitmap = lineDrawer.drawLine(data, bitmap);
					graphView.setImageBitmap(bitmap);

					break;
				case MotionEvent.ACTION_UP:
					// Committing on release makes the next drag start from the month now shown.
					year = showYear;
					month = showMonth;
					break;
				}
				// Returning true for ACTION_DOWN keeps the view delivering the MOVE and UP events
				// of the same gesture.
				return true;
			}
		};
		ocl = new OnClickListener() {

			public void onClick(View view) {
				StasticActivity.this.finish();
			}
		};
	}

	@Override
	protected void initButton() {
		// Depends on calculator already created by initPara. handler must already be set by
		// initHandler before the send below.
		TextView text = (TextView) findViewById(R.id.textView4);
		text.setText(calculator.getCurDay());

		TextView text1 = (TextView) findViewById(R.id.textView6);
		text1.setText(calculator.getCurMonth());
		
		TextView text2 = (TextView) findViewById(R.id.TextView02);
		text2.setText(calculator.getAvgDay());

		TextView text3 = (TextView) findViewById(R.id.TextView03);
		text3.setText(calculator.getAvgMonth());

		// draw the graph once the view has been laid out
		handler.sendEmptyMessageDelayed(1, 200);

		addListener(R.id.btn_return);
	}

	/**
	 * Must run after layout, since width and height come from the view and width also sets the
	 * drag step. The touch listener is attached here, so dragging works only once the chart has
	 * been drawn.
	 */
	private void initGraph() {
		graphView = (ImageView) findViewById(R.id.stasticGraph);
		graphView.setOnTouchListener(otl);

		width = graphView.getWidth();
		height = graphView.getHeight();

		FrameDrawer frameDrawer = new FrameDrawer(width, height);
		basicBitmap = frameDrawer.drawFrame();

		Bitmap clonebitmap = Bitmap.createBitmap(basicBitmap);
		monthDrawer = new MonthDrawer(width, height,
				frameDrawer.getXCoordinateInfo());
		clonebitmap = monthDrawer.drawMonth(clonebitmap, year, month, MONTH_DIVIDE_NUM);

		lineDrawer = new LineDrawer(width, height, MONTH_DIVIDE_NUM,
				frameDrawer.getYCoordinateInfo(),
				frameDrawer.getXCoordinateInfo());

		monthCalculator = new MonthCalculator();
		double[] data = monthCalculator.calculateYear();

		clonebitmap = lineDrawer.drawLine(data, clonebitmap);

		graphView.setImageBitmap(clonebitmap);
	}

	@Override
	protected void initHandler() {
		// Any message, whatever its what, rebuilds the whole chart; the only one sent is the
		// delayed message from initButton.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				initGraph();
			}
		};
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Below API 14, TYPE_KEYGUARD makes KEYCODE_HOME reach onKeyDown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True for Home so the key is consumed; other keys use the default handling.
		boolean flag = true;
		// Home key: go to the launcher and show a "running in background" notification
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("hidige", "按下了home");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			NotificationHelper nh = new NotificationHelper();
			if(User.getMySelf().getType().equals(User.Type.driver))
       			nh.AddMainNotification(this, R.drawable.icon_car, 0, "嗨的哥打车正在后台运行",
       			false);
       		  else
       			 nh.addPassengerBackgroundNotification(this, R.drawable.user, 0, "嗨的哥打车正在后台运行");
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
