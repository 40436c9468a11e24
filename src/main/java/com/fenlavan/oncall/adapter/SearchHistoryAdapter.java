/*
 * Lists saved search strings, one searchhistoryitem row each. Each row has a button that stores
 * that row's string as a bookmark through the BriefSearchManager created with the adapter. One
 * shared click listener serves every button and finds its string through the button's tag.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.store.BriefSearchManager;

import java.util.LinkedList;

public class SearchHistoryAdapter extends BaseAdapter {
	LayoutInflater inflater;
	LinkedList<String> historyArray;
	Context context;
	View.OnClickListener ocl;
	BriefSearchManager searchMgr;

	public SearchHistoryAdapter(Context context, LinkedList<String> array) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.historyArray = array;
		this.context = context;
		searchMgr = new BriefSearchManager(context, "briefHistory", null, 1);
		
		// 点击按钮将该条搜索记录加入书签
		ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getView sets this tag to the raw list entry, without the display padding.
				String s = (String) v.getTag();
				searchMgr.insertBookmark(s);
				// The toast is shown once insertBookmark returns, whatever that call did.
				Toast.makeText(context, "添加至书签", Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	public int getCount() {
		return historyArray.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = inflater.inflate(R.layout.searchhistoryitem, null);
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) v.findViewById(R.id.text1);
		// The four leading spaces indent the text on screen only; the stored entry is unchanged.
		holder.text.setText("    " + historyArray.get(position));
		holder.button = (TextView) v.findViewById(R.id.button1);
		holder.button.setOnClickListener(ocl);
		holder.button.setTag(historyArray.get(position));

		return v;
	}

	class ViewHolder {
		TextView text;
		TextView button;
	}
}
