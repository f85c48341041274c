/*
 * Defines the cystocks.db catalogue that SqlService.matchStocks searches: one Stock table with an
 * autoincrement id, created on first open.
 */
package com.taldaro.android.stock.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 股票数据库操作
 */
public class StocksDataBaseOpenHelper extends SQLiteOpenHelper {

	private static final String DBNAME = "cystocks.db";// 数据库名称
	static final int DBVERSION = 1;// 数据库版本
	

	public StocksDataBaseOpenHelper(Context context) {
		super(context, DBNAME, null, DBVERSION);
	}

	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE IF NOT EXISTS Stock" +
				"(id integer primary key autoincrement, " +
				"stockId varchar(20), " +
				"stockCode varchar(10)," +
				"stockName varchar(20), " +
				"stockAbbr varchar(10) )");
		// The unique index rejects a second row with an existing non-null stockId, so each stockId
		// appears at most once.
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS stockIndex ON Stock(stockId)");

	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
