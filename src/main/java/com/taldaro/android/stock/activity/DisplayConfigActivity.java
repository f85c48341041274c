/*
 * Colour-scheme setting that picks red-for-rise or green-for-rise. Each choice is written right
 * away as the boolean "redrise" preference and shown by one of two check images. When the screen
 * is left by the back button view, the back key or a rightward fling, redRiseChanged compares the
 * current choice with the value at opening. Only if they differ does it broadcast refreshes to the
 * stock and rank screens. Touches on the window decor are also fed to a GestureDetector so the
 * fling can be detected.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.taldaro.android.stock.util.NetWork;

/**
 * 显示设置界面
 * 
 */
public class DisplayConfigActivity extends Activity implements
		GestureDetector.OnGestureListener {
	private GestureDetector mGestureDetector;
	private ImageView img_red_rise;
	private ImageView img_green_rise;
	/**
	 * Current choice, updated and saved on every change, so it already matches the preference.
	 */
	private boolean red_rise = true;
	/**
	 * Choice at opening; a round trip such as red to green and back to red sends no broadcast.
	 */
	private boolean default_red_rise;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display);
		mGestureDetector = new GestureDetector(this, this);
		// Returning false lets touches still reach the views; the detector only observes them.
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		img_red_rise = (ImageView) findViewById(R.id.img_red_rise);
		img_green_rise = (ImageView) findViewById(R.id.img_green_rise);

		red_rise=NetWork.red_rise(this);
		default_red_rise = red_rise;
		// Only the image for the stored choice is made visible here.
		if (red_rise) {
			img_red_rise.setVisibility(View.VISIBLE);
		} else {
			img_green_rise.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 返回上一界面
	 * 
	 * @param v
	 */
	public void goBack(View v) {
		redRiseChanged();
		finish();
	}

	/**
	 * 选择红涨绿跌
	 * 
	 * @param v
	 */
	public void redRise(View v) {
		// The guard skips the write when red is already chosen; commit writes the preference
		// synchronously before the images switch.
		if (red_rise == false) {
			SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("redrise", true);
			editor.commit();
			img_red_rise.setVisibility(View.VISIBLE);
			img_green_rise.setVisibility(View.GONE);
			red_rise = true;
		}
	}

	/**
	 * 选择红跌绿涨
	 * 
	 * @param v
	 */
	public void greenRise(View v) {
		// Mirror of redRise: stores false and swaps which check image is visible.
		if (red_rise == true) {
			SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("redrise", false);
			editor.commit();
			img_red_rise.setVisibility(View.GONE);
			img_green_rise.setVisibility(View.VISIBLE);
			red_rise = false;
		}
	}

	/**
	 * 跳转到资讯字号设置界面
	 * 
	 * @param v
	 */
	public void textSize(View v) {
		startActivity(new Intent(this, TextSizeActivity.class));
	}

	/**
	 * 颜色设置改变时通知个股和排行界面刷新
	 */
	public void redRiseChanged() {
		Log.i("tof", default_red_rise==true?"yes":"no");
		Log.i("tof2", red_rise==true?"yes":"no");
		// Example: opened with red (true) and left with green (false), so the values differ and
		// both refresh broadcasts go out.
		if (default_red_rise != red_rise) {

			Intent intent = new Intent();
			intent.setAction("android.intent.action.STOCK_REFRESH");
			// The stock tab gets CLICKREFRESHCODE, and the rank screen gets a plain RANK_REFRESH.
			intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.CLICKREFRESHCODE);
			sendBroadcast(intent);
			
			Intent rank_intent=new Intent();
			rank_intent.setAction("android.intent.action.RANK_REFRESH");
			sendBroadcast(rank_intent);
			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed after the check and finish; other keys return false instead of calling
		// super.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			redRiseChanged();
			finish();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling counts only if it moves right by more than 200 px, drifts under 150 px
		// vertically and has horizontal speed above 100. For example, x moving from 50 to 300
		// gives 250, which passes.
		if ((e2.getX() - e1.getX()) > 200
				&& (Math.abs(e2.getY() - e1.getY()) < 150)
				&& (Math.abs(velocityX) > 100)) {
			redRiseChanged();
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		}

		// Every fling is reported as handled, whether or not it closed the screen.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}
}
