/*
 * Keeps a log of greetings and phone calls between users in one SQLite table, hihistory, where
 * each row holds a source id, a destination id, a millisecond time and a type. The two insert
 * methods write greetings and calls. The two query methods return every row of one type involving
 * a given id and mark which side that id was on. hasGreetingRecently checks for a greeting sent to
 * an id in the last ten minutes. Each method opens the handle it needs and closes it before
 * returning.
 */
package com.fenlavan.oncall.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenlavan.oncall.helper.HiHistoryModelComparator_ASC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HiHistoryManager extends SQLiteOpenHelper {
	SQLiteDatabase rdb;
	SQLiteDatabase wdb;
	/**
	 * Schema version used by the two shorter constructors.
	 */
	private static final int VERSION = 1;

	public HiHistoryManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public HiHistoryManager(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public HiHistoryManager(Context context, String name) {
		this(context, name, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String sql = "create table hihistory(_id Integer PRIMARY KEY AUTOINCREMENT,srcID int,desID int,time long,type int)";
//type=0 表示招呼,type=1 表示通话
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 把乘客的招呼记录存到数据库中
	 */
	public void insertHistory(Integer srcID, Integer desID) {
		ContentValues values = new ContentValues();
		values.put("srcID", srcID);
		values.put("desID", desID);
		values.put("time", new Date().getTime());
		values.put("type", 0);
		// A fresh writable handle is taken per insert; because it is closed afterwards,
		// getWritableDatabase reopens the database on the next call.
		wdb = getWritableDatabase();

		wdb.insert("hihistory", null, values);

		wdb.close();
		Log.d("hidige", "插入了打招呼记录");
	}

	/**
	 * 把司机的打电话记录给插到数据库去
	 */
	public void insertCallHistory(Integer srcID, Integer desID) {
		ContentValues values = new ContentValues();
		values.put("srcID", srcID);
		values.put("desID", desID);
		values.put("time", new Date().getTime());
		values.put("type", 1);
		wdb = getWritableDatabase();

		wdb.insert("hihistory", null, values);

		wdb.close();
		Log.d("hidige", "插入了通话记录");
	}

	/**
	 * 返回某个乘客的打招呼的记录
	 * 
	 * @param desID
	 *            传招呼乘客的id
	 * @return list
	 */
	public List<HiHistoryModel> getHiHistoryByID(Integer desID) {
		rdb = getReadableDatabase();
		List<HiHistoryModel> list = new ArrayList<HiHistoryModel>();
		// First pass: rows where the id was the receiver, marked outMsg true.
		Cursor cursor = rdb.query("hihistory", null, "desID=? and type=0",
				new String[] { desID.toString() }, null, null, "time desc");
		while (cursor.moveToNext()) {
			HiHistoryModel temp = new HiHistoryModel();
			temp.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
			temp.setSrcID(cursor.getInt(cursor.getColumnIndex("srcID")));
			temp.setDesID(cursor.getInt(cursor.getColumnIndex("desID")));
			temp.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			temp.setOutMsg(true);
			temp.setType_call(false);
			list.add(temp);
		}
		// Second pass: rows where the id was the sender, marked outMsg false. A row whose srcID
		// and desID both equal the id appears in the list twice.
		cursor = rdb.query("hihistory", null, "srcID=? and type=0",
				new String[] { desID.toString() }, null, null, "time desc");
		while (cursor.moveToNext()) {
			HiHistoryModel temp = new HiHistoryModel();
			temp.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
			temp.setSrcID(cursor.getInt(cursor.getColumnIndex("srcID")));
			temp.setDesID(cursor.getInt(cursor.getColumnIndex("desID")));
			temp.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			temp.setOutMsg(false);
			temp.setType_call(false);
			list.add(temp);
		}
		// The final order comes from this comparator, not from the queries' time desc clauses.
		Collections.sort(list, new HiHistoryModelComparator_ASC());
		rdb.close();
		return list;

	}
	
	/**
	 * 返回某个司机的通话记录
	 * 
	 * @param desID
	 *            传通话司机的id
	 * @return list
	 */
	public List<HiHistoryModel> getCallHistoryByID(Integer desID) {
		rdb = getReadableDatabase();
		List<HiHistoryModel> list = new ArrayList<HiHistoryModel>();
		// Same two-pass merge as getHiHistoryByID, restricted to type-1 call rows; despite its
		// name, the parameter is matched against both columns.
		Cursor cursor = rdb.query("hihistory", null, "desID=? and type=1",
				new String[] { desID.toString() }, null, null, "time desc");
		while (cursor.moveToNext()) {
			HiHistoryModel temp = new HiHistoryModel();
			temp.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
			temp.setSrcID(cursor.getInt(cursor.getColumnIndex("srcID")));
			temp.setDesID(cursor.getInt(cursor.getColumnIndex("desID")));
			temp.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			temp.setOutMsg(true);
			temp.setType_call(true);
			list.add(temp);
		}
		cursor = rdb.query("hihistory", null, "srcID=? and type=1",
				new String[] { desID.toString() }, null, null, "time desc");
		while (cursor.moveToNext()) {
			HiHistoryModel temp = new HiHistoryModel();
			temp.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
			temp.setSrcID(cursor.getInt(cursor.getColumnIndex("srcID")));
			temp.setDesID(cursor.getInt(cursor.getColumnIndex("desID")));
			temp.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			temp.setOutMsg(false);
			temp.setType_call(true);
			list.add(temp);
		}
		Collections.sort(list, new HiHistoryModelComparator_ASC());
		rdb.close();
		return list;

	}

	/**
	 * 判断这个乘客最近10分钟打过招呼没
	 */
	public boolean hasGreetingRecently(Integer customerID) {
		rdb = getReadableDatabase();
		// 600000 ms is ten minutes; at a current time of 900000 the cutoff is 300000, and only
		// greetings stored after it count.
		Long recently = new Date().getTime() - 600000;
		Cursor cursor = rdb
				.query("hihistory", null, "time>? and desID=? and type=0",
						new String[] { recently.toString(),
								customerID.toString() }, null, null, null);
		// A single matching row is enough, and the id must be the greeting's destination, not its
		// source.
		if (cursor.moveToNext()) {
			rdb.close();
			return true;
		}
		rdb.close();
		return false;
	}
}
