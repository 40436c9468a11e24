/*
 * Adapts a list of CommunicateHistoryItem messages to a chat-style list. Each row is inflated from
 * the received or sent layout by the item's direction, then filled with its content and time text.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.user.CommunicateHistoryItem;

import java.util.List;

public class CommunicateHistoryItemAdapter extends BaseAdapter{
	private Context context;
	private List<CommunicateHistoryItem> CommunicateHistoryItems;
	
	public CommunicateHistoryItemAdapter(Context context,
			List<CommunicateHistoryItem> communicateHistoryItems) {
		super();
		this.context = context;
		this.CommunicateHistoryItems = communicateHistoryItems;
	}
	
	@Override
	public int getCount() {
		return CommunicateHistoryItems.size();//返回一共是多少条数据
	}

	@Override
	public Object getItem(int position) {
		return CommunicateHistoryItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;//返回position就可以了
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		
		CommunicateHistoryItem chItem = CommunicateHistoryItems.get(position);//方向值为0代表是接收到的信息，否则代表是发送出去的消息
				
		View view = null;
		// Direction 0 picks the received layout; any other value, negative included, picks the
		// sent one.
		if(chItem.getDirection()==0){
			// Rows are inflated fresh each time and convertView is ignored, so the layout chosen
			// for an item never has to be swapped on a recycled view.
			view = LayoutInflater.from(context).inflate(R.layout.communicate_history_item_from, null);			
		}else{
			view = LayoutInflater.from(context).inflate(R.layout.communicate_history_item_to, null);
		}
		holder.text = (TextView) view.findViewById(R.id.tv_content);
		holder.text.setText(chItem.getContent());
		holder.time = (TextView) view.findViewById(R.id.tv_time);
		holder.time.setText(chItem.getTime());
		
		return view;
	}
	
	static class ViewHolder{
		TextView time;
		TextView text;
	}
	
}
