/*
 * Turns a shared LinkedList of Call records into neverratedialog_step1_item rows, inflating a new
 * row on each getView call. Each row shows whether the call was outgoing or incoming, the other
 * party's name, a month-day-time stamp, and a star image picked from the call's average rate. The
 * holder is then attached to the row as its tag.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.passenger.AutoScrollTextView;
import com.fenlavan.oncall.user.Call;

import java.util.Date;
import java.util.LinkedList;

public class NeverRateCallListAdapter extends BaseAdapter {
	LinkedList<Call> callList;
	LayoutInflater inflater;

	// 构造函数
	public NeverRateCallListAdapter(LinkedList<Call> list, Context context) {
		this.callList = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return callList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// 定位到第position个call对象
		Call call = callList.get(position);

		View v = inflater.inflate(R.layout.neverratedialog_step1_item, null);
		ViewHolder holder = new ViewHolder();

		// 绑定第position历史记录
		holder.typeImage = (ImageView) v.findViewById(R.id.step1_item_iv_calltypeimage);
		// 显示呼入呼出信息
		holder.calltypeText = (TextView) v.findViewById(R.id.step1_item_tv_calltypetext);
		// A true isYouCall marks an outgoing call (call_output icon and 呼出); otherwise the row
		// gets the incoming icon and 呼入.
		if (call.isYouCall()) {
			holder.typeImage.setImageResource(R.drawable.call_output);
			holder.calltypeText.setText("呼出");
		} else {
			holder.typeImage.setImageResource(R.drawable.call_input);
			holder.calltypeText.setText("呼入");
		}

		// 显示姓名
		holder.nameText = (TextView) v.findViewById(R.id.step1_item_tv_name);
		holder.nameText.setText(call.getDstName());

		// 显示日期
		holder.timeText = (TextView) v.findViewById(R.id.step1_item_tv_time);
		Date date = call.getCallTime_date();
		// getMonth is 0-based, hence the +1. Hours are not padded but minutes are padded to two
		// digits, so month index 2, day 3, 9 hours and 5 minutes prints as 3月3日 9:05.
		String time = (date.getMonth() + 1) + "月" + date.getDate() + "日" + " "
				+ date.getHours() + ":" + String.format("%02d", date.getMinutes());
		holder.timeText.setText(time);

		// 平均分评分显示
		holder.rateImage = (ImageView) v.findViewById(R.id.step1_item_iv_rate);
		Double rate = call.getAverate();
		// Each star bucket includes its upper bound: 1.0 gives one star, 2.5 gives three and 4.0
		// gives four. A value below 0 or above 5 matches no branch, and the image keeps whatever
		// the layout sets.
		if (rate >= 0 && rate <= 1)
			holder.rateImage.setImageResource(R.drawable.rate_1star);
		else if (rate > 1 && rate <= 2)
			holder.rateImage.setImageResource(R.drawable.rate_2star);
		else if (rate > 2 && rate <= 3)
			holder.rateImage.setImageResource(R.drawable.rate_3star);
		else if (rate > 3 && rate <= 4)
			holder.rateImage.setImageResource(R.drawable.rate_4star);
		else if (rate > 4 && rate <= 5)
			holder.rateImage.setImageResource(R.drawable.rate_5star);

		v.setTag(holder);
		return v;
	}

	class ViewHolder {
		// History项目的上半部分
		// 呼入呼出图标
		ImageView typeImage;
		// 呼入呼出文字
		TextView calltypeText;
		// 姓名
		TextView nameText;
		// 日期
		TextView timeText;
		// 评分图像：5个用户评分的平均分
		ImageView rateImage;
		// 目的地
		AutoScrollTextView destinationScrollView;
	}
}
