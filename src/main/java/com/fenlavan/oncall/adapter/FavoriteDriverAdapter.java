/*
 * Lists the user's favourite drivers with the same row layout as the nearby-driver list: name, car
 * details, star rating, distance, and call and favourite buttons, each button tagged with its
 * User. Every row is shown as a favourite unless its ID is in removedID. The favourite button
 * swaps between favoriteListener, which deletes the favourite and records the ID in removedID, and
 * ocl, which adds it back and clears the ID. Distance is computed only for available or static
 * drivers; others are shown as offline.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.passenger.DriverListDialog;
import com.fenlavan.oncall.activity.passenger.FavoriteHelper;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.User;

import java.text.DecimalFormat;
import java.util.HashSet;

public class FavoriteDriverAdapter extends BaseAdapter{
	LayoutInflater inflater;
	User[] userArray;
	
	Context context;
	View.OnClickListener ocl;
	
	FavoriteHelper fhelper = new FavoriteHelper();
	
	View.OnClickListener favoriteListener;
	// Drivers removed from favourites on this list, so their rebuilt rows offer the add again.
	HashSet<Integer> removedID = new HashSet<Integer>();
	
	public FavoriteDriverAdapter(Context context,User[] userArray){
		this.inflater = LayoutInflater.from(context);
		this.userArray=userArray;
		this.context = context;
		
		ocl = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_call:
					// Calls from this list always go through directcall, with no favourite flag to
					// check.
					User user=(User)v.getTag();
					new CallManager().directcall(context,user.getId(),user.getPhoneNumber());
					break;
				case R.id.btn_favorite:
					int driverID = Integer.valueOf(((User)v.getTag()).getId());
					boolean flag = fhelper.addFavorite(driverID,DriverListDialog.me);	
					// A false result from addFavorite leaves the button and removedID unchanged.
					if(flag){
						v.setOnClickListener(favoriteListener);
						((ImageButton)v).setImageResource(R.drawable.bt_favorite_cancel_selector);
						removedID.remove(driverID);
					}
					break;
				}
			}
		};
		
		favoriteListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int driverID = Integer.valueOf(((User)v.getTag()).getId());
				boolean flag = fhelper.deleteFavorite(driverID,DriverListDialog.me);
				if(flag){
					v.setOnClickListener(ocl);
					((ImageButton)v).setImageResource(R.drawable.bt_favorite_selector);
					removedID.add(driverID);
				}
			}
		};
	
	}
	@Override
	public int getCount() {
		// A null array counts as an empty list.
		return userArray==null?0:userArray.length;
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
		User user = userArray[position];
		
		ViewHolder holder = new ViewHolder();
		
		View view = inflater.inflate(R.layout.driverlistdialog_item_new, null);
		holder.name = (TextView)view.findViewById(R.id.text_name);
		holder.name.setText(user.getName());
		holder.call = (ImageButton)view.findViewById(R.id.btn_call);
		holder.call.setOnClickListener(ocl);
		holder.call.setTag(userArray[position]);
		holder.favorite = (ImageButton)view.findViewById(R.id.btn_favorite);
		holder.favorite.setOnClickListener(ocl);
		holder.favorite.setTag(userArray[position]);
		// The button starts with ocl and is switched to the cancel icon and favoriteListener
		// unless the driver was removed on this list. The lookup boxes the ID as an Integer so it
		// matches the Integers the listeners put into removedID.
		if(!removedID.contains(Integer.valueOf(user.getId()))){
			holder.favorite.setImageResource(R.drawable.bt_favorite_cancel_selector);
			holder.favorite.setOnClickListener(favoriteListener);
		}

		holder.carnum = (TextView)view.findViewById(R.id.driverlistdialog_item_tv_carnum);
		holder.cartype = (TextView)view.findViewById(R.id.driverlistdialog_item_tv_cartype);
		holder.carcolor = (TextView)view.findViewById(R.id.driverlistdialog_item_tv_carcolor);
		if(user.getCarnum()!=null && !user.getCarnum().equals("")){
			holder.carnum.setText(user.getCarnum());
		}
		if(user.getCartype()!=null && !user.getCartype().equals("")){
			holder.cartype.setText(user.getCartype());
		}
		if(user.getCarcolor()!=null && !user.getCarcolor().equals("")){
			holder.carcolor.setText(user.getCarcolor());
		}
		
		holder.rate = (ImageView)view.findViewById(R.id.imgRate);
		// These are the same rate bands as the nearby-driver list: e.g. 4.0 is four stars and 4.01
		// is five. Rates outside 0 to 5 leave the layout's image.
		if(user.getRate()>=0.0&&user.getRate()<=1.0){
			holder.rate.setImageResource(R.drawable.rate_1star);
		}else if(user.getRate()>1.0&&user.getRate()<=2.0){
			holder.rate.setImageResource(R.drawable.rate_2star);
		}else if(user.getRate()>2.0&&user.getRate()<=3.0){
			holder.rate.setImageResource(R.drawable.rate_3star);
		}else if(user.getRate()>3.0&&user.getRate()<=4.0){
			holder.rate.setImageResource(R.drawable.rate_4star);
		}else if(user.getRate()>4.0&&user.getRate()<=5.0){
			holder.rate.setImageResource(R.drawable.rate_5star);
		}
		
		// Static drivers get the 大概距离 (approximate distance) label and always have a distance
		// computed, whatever their state.
		if(user.isStaticdriver()){
			holder.distance = (TextView)view.findViewById(R.id.textDIstance_text);
			holder.distance.setText("大概距离：");
		}
		if(user.getState()==User.State.available || user.isStaticdriver()){
			Location userLoc = new Location("");
			userLoc.setLatitude(user.getLatitude()/1e6);
			userLoc.setLongitude(user.getLongitude()/1e6);
			Location myLoc = new Location("");
			GeoPoint myPoint = GPS.getInstance().getMyPos();
			myLoc.setLatitude(myPoint.getLatitudeE6()/1e6);
			myLoc.setLongitude(myPoint.getLongitudeE6()/1e6);
			
			
			// Microdegree positions are converted to degrees, and the metre distance to kilometres
			// with two decimals, e.g. 2050 m shows 2.05公里.
			double dis = ((double)myLoc.distanceTo(userLoc))/1000.0;
			DecimalFormat format=new DecimalFormat("#0.00");
			String s = format.format(dis);
			holder.distance = (TextView)view.findViewById(R.id.textDistance);
			holder.distance.setText(s+"公里");
			
		}
		else {
			// Drivers who are neither available nor static show 未知（离线） (unknown, offline) instead
			// of a distance.
			holder.distance = (TextView)view.findViewById(R.id.textDistance);
			holder.distance.setText("未知（离线）");
		}
		view.setTag(holder);
		return view;
	}
	
	class ViewHolder{
		TextView name,carnum,cartype,carcolor,distance;
		ImageButton call,favorite;
		Button order;
		ImageView rate;
	}
}
