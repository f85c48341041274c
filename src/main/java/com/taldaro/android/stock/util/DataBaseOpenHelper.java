package com.taldaro.android.stock.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用数据库：已读文章、自选股、最近浏览股票
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {

	private static final String DBNAME = "cyinfo.db";// 数据库名称
	static final int DBVERSION = 1;// 数据库版本

	public DataBaseOpenHelper(Context context) {
		super(context, DBNAME, null, DBVERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS infoRead" +
				"(infoid varchar(20), infoflag varchar(2))");
		// id 的顺序即自选股的显示顺序
		db.execSQL("CREATE TABLE IF NOT EXISTS customStock" +
				"(id integer primary key autoincrement, " +
				"stockId varchar(20), " +
				"stockCode varchar(10), " +
				"stockName varchar(20))");
		// stockId 唯一，再次浏览时 insert or replace 只更新浏览时间 px
		db.execSQL("CREATE TABLE IF NOT EXISTS recentStock" +
				"(stockId varchar(20) unique, " +
				"code varchar(10), " +
				"name varchar(20), " +
				"px datetime)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
