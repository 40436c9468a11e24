/*
 * Feeds a list view from a shared LinkedList of History records. Each getView call inflates a
 * fresh historyitem row and fills it with a 1-based index, the record's start time and its site
 * name.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.history.History;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class HistoryAdapter extends BaseAdapter {
	LayoutInflater inflater;
	// 定义一个LinkedList，存放History对象
	LinkedList<History> historyList;

	// 构造函数
	public HistoryAdapter(Context context, LinkedList<History> list) {
		inflater = LayoutInflater.from(context);
		// The list is kept by reference, and getCount and getView read it live, so the caller's
		// later edits show up on the next redraw.
		this.historyList = list;
	}

	public int getCount() {
		return historyList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// 定位到第position个History对象
		History history = historyList.get(position);

		View v = inflater.inflate(R.layout.historyitem, null);
		ViewHolder holder = new ViewHolder();
		// 绑定第position历史记录
		holder.num = (TextView) v.findViewById(R.id.history_text_position);
		// Rows are numbered from 1, so position 0 shows "1".
		holder.num.setText(""+(position+1));

		// Formats the start time's millisecond value in the device's default time zone: four-digit
		// year, zero-padded month and day, and a 24-hour clock with seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(history.getStartTime().getTime());
		String strDate = sdf.format(date);
		holder.timeView = (TextView) v.findViewById(R.id.history_text_time);
		holder.timeView.setText(strDate);

		holder.dstUserView = (TextView) v.findViewById(R.id.history_text_user);
		holder.dstUserView.setText(history.getSiteName());

		return v;
	}

	class ViewHolder {
		// History顺序
		TextView num;
		// 开始时间
		TextView timeView;
		// 电召的士司机
		TextView dstUserView;
	}
}
