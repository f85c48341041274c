/*
 * Main tab container with four tabs: stocks, news, ranking and settings. The starting tab depends
 * on whether an auth code is stored. Tapping the tab that is already current broadcasts that tab's
 * refresh action. A Timer, rescheduled by refresh() whenever the rate changes, drives periodic
 * stock and rank refresh broadcasts. The receiver for REFRESH_RATE_CHANGED, refresh_rate and timer
 * work together as one state: a new rate replaces the running timer, and onDestroy cancels it.
 */
package com.taldaro.android.stock.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.taldaro.android.stock.util.NetWork;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面，以TabHost切换各功能页，并按设置的频率定时刷新
 * 
 */
public class MainActivity extends TabActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Static so the tab touch listeners can read the current tab.
	 */
	private static TabHost tabHost;
	private RefreshReceiver receiver;
	private Timer timer;
	/**
	 * Refresh period in seconds; zero or less means no automatic refresh.
	 */
	private int refresh_rate=0;

	/**
	 * Timer ticks arrive here as messages and are handled on the thread that built this activity.
	 * obtainMessage leaves arg1 at 0, so every tick passes the check and sends both broadcasts.
	 */
	final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1==0){
			Intent intent=new Intent();
			intent.setAction("android.intent.action.STOCK_REFRESH");
			intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.CLICKREFRESHCODE);
			sendBroadcast(intent);
			
			Intent intent2=new Intent();
			intent2.setAction("android.intent.action.RANK_REFRESH");
			sendBroadcast(intent2);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		tabHost = getTabHost();
		createTabView("tab1", R.drawable.tab1, new Intent(this,
				TabStockActivity.class));
		createTabView("tab2", R.drawable.tab2, new Intent(this,
				NewsActivity.class));
		createTabView("tab3", R.drawable.tab3, new Intent(this,
				RankActivity.class));
		createTabView("tab4", R.drawable.tab4, new Intent(this,
				ConfigActivity.class));

		// With no auth code the news tab (index 1) opens first; otherwise the stock tab (index 0)
		// does.
		String usercode = NetWork.getAuthCode(this);
		if (TextUtils.isEmpty(usercode)) {
			tabHost.setCurrentTab(1);
		} else {
			tabHost.setCurrentTab(0);
		}

		receiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.REFRESH_RATE_CHANGED");
		registerReceiver(receiver, filter);
		
		// The rate is loaded before the first refresh() so the timer starts with the stored
		// setting.
		refresh_rate=NetWork.refresh(this);
		refresh();
	}

	@Override
	protected void onDestroy() {
		// 界面销毁时停止定时刷新并注销广播接收器
		if(timer!=null){
			timer.cancel();
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void createTabView(String tabId, int resid, Intent tabIntent) {
		RelativeLayout tabIndicator = (RelativeLayout) LayoutInflater.from(
				this).inflate(R.layout.tab_indicator,
				tabHost.getTabWidget(), false);

		// The indicator layout's first child is used as the tab's button.
		Button bt = (Button) tabIndicator.getChildAt(0);
		// 再次点击当前所在的Tab时发送刷新广播
		switch (resid) {
		case R.drawable.tab1:
			bt.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// This listener runs before the tab switch, so the check sees the tab current
					// before this tap, and only a re-tap refreshes. Returning false keeps normal
					// tab selection working.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (tabHost.getCurrentTab() == 0) {
							Intent intent=new Intent();
							intent.setAction("android.intent.action.STOCK_REFRESH");
							intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.CLICKREFRESHCODE);
							sendBroadcast(intent);
						}
					}
					return false;
				}
			});
			break;
		case R.drawable.tab2:
			bt.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (tabHost.getCurrentTab() == 1) {
							Intent intent=new Intent();
							intent.setAction("android.intent.action.NEWS_REFRESH");
							sendBroadcast(intent);
						}
					}
					return false;
				}
			});
			break;
		case R.drawable.tab3:
			bt.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (tabHost.getCurrentTab() == 2) {
							Intent intent=new Intent();
							intent.setAction("android.intent.action.RANK_REFRESH");
							sendBroadcast(intent);
						}
					}
					return false;
				}
			});
			break;
		default:
			break;
		}

		// The tag holds the drawable resource id that changeTab later maps back to a tab index.
		bt.setTag(resid);
		bt.setBackgroundResource(resid);
		tabHost.addTab(tabHost.newTabSpec(tabId).setIndicator(tabIndicator)
				.setContent(tabIntent));
	}

	/**
	 * 改变当前Tab，传入的View带有Tag
	 * 
	 * @param view
	 */
	public void changeTab(View view) {
		if (view.getTag() != null) {
			// The tag is turned back into an int and matched against the drawable ids; any other
			// value leaves the tab unchanged.
			int tabFlag = Integer.parseInt(view.getTag().toString());
			switch (tabFlag) {
			case R.drawable.tab1:
				tabHost.setCurrentTab(0);
				break;
			case R.drawable.tab2:
				tabHost.setCurrentTab(1);
				break;
			case R.drawable.tab3:
				tabHost.setCurrentTab(2);
				break;
			case R.drawable.tab4:
				tabHost.setCurrentTab(3);
				break;
			}
		}
	}

	public class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which stops automatic refresh; an unchanged rate leaves the
			// running timer alone.
			int refresh_rate=intent.getIntExtra("refresh_rate", 0);
			if(refresh_rate==MainActivity.this.refresh_rate){
				
			}else{
				MainActivity.this.refresh_rate=refresh_rate;
				refresh();
			}
			
		}
	}
	
	/**
	 * 按刷新频率（秒）重新启动定时刷新，频率为0时不刷新
	 */
	public void refresh(){
		// A cancelled Timer cannot take new tasks, so the old one is stopped and a new daemon
		// Timer is created for each rate.
		if(timer!=null){
			timer.cancel();
		}
		if(refresh_rate<=0){
			
		}else{
			timer=new Timer(true);
			// Example: a rate of 5 gives a first tick after 5000 ms and then one every 5000 ms.
			// The long multiply avoids int overflow for large rates.
			timer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					mHandler.sendMessage(mHandler.obtainMessage());
				}
			},refresh_rate*1000L,refresh_rate*1000L);
		}
		
	}

}
