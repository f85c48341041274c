/*
 * Stores and reads the app's local SQLite data: which articles were read, the user's saved stock
 * list, recently viewed stocks, and a search over a separate stock catalogue. The catalogue search
 * uses stocksDBOpenHelper and every other method uses dbOpenHelper. Most methods open the
 * database, run their statement and close it again before returning. Writes run inside a
 * transaction that is marked successful before it is ended.
 */
package com.taldaro.android.stock.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.taldaro.android.stock.bean.PriceBean;

import java.util.ArrayList;
import java.util.List;

public class SqlService{

	private static final String TAG = "InfoSqlService";

	/**
	 * Opens the database holding the infoRead, customStock and recentStock tables that every
	 * method except matchStocks uses.
	 */
	private DataBaseOpenHelper dbOpenHelper;
	/**
	 * Opens cystocks.db, whose Stock table only matchStocks reads.
	 */
	private StocksDataBaseOpenHelper stocksDBOpenHelper;
	private Context context;
	public SqlService(Context context){
		dbOpenHelper = new DataBaseOpenHelper(context);
		stocksDBOpenHelper = new StocksDataBaseOpenHelper(context);
		this.context = context;
	}

	/**
	 * 保存读取过的文章
	 * @param infoid
	 * @throws android.database.SQLException
	 */
	public void saveRead(String infoid) throws SQLException{
		// Each call inserts a row with infoflag "1"; findRead only checks that at least one row
		// with the infoid exists, so the flag value is never read back.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("insert into infoRead(infoid,infoflag) values(?,?)", 
				new Object[]{infoid, "1"});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 根据数字和字母，获得股票
	 * @param txt
	 * @return
	 * @throws android.database.SQLException
	 */
	public List<PriceBean> matchStocks(String txt) throws SQLException{
		List<PriceBean> stocks = new ArrayList<PriceBean>();//股票的列表
		SQLiteDatabase db = stocksDBOpenHelper.getReadableDatabase();
		String sql = "select stockCode, stockName, stockAbbr, stockId from Stock " + 
		"where stockCode like ? or " +
		"stockName like ? or " +
		"stockAbbr like ? limit 10";
		// The text may appear anywhere in a column: "60" gives "%60%", which matches code
		// "600000". Empty text gives "%%" and matches every row, so the first 10 are returned. A
		// null becomes the string "null" through Java concatenation, and % or _ inside the text
		// act as LIKE wildcards.
		String pattern = "%" + txt + "%";
		// The same pattern is bound to all three placeholders, so a row matches if any one of
		// code, name or abbreviation contains the text.
		Cursor cursor = db.rawQuery(sql, new String[]{pattern, pattern, pattern});
		while(cursor.moveToNext()){
			PriceBean item = new PriceBean();
			// The column indexes follow the select list: 0 code, 1 name, 2 abbr, 3 stockId.
			item.setCode(cursor.getString(0));
			item.setName(cursor.getString(1));
			item.setAbbr(cursor.getString(2));
			item.setFullId(cursor.getString(3));
			stocks.add(item);
		}
		cursor.close();
		db.close();
		return stocks;
	}

