/*
 * Supplies a LinkedList of Call records to a list and builds each row from scratch. A row shows a
 * direction icon, the other party's name, the call time and an outgoing or incoming label. getItem
 * returns null and getItemId returns 0, so only getCount and getView carry data.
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

public class CallListAdapter extends BaseAdapter{
	LayoutInflater inflater;
	LinkedList<Call> callList;
	
	public CallListAdapter(LinkedList<Call> callList,Context context){
		this.callList=callList;
		this.inflater=LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return callList.size();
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
		Call item=callList.get(position);
		// A new row is inflated on every call and convertView is ignored, so no state from another
		// position can leak into this row.
		View view = inflater.inflate(R.layout.calldialog_item_driver, null);
		ViewHolder holder=new ViewHolder();
		holder.typeImage = (ImageView)view.findViewById(R.id.imageView1);
		if(item.isYouCall()){
			holder.typeImage.setImageResource(R.drawable.sym_call_outgoing);
		}else{
			holder.typeImage.setImageResource(R.drawable.sym_call_incoming);
		}
		holder.nameText=(TextView)view.findViewById(R.id.textView2);
		holder.nameText.setText(item.getDstName());
		holder.timeText1=(TextView)view.findViewById(R.id.tv1);
		Date callTime_date = item.getCallTime_date();
		// Date.getMonth is zero-based, and the two ints add before the string join, so March gives
		// 2+1=3. Minutes are padded to two digits but hours are not, e.g. 8:05 on 9 March reads
		// 3月9日 8:05.
		String temp=callTime_date.getMonth()+1+"月"+callTime_date.getDate()+"日"+" "+callTime_date.getHours()+":"+String.format("%02d", callTime_date.getMinutes());
		holder.timeText1.setText(temp);
		holder.timeText2=(TextView)view.findViewById(R.id.tv2);
		// This check sets the final icon and the 呼出 (outgoing) or 呼入 (incoming) label from
		// isYouCall.
		if(item.isYouCall()){
			holder.typeImage.setImageResource(R.drawable.call_output);
			holder.timeText2.setText("呼出");
		}else{
			holder.typeImage.setImageResource(R.drawable.call_input);
			holder.timeText2.setText("呼入");
		}
		view.setTag(holder);
		return view;
	}
	class ViewHolder{
		ImageView typeImage;
		TextView nameText;
		TextView timeText1;
		TextView timeText2;
		AutoScrollTextView destinationScrollView;
	}
}
