/*
 * Supplies a Gallery with one TextView per whole number in an inclusive price range. Each view is
 * centred, black, text size 30, 100 wide and as tall as the gallery.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.LinkedList;

public class PriceAdapter extends BaseAdapter {
	LinkedList<Integer> priceList = new LinkedList<Integer>();
	Context context;

	public PriceAdapter(Context context, int min, int max) {
		// Both ends are included: min 10 and max 12 yield 10, 11 and 12, while a min above max
		// leaves the list empty.
		for (int i = min; i <= max; i++)
			priceList.add(i);
		this.context = context;
	}

	@Override
	public int getCount() {
		return priceList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index, not the price stored at that index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = new TextView(context);
		tv.setText("" + String.valueOf(priceList.get(position)));
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new Gallery.LayoutParams(100, Gallery.LayoutParams.MATCH_PARENT));
		tv.setTextSize(30);
		tv.setTextColor(Color.BLACK);

		return tv;
	}

	public float getScale(boolean focused, int offset) {
		// The scale halves with each step away from the centre: offset 0 gives 1.0, ±1 gives 0.5
		// and ±2 gives 0.25.
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}
}