	/**
	 * 保存一个股票到我的自选股
	 * @param stock
	 * @throws android.database.SQLException
	 */
	public void saveMyStock(PriceBean stock) throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("insert into customStock(stockId,stockCode,stockName) values(?,?,?)", 
				new Object[]{stock.getFullId(), stock.getCode(), stock.getName()});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 保存多个股票到我的自选股
	 * @param stocklist
	 * @throws android.database.SQLException
	 */
	public void saveMyStocks(List<PriceBean> stocklist) throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// Resetting the customStock row in sqlite_sequence lets ids restart from 1 once the table
		// is emptied.
		db.execSQL("update sqlite_sequence set seq=0 where name='customStock'");
		db.execSQL("delete from customStock");
		// Rows go in list order, so the ids rise in that order and findAllStock, which sorts by
		// id, returns the list in the order it was saved. Three stocks get ids 1, 2 and 3.
		for(int i=0;i<stocklist.size();i++){
			PriceBean stock = stocklist.get(i);
			db.execSQL("insert into customStock(stockId,stockCode,stockName) values(?,?,?)", 
					new Object[]{stock.getFullId(), stock.getCode(), stock.getName()});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 删除一个股票
	 * @param stockid
	 * @throws android.database.SQLException
	 */
	public void delStock(String stockid) throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("delete from customStock where stockId=?", new Object[]{stockid});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 判断此文章是否已经读过
	 * @param infoid
	 * @return true 读过；false 没读过
	 * @throws android.database.SQLException
	 */
	public boolean findRead(String infoid) throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select infoid, infoflag from infoRead where infoid = ?", 
				new String[]{infoid});
		// moveToNext is true as soon as one row exists, so the result means "at least one match".
		// An empty cursor gives false.
		boolean result = cursor.moveToNext();
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * 查找是否收藏这只股票
	 * @param stockId
	 * @return true 已经收藏；false 没有收藏
	 * @throws android.database.SQLException
	 */
	public boolean findStock(String stockId) throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// String.valueOf on a null String yields "null", so a null id is compared as that text.
		Cursor cursor = db.rawQuery("select * from customStock where stockId = ?", 
				new String[]{String.valueOf(stockId)});
		boolean result = cursor.moveToNext();
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * 查询所有自选股
	 * @return
	 * @throws android.database.SQLException
	 */
	public List<PriceBean> findAllStock() throws SQLException {
		List<PriceBean> stocklist = new ArrayList<PriceBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// The column indexes follow the select list. The row id in column 3 is stored through
		// setPx and carries the saved order.
		Cursor cursor = db.rawQuery("select stockId, stockCode, stockName, id from customStock order by id asc", null);  
		while (cursor.moveToNext()) {
			PriceBean stock = new PriceBean();
			stock.setFullId(cursor.getString(0));
			stock.setCode(cursor.getString(1));
			stock.setName(cursor.getString(2));
			stock.setPx(cursor.getInt(3));
			stocklist.add(stock);
		}
		cursor.close();
		db.close();
		return stocklist;
	}

	/**
	 * 返回自选股的数量
	 * @return
	 * @throws android.database.SQLException
	 */
	public long countStock() throws SQLException {
		long result = 0;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from customStock", null);
		// count(*) always yields one row; the check keeps the result at 0 if the cursor is empty.
		if(cursor.moveToNext()){
			result = cursor.getLong(0);
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * 查询所有最近浏览股票
	 * @return
	 * @throws android.database.SQLException
	 */
	public List<PriceBean> findAllRecentStocks() throws SQLException {
		List<PriceBean> stockList = new ArrayList<PriceBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// px holds the save time written by saveRecentStock, so descending order puts the most
		// recently saved stock first.
		Cursor cursor = db.rawQuery("select stockId,code, name from recentStock order by px desc", null);   
		while (cursor.moveToNext()) {
			PriceBean stock = new PriceBean();
			stock.setFullId(cursor.getString(0));
			stock.setCode(cursor.getString(1));
			stock.setName(cursor.getString(2));
			stockList.add(stock);
		}
		cursor.close();
		return stockList;
	}

	/**
	 * 保存或更新最近浏览股票
	 * @param stock
	 * @throws android.database.SQLException
	 */
	public void saveRecentStock(PriceBean stock) throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// px is filled with the current local time as text. On a conflict with a unique key of
		// recentStock, the old row is replaced and so gets the new time.
		String sql = "insert or replace into recentStock(stockId,code,name,px) values (?, ?, ?, datetime('now', 'localtime'))";
		db.execSQL(sql, new Object[]{stock.getFullId(), stock.getCode(), stock.getName()});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 删除指定股票
	 * @param stockId
	 * @return
	 * @throws android.database.SQLException
	 */
	public boolean deleteStocks(String stockId) throws SQLException {
		boolean delete;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// The single bound value is compared as one whole string, so only rows whose stockId
		// equals the full argument are removed.
		int i = db.delete("customStock", " stockId in (?) ", new String[]{stockId});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		// delete returns the number of rows removed, so this returns false when nothing matched.
		if (i <= 0) {
			delete = false;
		} else {
			delete = true;
		}
		return delete;
	}

	/**
	 * 删除所有股票
	 * @throws android.database.SQLException
	 */
	public void deleteAllStocks() throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// This is the same sequence reset and delete as in saveMyStocks, without inserting new
		// rows, so the next saved stock can get id 1.
		db.execSQL("update sqlite_sequence set seq=0 where name='customStock'");
		db.execSQL("delete from customStock");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

}
