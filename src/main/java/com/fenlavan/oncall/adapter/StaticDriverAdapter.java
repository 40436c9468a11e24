/*
 * Renders a fixed array of driver User records as staticdriverlistdialog_item rows with name, car
 * details, star rate, distance, a call button and a favourite toggle. The constructor loads the
 * favourite IDs once into favoriteArray. getView reads that array to set each row's initial button
 * state, and the two click listeners keep it up to date. State travels on view tags: the call
 * button carries the User and a favourite flag, and the favourite button carries the User and the
 * call button. Toggling a favourite therefore also changes how the next call is placed.
 */
package com.fenlavan.oncall.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.fenlavan.oncall.activity.DirectLoginActivity;
import com.fenlavan.oncall.activity.R;
import com.fenlavan.oncall.activity.passenger.DriverListDialog;
import com.fenlavan.oncall.activity.passenger.FavoriteHelper;
import com.fenlavan.oncall.mapmanager.GPS;
import com.fenlavan.oncall.user.CallManager;
import com.fenlavan.oncall.user.LoginManager;
import com.fenlavan.oncall.user.User;

import java.text.DecimalFormat;

public class StaticDriverAdapter extends BaseAdapter {
	LayoutInflater inflater;
	View.OnClickListener ocl;
	Handler handler;
	Context context;
	User[] userArray;

	View.OnClickListener favoriteListener;

	int[] favoriteArray;
	FavoriteHelper fhelper = new FavoriteHelper();

