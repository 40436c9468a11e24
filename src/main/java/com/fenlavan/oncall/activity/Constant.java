/*
 * Shared constants plus a few mutable statics. The ints are message, request and result codes
 * compared by value. The strings name preference files, keys, broadcast actions and the history
 * database.
 */
package com.fenlavan.oncall.activity;

import android.content.res.Resources;

/* 
 * 管理构造键值/常量(public static final) 
 * 存放数据库名称,SharedPrefference名称 
 */
public final class Constant {

	/**
	 * calZoom's starting scale: at level 18 one pixel covers 1.08 m, and each lower level doubles
	 * it, so level 16 gives 4.32 m per pixel.
	 */
	public final static double MIN_ZOOM_DISTANCE_PER_PIXECL = 1.08;
	public final static int MIN_ZOOM_LEVEL = 18;
	/**
	 * Every int code here has a distinct value (0x68 is 104, 0x83 is 131, 0x190 is 400), so a
	 * switch over any mix of them never has two matching cases.
	 */
	public final static int UPDATE_MY_POSITION = 101;
	public final static int BUTTON_ONTAP = 0x0083;
	public final static int POI_ONTAP = 0x0079;
	public final static int RETURN_FROM_PRICEDIALOG = 0x0072;
	public final static int RETURN_FROM_DRIVERLISTDIALOG = 0x007c;
	public final static int RETURN_FROM_CALLDIALOG = 0x0068;
	public final static int RETURN_FROM_REGISTER = 0x0086;
	public final static int RETURN_FROM_LOGIN = 0x0090;
	public final static int UPDATE_USER_POSITION = 111;
	public final static int UPDATE_STATIC_POSITION = 112;
	public final static int SUBMIT_LOGININFO = 113;
	public final static int SHOW_PASSENGERINFO = 151;
	public final static int CALL_ROUTINE = 0x009a;
	public final static int SHOW_DRIVERINFO = 0xa1;
	public final static int RETURN_FROM_DRIVERINFODIALOG = 0x00a4;
	public final static int REMOVE_POP = 171;
	public final static int UPDATE_USER_FAVORITE = 191;
	public final static int UPDATE_USER_FAVORITE_ARRAY = 1911;
	public final static int CAL_ROUTINE = 141;

	public static final int MESSAGE_PGBAR_DISMISS = 0x000000C9;
	public static final int MESSAGE_PGBAR_FAILD = 0xCB;
	public static final int MESSAGE_PGBAR_SUCCESS = 0xCC;
	public static final int MESSAGE_PGBAR_CHANGEBUTTON = 0xCD;
	public static final int MESSAGE_PGBAR_SETFAVOURITEADAPTER = 0xCE;
	public static final int MESSAGE_PGBAR_SETSTATICADAPTER = 0xCF;
	public static final int MESSAGE_PGBAR_CLOSE = 0x000000D0;
	public static final int MESSAGE_PGBAR_ALLADAPTER = 0xD1;
	public static final int MESSAGE_VERIFY = 0xD4;

	/* 常量 */
	public static final String DB_HIHISTORY = "hiHistory_db";
	public static final String PRENAME = "FENLAVAN_ONCALL";
	/**
	 * Key, inside the PRENAME preferences, under which the customer ID is stored as a string;
	 * AfterOnekeyRegisterActivity parses it with Integer.valueOf.
	 */
	public static final String CustomerIDKey = "customerID";
	public static final String APPKEY = "YOUR_BAIDU_MAP_APP_KEY";
	/**
	 * Non-final, so these hold 0 or null until set at run time; CMapActivity's calZoom and
	 * getMaxDistance read SCREEN_WIDTH.
	 */
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static Resources res;
	public static final String SEARCHHISTORY = "HISTORY";
	public static final String BOOKMARK = "BOOKMARK";
	public static final int ERROR = 0xB5;

	public final static String PRENAME_SERVER_CONFIGURATION = "SERVER_CONFIGURATION";
	/**
	 * The platform broadcast action sent when an SMS arrives.
	 */
	public static final String RECEIVE_SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	public static String CustomerIDValue;
	public static final int RECEIVER_REGISTER = 0x190;
	public static final int SMS_REGISTER_FAILD = 0x12C;
	public static final int SMS_REGISTER_SUCCESS = 0x12D;
	public static final int SMS_REGISTER_EXIST = 0x12E;
	public static final String ACTION_DRIVER_SHOW_NOTIFICATION = "com.fenlavan.ACTION_DRIVER_SHOW_NOTIFICATION";
	public static final String ACTION_PASSENGER_SHOW_NOTIFICATION = "com.fenlavan.ACTION_PASSENGER_SHOW_NOTIFICATION";
	public static final String ACTION_DRIVER_SHOW_NOTIFICATION_NEW_PUBLISH = "com.fenlavan.ACTION_DRIVER_SHOW_NOTIFICATION_NEW_PUBLISH";
	public static final String ACTION_UNREGISTERDRIVER_SHOW_NOTIFICATION = "com.fenlavan.ACTION_UNREGISTERDRIVER_SHOW_NOTIFICATION";
	public static final String GET_PASSENGER_AROUND = "cxck";
	public static final String PASSENGER_RECEIVE_HI = "dzh";
	public static final String NEW_PUBLISH = "cxfb";
}
