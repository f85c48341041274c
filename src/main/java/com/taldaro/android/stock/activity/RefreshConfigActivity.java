/*
 * Lets the user pick one of three stock-refresh intervals, 0 (never), 30 or 60, shown by which of
 * three check images is visible. onCreate reads the current value through NetWork.refresh and
 * shows the matching image, and refresh_rate then holds the selection for the three refresh*
 * handlers. When the choice changes, each handler writes the value under "refresh" in the shared
 * preference file, swaps the images, updates refresh_rate and broadcasts REFRESH_RATE_CHANGED with
 * the new value under REFRESH_RATE. A rightward swipe closes the screen, as goBack does.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.taldaro.android.stock.util.NetWork;

public class RefreshConfigActivity extends Activity implements GestureDetector.OnGestureListener{
	/**
	 * Extra key that carries the new interval on the REFRESH_RATE_CHANGED broadcast.
	 */
	public static final String REFRESH_RATE = "refresh_rate";
	
	private ImageView img_refresh_60;
	private ImageView img_refresh_30;
	private ImageView img_refresh_never;
	private GestureDetector mGestureDetector;
	
	/**
	 * Currently selected interval; the handlers compare against it so that re-picking the same
	 * choice neither rewrites the preference nor broadcasts.
	 */
	private int refresh_rate = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refresh);
		mGestureDetector = new GestureDetector(this,this);  

		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false passes each touch on to the views, so taps on the options still
				// work while the detector watches for flings.
				mGestureDetector.onTouchEvent(event);  
				return false;
			}
		});
		img_refresh_never = (ImageView)findViewById(R.id.img_refresh_never);
		img_refresh_30 = (ImageView)findViewById(R.id.img_refresh_30);
		img_refresh_60 = (ImageView)findViewById(R.id.img_refresh_60);
		
		refresh_rate = NetWork.refresh(this);
		// A stored value other than 0, 30 or 60 matches no case, so no image is made visible here.
		switch(refresh_rate){
		case 0:
			img_refresh_never.setVisibility(View.VISIBLE);
			break;
		case 30:
			img_refresh_30.setVisibility(View.VISIBLE);
			break;
		case 60:
			img_refresh_60.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	public void goBack(View v){
		finish();
	}
	
	public void refreshNever(View v){
		if(refresh_rate != 0){
			SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock", 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor =  sp.edit();
			editor.putInt("refresh", 0);
			// commit writes synchronously, so the value is stored before the broadcast below goes
			// out.
			editor.commit();
			img_refresh_never.setVisibility(View.VISIBLE);
			img_refresh_30.setVisibility(View.GONE);
			img_refresh_60.setVisibility(View.GONE);
			refresh_rate = 0;
			Intent intent = new Intent();
			intent.putExtra(REFRESH_RATE, 0);
			intent.setAction("android.intent.action.REFRESH_RATE_CHANGED");
			sendBroadcast(intent);
		}
	}
	
	public void refresh30(View v){
		if(refresh_rate != 30){
			SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock", 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor =  sp.edit();
			editor.putInt("refresh", 30);
			editor.commit();
			img_refresh_never.setVisibility(View.GONE);
			img_refresh_30.setVisibility(View.VISIBLE);
			img_refresh_60.setVisibility(View.GONE);
			refresh_rate = 30;
			Intent intent = new Intent();
			intent.putExtra(REFRESH_RATE, 30);
			intent.setAction("android.intent.action.REFRESH_RATE_CHANGED");
			sendBroadcast(intent);
		}
	}
	
	public void refresh60(View v){
		if(refresh_rate != 60){
			SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock", 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor =  sp.edit();
			editor.putInt("refresh", 60);
			editor.commit();
			img_refresh_never.setVisibility(View.GONE);
			img_refresh_30.setVisibility(View.GONE);
			img_refresh_60.setVisibility(View.VISIBLE);
			refresh_rate = 60;
			Intent intent = new Intent();
			intent.putExtra(REFRESH_RATE, 60);
			intent.setAction("android.intent.action.REFRESH_RATE_CHANGED");
			sendBroadcast(intent);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Closes on a rightward swipe: e.g. start x 40 and end x 300 gives 260 > 200, which passes
		// if vertical drift is under 150 and horizontal speed is over 100. Other flings are still
		// reported as consumed.
		if ((e2.getX() - e1.getX() > 200) && 
                (Math.abs(e2.getY() - e1.getY()) < 150) && 
                (Math.abs(velocityX) > 100)){  
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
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
