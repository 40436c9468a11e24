/*
 * Lays its children side by side, each the container's full size, and pages between them by
 * horizontal drags. On release, onTouchEvent picks a page from the scroll position or the fling
 * speed and passes it to snapToScreen, which starts a Scroller animation that computeScroll
 * advances frame by frame. A move past the last page, or a tap on it, reports -1 to the listener
 * after the page report.
 */
package com.fenlavan.oncall.activity.direction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页的引导页容器：每个子View占一屏，左右滑动翻页，在最后一页继续向后滑或点击时报告-1
 */
public class mScrollLayout extends ViewGroup {

	/**
	 * Pixels per second, since velocity is computed over 1000 ms; a faster release moves one page
	 * whatever the position.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private OnViewChangeListener mOnViewChangeListener;
	/**
	 * Page last snapped to; onLayout returns to it when the size changes.
	 */
	private int mCurScreen;
	private int mTouchSlop;
	/**
	 * Where the gesture began, used for the slop and tap checks; mLastX is the previous move, so
	 * each move scrolls only by the new delta.
	 */
	private float mDownX;
	private float mLastX;

	public mScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured to exactly the container's size, so each page fills one screen.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		// After a size change, jumps to the current page at the new width so the view does not
		// rest between pages.
		if (changed)
			scrollTo(mCurScreen * width, 0);
	}

	/** 滚动到第whichScreen页并报告 */
	public void snapToScreen(int whichScreen) {
		// Clamps to a real page: with 5 children, 7 becomes 4 and -1 becomes 0.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int dx = mCurScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0);
		invalidate();
		if (mOnViewChangeListener != null)
			mOnViewChangeListener.OnViewChange(mCurScreen);
	}

	@Override
	public void computeScroll() {
		// Runs on each redraw; postInvalidate requests the next frame until the scroller reports
		// done.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records the down here because, once the drag is taken over, onTouchEvent sees only later
		// moves and scrolls from these positions.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mDownX = mLastX = ev.getX();
		// Children keep taps; only a move more than touch slop from the down is taken over.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mDownX = mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (mLastX - x), 0);
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float vx = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			int width = getWidth();
			// Nearest page: width 480 and scrollX 700 give (700+240)/480 = 1; scrollX 730 gives 2.
			int page = (getScrollX() + width / 2) / width;
			// A rightward fling goes back one page from the current one; on page 0 this gives -1,
			// which snapToScreen clamps to 0.
			if (vx > SNAP_VELOCITY)
				page = mCurScreen - 1;
			else if (vx < -SNAP_VELOCITY)
				page = mCurScreen + 1;
			// Only an up within touch slop of the down counts as a tap; a cancel never does.
			boolean tap = ev.getAction() == MotionEvent.ACTION_UP && Math.abs(x - mDownX) <= mTouchSlop;
			int last = getChildCount() - 1;
			if (page > last || tap && mCurScreen == last) {
				// 最后一页之后：离开引导页
				snapToScreen(last);
				if (mOnViewChangeListener != null)
					mOnViewChangeListener.OnViewChange(-1);
			} else {
				snapToScreen(page);
			}
		}
		return true;
	}
}