	public StaticDriverAdapter(Context context, Handler handler,
			User[] userArray) {

		inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.userArray = userArray;
		this.context = context;

		// This local helper only loads the favourite IDs; the listeners use the field instance.
		// favoriteArray is read once here; later toggles update it, so a rebuilt row keeps its state.
		FavoriteHelper fhelper = new FavoriteHelper();
		// 得到我的收藏司机列表信息
		favoriteArray = fhelper.getUserFavoriteID(fhelper.getJSONArray_favorite(context));

		// Serves both the call and the favourite buttons, telling them apart by view ID. The
		// favourite button holds this listener only while the driver is not a favourite.
		ocl = new View.OnClickListener() { // 呼叫及添加收藏按钮事件监听器
			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.btn_call:
					User user_one = (User) v.getTag(R.id.tag_first);
					// Both listeners and getView keep this flag in step with the favourite state.
					// It chooses CallManager.directcall for favourites and CallManager.call
					// otherwise.
					boolean isfavorite = (Boolean) v.getTag(R.id.tag_second);

					if (isfavorite)
						new CallManager().directcall(context,
								user_one.getId(), user_one.getPhoneNumber());
					else
						new CallManager().call(context, user_one.getId(),
								user_one.getPhoneNumber());

					break; // 呼叫电召用户
				case R.id.btn_favorite: {

					// 先判断是否已经注册

					LoginManager loginMgr = LoginManager.getInstance(context);
					// 如果尚未注册，跳转到登录界面
					if (!loginMgr.hasRegister()) {
						Intent intent = new Intent();
						intent.setClass(context, DirectLoginActivity.class);
						context.startActivity(intent);
						Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT)
								.show();
						break;
					}

					User user = (User) v.getTag(R.id.tag_first);
					int staticdriverID = Integer.valueOf(user.getId());
					View btn_call = (View) v.getTag(R.id.tag_second);
					boolean flag = fhelper.addFavorite(staticdriverID,
							DriverListDialog.me);
					// On success the row flips to the favourite state. The call button's flag
					// turns true, this button switches to favoriteListener with the cancel image,
					// and the ID is appended to a copy of favoriteArray one slot longer, so rows
					// built later also show it.
					if (flag) {
						btn_call.setTag(R.id.tag_second, true);
						v.setOnClickListener(favoriteListener);
						((ImageButton) v)
								.setImageResource(R.drawable.bt_favorite_cancel_selector);
						int[] added = new int[favoriteArray.length + 1];
						System.arraycopy(favoriteArray, 0, added, 0, favoriteArray.length);
						added[favoriteArray.length] = staticdriverID;
						favoriteArray = added;
					}
				}
					break; // 收藏此的士司机
				default:
					break;
				}

			}
		};
		// Mirrors the favourite branch of ocl and runs when a favourite button is pressed. No
		// registration check is made here.
		favoriteListener = new View.OnClickListener() { // 的士司机取消收藏按钮事件监听器
			@Override
			public void onClick(View v) {

				int staticdriverID = Integer.valueOf(((User) v
						.getTag(R.id.tag_first)).getId());
				View btn_call = ((View) v.getTag(R.id.tag_second));
				boolean flag = fhelper
						.deleteFavorite(staticdriverID, DriverListDialog.me);
				if (flag) {
					v.setOnClickListener(ocl);
					btn_call.setTag(R.id.tag_second, false);
					((ImageButton) v)
							.setImageResource(R.drawable.bt_favorite_selector);
					// Matching IDs are overwritten with 0 rather than removed, so the array keeps
					// its length and getView no longer matches those entries.
					for (int i = 0; i < favoriteArray.length; i++)
						if (favoriteArray[i] == staticdriverID)
							favoriteArray[i] = 0;
				}

			}
		};

	}

	public int getCount() {
		return userArray.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		User user = userArray[position];
		ViewHolder holder = new ViewHolder();

		View v = inflater.inflate(R.layout.staticdriverlistdialog_item, null);

		holder.name = (TextView) v.findViewById(R.id.text_name);
		holder.name.setText(user.getName());

		// Every row starts in the non-favourite state, with ocl on both buttons and a false flag
		// on the call button. The loop below overrides this when the driver's ID is in
		// favoriteArray.
		holder.call = (ImageButton) v.findViewById(R.id.btn_call);
		holder.call.setOnClickListener(ocl);
		holder.call.setTag(R.id.tag_first, userArray[position]);
		holder.call.setTag(R.id.tag_second, false);

		holder.favorite = (ImageButton) v.findViewById(R.id.btn_favorite);
		holder.favorite.setOnClickListener(ocl);
		holder.favorite.setTag(R.id.tag_first, userArray[position]);
		holder.favorite.setTag(R.id.tag_second, holder.call);
		// When favoriteArray is null, every row stays non-favourite.
		if (favoriteArray != null)
			for (int i = 0; i < favoriteArray.length; i++)
				if (Integer.valueOf(user.getId()).intValue() == favoriteArray[i]) {
					holder.favorite
							.setImageResource(R.drawable.bt_favorite_cancel_selector);
					holder.favorite.setOnClickListener(favoriteListener);
					holder.call.setTag(R.id.tag_second, true);
				}

		/* 1.绑定第position个非电召的士的车牌号 */
		holder.carnum = (TextView) v
				.findViewById(R.id.driverlistdialog_item_tv_carnum);
		/* 2.绑定第position个非电召的士的车型 */
		holder.cartype = (TextView) v
				.findViewById(R.id.driverlistdialog_item_tv_cartype);
		/* 3.绑定第position个非电召的士的车颜色 */
		holder.carcolor = (TextView) v
				.findViewById(R.id.driverlistdialog_item_tv_carcolor);
		holder.dis_textname = (TextView) v
				.findViewById(R.id.staticdriver_item_dis_textname);

		// Null or empty car fields are skipped, leaving the layout's own text in place.
		if (user.getCarnum() != null && !user.getCarnum().equals("")) {
			holder.carnum.setText(user.getCarnum());
		}
		if (user.getCartype() != null && !user.getCartype().equals("")) {
			holder.cartype.setText(user.getCartype());
		}
		if (user.getCarcolor() != null && !user.getCarcolor().equals("")) {
			holder.carcolor.setText(user.getCarcolor());
		}
		// For users who are not static drivers the label text is replaced; static drivers keep the
		// layout's text.
		if (!user.isStaticdriver()) {
			holder.dis_textname.setText("距        离:");
		}

		// 平均分评分显示
		holder.rate = (ImageView) v.findViewById(R.id.imgRate);
		// Upper bounds are inclusive, so a rate of 2.0 shows two stars and 2.3 shows three.
		// Outside 0..5 no image is set.
		if (user.getRate() >= 0 && user.getRate() <= 1)
			holder.rate.setImageResource(R.drawable.rate_1star);
		else if (user.getRate() > 1 && user.getRate() <= 2)
			holder.rate.setImageResource(R.drawable.rate_2star);
		else if (user.getRate() > 2 && user.getRate() <= 3)
			holder.rate.setImageResource(R.drawable.rate_3star);
		else if (user.getRate() > 3 && user.getRate() <= 4)
			holder.rate.setImageResource(R.drawable.rate_4star);
		else if (user.getRate() > 4 && user.getRate() <= 5)
			holder.rate.setImageResource(R.drawable.rate_5star);

		/* 4.计算本用户与此用户的距离 */
		Location userLoc = new Location("");
		// The user's coordinates are stored in microdegrees like the map point, so both are
		// divided by 1E06; for example, 116404000 becomes 116.404.
		userLoc.setLatitude(user.getLatitude() / 1E06);
		userLoc.setLongitude(user.getLongitude() / 1E06);

		Location myLoc = new Location("");
		GeoPoint myPoint = GPS.getInstance().getMyPos();
		myLoc.setLatitude(myPoint.getLatitudeE6() / 1E06);
		myLoc.setLongitude(myPoint.getLongitudeE6() / 1E06);

		// Metres from distanceTo become kilometres with two decimals, so 2500 m shows 2.50.
		double dis = myLoc.distanceTo(userLoc) / 1000.0;
		DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		String p = decimalFormat.format(dis);

		holder.distance = (TextView) v.findViewById(R.id.textDistance);
		holder.distance.setText("" + p + "公里");

		v.setTag(holder);
		return v;
	}

	class ViewHolder {
		TextView name;
		ImageButton call;
		ImageButton favorite;
		ImageView rate;
		/* 非电召的士的司机的车牌号 */
		TextView carnum;
		/* 非电召的士的司机的车型 */
		TextView cartype;
		/* 非电召的士的司机的车颜色 */
		TextView carcolor;
		Button order;
		/* 与本用户的距离 */
		TextView distance;
		/* 距离与车牌名 */
		TextView dis_textname;
	}
}
