/*
 * Stores destination search history and bookmarks in two SQLite tables of the same shape, keyed by
 * destination name. Coordinates are kept as integer E6 values and each row has a millisecond
 * timestamp. History rows come from Publish objects, while bookmarks are made only by copying an
 * existing history row. Lookups match names by substring and return them oldest first.
 */
package com.fenlavan.oncall.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.mapapi.GeoPoint;
import com.fenlavan.oncall.publich.Publish;

import java.util.Date;
import java.util.LinkedList;

public class BriefSearchManager extends SQLiteOpenHelper {
	SQLiteDatabase rdb;
	SQLiteDatabase wdb;
	private final static String history="BriefHistory";
	private final static String book="bookmark";
	public BriefSearchManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Opening both handles here runs onCreate or onUpgrade during construction, and the same
		// two handles serve every later call.
		rdb=getReadableDatabase();
		wdb=getWritableDatabase();
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql1="create table "+history+"(dstname varchar(30),dstSearchName varchar(30),desposX int,desposY int,time long," +
				"primary key (dstname))";
		String sql2="create table "+book+"(dstname varchar(30),dstSearchName varchar(30),desposX int,desposY int,time long," +
		"primary key (dstname))";
		db.execSQL(sql1);
		db.execSQL(sql2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops both tables before recreating them, so all history and bookmarks are
		// lost on a version change.
		String sql1="drop table "+history;
		String sql2="drop table "+book;
		db.execSQL(sql1);
		db.execSQL(sql2);
		onCreate(db);
	}
	public void insertHistory(Publish publish){
		//判断是否表中已经存在了
		Cursor cursor=select(history, publish.getDstName());
		// The select matches by substring, but delete removes only the row with this exact name;
		// removing it keeps the dstname primary key from rejecting the new row and refreshes its
		// time.
		if(cursor.moveToFirst()){
			delete(history,publish.getDstName());
		}
		cursor.close();
		ContentValues cv=new ContentValues();
		cv.put("dstname", publish.getDstName());
		cv.put("dstSearchName", publish.getDstSearchName());
		// E6 means degrees times one million, so a longitude of 116.397 is stored as 116397000.
		cv.put("desposX", publish.getEndPoint().getLongitudeE6());
		cv.put("desposY", publish.getEndPoint().getLatitudeE6());
		cv.put("time", new Date().getTime());
		wdb.insert(history, null, cv);
	}
	private Cursor select(String tableName,String dstName){
		// The name is wrapped in % for a LIKE match, so "Park" also finds "Central Park", and any
		// % or _ inside the name acts as a wildcard. Results are ordered by time, oldest first.
		Cursor cursor=rdb.query(tableName, null, "dstname like ?", new String[]{"%"+dstName+"%"}, 
				null, null, "time");
		return cursor;
	}
	private Cursor selectAccurate(String tableName,String searchName){
		Cursor cursor=rdb.query(tableName, null, "dstname=?", new String[]{searchName}, 
				null, null, "time");
		return cursor;
	}
	public void delete(String tableName,String dstname){
		wdb.delete(tableName, "dstname=?", new String[]{dstname});
	}
	public LinkedList<String> getSearchList(String s){
		Cursor cursor=select(history, s);
		LinkedList<String> searchList=new LinkedList<String>();
		if(cursor.moveToFirst()){
			do{
				// With a null projection the columns come in table order, so index 0 is dstname.
				String dstSearchName=cursor.getString(0);
				searchList.add(dstSearchName);
			}while(cursor.moveToNext());
		}
		//将游标cursor关闭
		cursor.close();
		return searchList;
	}
	public LinkedList<String> getBookmarkList(String searchContent){
		Cursor cursor=select(book, searchContent);
		LinkedList<String> searchList=new LinkedList<String>();
		if(cursor.moveToFirst()){
			do{
				String dstSearchName=cursor.getString(0);
				// Bookmark entries come back with four leading spaces.
				searchList.add("    "+dstSearchName);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return searchList;
	}
	/***
	 * 插入收藏需要先查询历史记录中的点 回去经纬度
	 * */
	public void insertBookmark(String dstName){
		// Only an exact history match can be bookmarked; with none, nothing is written.
		Cursor cursor=selectAccurate(history, dstName);
		if(cursor.moveToFirst()){
			Cursor bookCursor=select(book, dstName);
			if(bookCursor.moveToFirst()){
				delete(book,dstName);
			}
			bookCursor.close();
			// Indices 1 to 3 are dstSearchName, desposX and desposY from the matched history row.
			String dstSearchName=cursor.getString(1);
			int desX=cursor.getInt(2);
			int desY=cursor.getInt(3);
			ContentValues cv=new ContentValues();
			cv.put("dstname", dstName);
			cv.put("dstSearchName", dstSearchName);
			cv.put("desposX", desX);
			cv.put("desposY", desY);
			cv.put("time", new Date().getTime());
			long id=wdb.insert(book, null, cv);
			// insert returns the new row id, or -1 if SQLite rejected the row.
			System.out.println(id);
		}
		cursor.close();
	}
	//谨慎返回null
	public Object[] getInfo(String searchName){
		// Returns null when no history row has exactly this name; otherwise it returns an array of
		// dstname, dstSearchName and a GeoPoint.
		Object[] objects=null;
		Cursor cursor=selectAccurate(history, searchName);
		if(!cursor.moveToFirst()){
			cursor.close();
			return null;
		}
		objects=new Object[3];
		objects[0]=cursor.getString(0);
		objects[1]=cursor.getString(1);
		// GeoPoint takes latitude first, so desposY (column 3) goes before desposX (column 2).
		GeoPoint p=new GeoPoint(cursor.getInt(3), cursor.getInt(2));
		objects[2]=p;
		cursor.close();
		return objects;
		
	}
}
