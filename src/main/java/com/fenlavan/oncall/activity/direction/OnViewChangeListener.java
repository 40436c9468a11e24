/*
 * Callback through which a scrolling layout reports the page index it switched to.
 */
package com.fenlavan.oncall.activity.direction;

/**
 * 滑动切换监听
 */
public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
