/*
 * Lists nearby drivers from a User array, each row showing name, car details, a star rating,
 * distance from the current GPS position, and call and favourite buttons. Favourite state starts
 * from FavoriteHelper's stored IDs and is kept in favoriteArray. The favourite button swaps
 * between two listeners: ocl adds the driver and hands the button to favoriteListener, which
 * removes the driver and hands it back. Both buttons carry the User as tag_first. The call
 * button's tag_second holds a Boolean favourite flag, and the favourite button's tag_second holds
 * the call button so that flag can be updated.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.passenger.DriverListDialog;
import com.fenlavan.oncall.activity.passenger.FavoriteHelper;
import com.fenlavan.oncall.helper.DialogHelper;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.text.DecimalFormat;

public class DriverAdapter extends BaseAdapter{
	LayoutInflater inflater;
	User[] userArray;
	Handler handler;
	
	int[] favoriteArray;
	FavoriteHelper fhelper = new FavoriteHelper();
	Context context;
	
	View.OnClickListener ocl,favoriteListener;
	
	public DriverAdapter(Context context,Handler handler,User[] userArray){
		this.inflater = LayoutInflater.from(context);
		this.handler=handler;
		this.userArray=userArray;
		this.context = context;
		
		FavoriteHelper fhelper = new FavoriteHelper();
		// Favorites are read once here; later add or delete clicks update favoriteArray along with
		// the buttons and their tags, so a rebuilt row shows the same state.
		this.favoriteArray = fhelper.getUserFavoriteID(fhelper.getJSONArray_favorite(context));
		
		ocl = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_call:
					// The favourite flag in tag_second picks the route: true uses directcall,
					// false goes through call.
					User user=(User)v.getTag(R.id.tag_first);
					if(((Boolean)v.getTag(R.id.tag_second)).booleanValue()){
						new CallManager().directcall(context,user.getId(),user.getPhoneNumber());
					}else{
						new CallManager().call(context,user.getId(),user.getPhoneNumber());
					}
					break;
				case R.id.btn_favorite:
					
					LoginManager loginMgr = LoginManager.getInstance(context);
					// Users who are not registered get the register-type dialog and a toast, and
					// nothing is added.
					if(!loginMgr.hasRegister()){
						DialogHelper dh = new DialogHelper(context);
						dh.SelectRegisterTypeDialog(context);
						Toast.makeText(context, "请先注册或登录", Toast.LENGTH_SHORT).show();
						break;
					}
					
					int driverID = Integer.valueOf(((User)v.getTag(R.id.tag_first)).getId());
					View v2 = (View)v.getTag(R.id.tag_second);
					boolean flag = fhelper.addFavorite(driverID,DriverListDialog.me);	
					// On success the call button is flagged as favourite, and the button switches
					// to favoriteListener and the cancel icon. A false result leaves everything as
					// it was.
					if(flag){
						v2.setTag(R.id.tag_second,Boolean.valueOf(true));
						v.setOnClickListener(favoriteListener);
						((ImageButton)v).setImageResource(R.drawable.bt_favorite_cancel_selector);
						// favoriteArray grows by one with the new ID appended, e.g. [12, 40] plus
						// 7 becomes [12, 40, 7].
						int[] added = new int[favoriteArray.length + 1];
						System.arraycopy(favoriteArray, 0, added, 0, favoriteArray.length);
						added[favoriteArray.length] = driverID;
						favoriteArray = added;
					}
					break;
				}
			}
		};
		
		favoriteListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int driverID = Integer.valueOf(((User)v.getTag(R.id.tag_first)).getId());
				View v2 = (View)v.getTag(R.id.tag_second);
				boolean flag = fhelper.deleteFavorite(driverID,DriverListDialog.me);
				
				if(flag){
					v2.setTag(R.id.tag_second,Boolean.valueOf(false));
					v.setOnClickListener(ocl);
					((ImageButton)v).setImageResource(R.drawable.bt_favorite_selector);
					// Removal zeroes matching entries instead of shrinking the array, e.g.
					// removing 40 from [12, 40, 7] leaves [12, 0, 7]. A zero can then only match a
					// driver whose ID is 0.
					for(int i=0;i<favoriteArray.length;i++)
						if(favoriteArray[i]==driverID)
							favoriteArray[i]=0;
				}
			}
		};
	
	}
	@Override
	public int getCount() {
		return userArray.length;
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
		// Each row starts as a non-favourite, with ocl on both buttons and a false call flag. The
		// loop below overrides this if the driver's ID is in favoriteArray.
		holder.call = (ImageButton)view.findViewById(R.id.btn_call);
		holder.call.setOnClickListener(ocl);
		holder.call.setTag(R.id.tag_first,userArray[position]);
		holder.call.setTag(R.id.tag_second,Boolean.valueOf(false));
		holder.favorite = (ImageButton)view.findViewById(R.id.btn_favorite);
		holder.favorite.setOnClickListener(ocl);
		holder.favorite.setTag(R.id.tag_first,userArray[position]);
		holder.favorite.setTag(R.id.tag_second,holder.call);
		
		if(this.favoriteArray!=null){
			for(int i=0;i<favoriteArray.length;i++){
				if(Integer.valueOf(user.getId()).intValue()==favoriteArray[i]){
					holder.favorite.setImageResource(R.drawable.bt_favorite_cancel_selector);
					holder.favorite.setOnClickListener(favoriteListener);
					holder.call.setTag(R.id.tag_second,Boolean.valueOf(true));
				}
			}
		}

		holder.carnum = (TextView)view.findViewById(R.id.driverlistdialog_item_tv_carnum);
		holder.cartype = (TextView)view.findViewById(R.id.driverlistdialog_item_tv_cartype);
		holder.carcolor = (TextView)view.findViewById(R.id.driverlistdialog_item_tv_carcolor);
		// Null or empty car fields leave the layout's default text in place.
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
		// Rates map to bands: [0,1] is one star, then (1,2], (2,3], (3,4] and (4,5]. For example,
		// 3.2 shows four stars, and a rate below 0 or above 5 leaves the layout's image.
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
		
		
		// Positions are stored in microdegrees, so dividing by 1e6 gives degrees. distanceTo
		// returns metres, which are divided by 1000 and shown with two decimals, e.g. 1234.5 m
		// becomes 1.23公里.
		Location userLoc = new Location("");
		userLoc.setLatitude(user.getLatitude()/1e6);
		userLoc.setLongitude(user.getLongitude()/1e6);
		Location myLoc = new Location("");
		GeoPoint myPoint = GPS.getInstance().getMyPos();
		myLoc.setLatitude(myPoint.getLatitudeE6()/1e6);
		myLoc.setLongitude(myPoint.getLongitudeE6()/1e6);
		double dis = ((double)myLoc.distanceTo(userLoc))/1000.0;
		DecimalFormat format=new DecimalFormat("#0.00");
		String s = format.format(dis);
		holder.distance = (TextView)view.findViewById(R.id.textDistance);
		holder.distance.setText(s+"公里");
		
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
