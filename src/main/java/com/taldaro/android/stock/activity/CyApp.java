/*
 * Application start-up that installs a process-wide crash handler and then refreshes the local
 * stock list. The crash handler logs the stack trace and kills the process. The refresh needs an
 * active network and runs only when today's formatted date differs from the stored lastTimeUpdate
 * preference. A background thread downloads a script-style text, reshapes it into JSON and upserts
 * each entry into the Stock table inside one transaction.
 */
package com.taldaro.android.stock.activity;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.StocksDataBaseOpenHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 应用级Application
 * 
 */
public class CyApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Covers every thread: the stack trace is logged at info level under the "cyapp" tag, then
		// the process is killed and exit code 10 requested.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Writer writer = new StringWriter();
				PrintWriter pw = new PrintWriter(writer);
				ex.printStackTrace(pw);
				String errorresult = writer.toString();
				Log.i("cyapp", errorresult);

				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		});

		updateCYStock();
	}

	/**
	 * 更新股票
	 */
	private void updateCYStock() {
		// With no active network only a toast is shown and the whole update is skipped until the
		// next start.
		if (NetWork.checkActiveNetwork(this) == false) {
				Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT)
						.show();
		} else {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			// Dates compare as yyyy-MM-dd strings, so a missing preference (default empty) always
			// differs and triggers the download.
			String nowTime = sdf.format(new Date());
			SharedPreferences preferences = getSharedPreferences(
					"com.taldaro.android.stock", MODE_PRIVATE);
			String lastTimeUpdate = preferences.getString("lastTimeUpdate",
					"");
			if (!nowTime.equals(lastTimeUpdate)) {
				// 获取股票
				new Thread() {
					public void run() {
						super.run();
						String dataResult = NetWork
								.getData("http://stocks.example/common/aigushequ/aigustocks.js");
						// A null or empty response skips parsing and leaves the table untouched.
						if (!TextUtils.isEmpty(dataResult)) {
							// 数据形如 "aigustocks=[...]"，转换为JSON对象
							dataResult = "{"
									+ dataResult.replaceFirst("=", ":") + "}";
							// The reshaped text has an unquoted key, which org.json's lenient
							// parser accepts. Only the first '=' is replaced, so later '='
							// characters in the data stay unchanged.
							JSONObject dataJsonObject;
							SQLiteDatabase db = null;
							try {
								dataJsonObject = new JSONObject(dataResult);
								JSONArray dataArray = dataJsonObject
										.getJSONArray("aigustocks");

								StocksDataBaseOpenHelper dbHelper = new StocksDataBaseOpenHelper(
										CyApp.this);
								db = dbHelper
										.getWritableDatabase();
								// One transaction for all rows makes the batch insert fast and
								// lets a failure discard every row together.
								db.beginTransaction();
								for (int i = 0; i < dataArray.length(); i++) {
									JSONObject beanObj = (JSONObject) dataArray
											.get(i);

									// Fields F1 to F4 map to the four columns; a missing field
									// makes getString throw JSONException.
									ContentValues values = new ContentValues(4);
									values.put("stockId",
											beanObj.getString("F1"));
									values.put("stockCode",
											beanObj.getString("F2"));
									values.put("stockName",
											beanObj.getString("F3"));
									values.put("stockAbbr",
											beanObj.getString("F4"));
									// On a constraint conflict the existing row is replaced, so a
									// repeat download updates rows instead of failing.
									db.insertWithOnConflict("Stock", null,
											values,
											SQLiteDatabase.CONFLICT_REPLACE);
								}

								// A JSONException inside the loop skips this, so finally ends
								// the transaction uncommitted.
								db.setTransactionSuccessful();
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								// db stays null when parsing fails before the database is opened.
								// endTransaction rolls back unless the transaction was marked
								// successful.
								if (db != null) {
									db.endTransaction();
									db.close();
								}
							}
						}
					};
				}.start();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
