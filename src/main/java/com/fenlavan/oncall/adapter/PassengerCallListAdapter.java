/*
 * Builds the calldialog_item_new rows for a passenger's call list from a shared LinkedList of Call
 * records. Each getView call inflates a new row. It fills the upper half (direction, name, time,
 * star rate) the same way as the never-rated list, then fills the lower half with the car's plate,
 * model and colour and its straight-line distance from this device. The distance step reads the
 * current position from the GPS singleton, so that position must be available before rows are
 * drawn.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.passenger.AutoScrollTextView;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.user.Call;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;

public class PassengerCallListAdapter extends BaseAdapter {
	LinkedList<Call> callList;
	LayoutInflater inflater;

	// 构造函数
	public PassengerCallListAdapter(LinkedList<Call> list, Context context) {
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

		View v = inflater.inflate(R.layout.calldialog_item_new, null);
		ViewHolder holder = new ViewHolder();

		// 绑定第position历史记录
		holder.typeImage = (ImageView) v.findViewById(R.id.calldialog_item_iv_calltypeimage);
		// 显示呼入呼出信息
		holder.calltypeText = (TextView) v.findViewById(R.id.calldialog_item_tv_calltypetext);
		// True means this user placed the call, shown with the call_output icon and 呼出; otherwise
		// the row gets call_input and 呼入.
		if (call.isYouCall()) {
			holder.typeImage.setImageResource(R.drawable.call_output);
			holder.calltypeText.setText("呼出");
		} else {
			holder.typeImage.setImageResource(R.drawable.call_input);
			holder.calltypeText.setText("呼入");
		}

		// 显示姓名
		holder.nameText = (TextView) v.findViewById(R.id.calldialog_item_tv_name);
		holder.nameText.setText(call.getDstName());

		// 显示日期
		holder.timeText = (TextView) v.findViewById(R.id.calldialog_item_tv_time);
		Date date = call.getCallTime_date();
		// The month is stored 0-based. Minutes are zero-padded but hours are not, so month index
		// 10, day 7, 8:03 becomes 11月7日 8:03.
		String time = (date.getMonth() + 1) + "月" + date.getDate() + "日" + " "
				+ date.getHours() + ":" + String.format("%02d", date.getMinutes());
		holder.timeText.setText(time);
		
		// 平均分评分显示
		holder.rateImage = (ImageView) v.findViewById(R.id.calldialog_item_iv_rate);
		Double rate = call.getAverate();	
		// Upper bounds are inclusive, so 3.0 shows three stars and 3.01 shows four. Values outside
		// 0..5 set no image.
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

		// 车牌号
		holder.carnumText = (TextView) v.findViewById(R.id.calldialog_item_tv_carnum);
		holder.carnumText.setText(call.getCarnum());
		// 车型
		holder.cartypeText = (TextView) v.findViewById(R.id.calldialog_item_tv_cartype);
		holder.cartypeText.setText(call.getCartype());
		// 车颜色
		holder.carcolorText = (TextView) v.findViewById(R.id.calldialog_item_tv_carcolor);
		holder.carcolorText.setText(call.getCarcolor());
		
		/* 4.计算本用户与出租车的距离 */
		holder.distanceText = (TextView) v.findViewById(R.id.calldialog_item_tv_distance);

		Location userLoc = new Location("");
		// The call's position is taken as plain degrees, with Y as latitude and X as longitude.
		userLoc.setLatitude(call.getCurY());
		userLoc.setLongitude(call.getCurX());

		Location myLoc = new Location("");
		GeoPoint item = GPS.getInstance().getMyPos();
		// The map point holds microdegrees, so dividing by 1E06 turns 39915000 into 39.915
		// degrees, matching the call's units.
		myLoc.setLatitude(item.getLatitudeE6() / 1E06);
		myLoc.setLongitude(item.getLongitudeE6() / 1E06);

		// distanceTo gives metres. Dividing by 1000 and formatting with #0.00 turns 1234.5 m into
		// 1.23 and 800 m into 0.80, shown with the kilometre suffix.
		double dis = myLoc.distanceTo(userLoc) / 1000.0;
		DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		String p = decimalFormat.format(dis);

		holder.distanceText.setText("" + p + "公里");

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
		
		// History项目的下半部分
		// 车牌号
		TextView carnumText;
		// 车型
		TextView cartypeText;
		// 车颜色
		TextView carcolorText;
		// 与本用户的距离
		TextView distanceText;
	}
}
