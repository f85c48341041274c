package com.taldaro.android.stock.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldaro.android.stock.activity.TabStockActivity;

/**
 * 接收自选股刷新广播（android.intent.action.STOCK_REFRESH），记下其 change 值作为请求码，
 * 由注册它的界面在 onResume 时处理；101 表示立即刷新正在显示的自选股
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

	private int requestCode = 0;
	private TabStockActivity activity;// 注册它的自选股界面（onReceive 收到的 Context 不一定是它）

	public MyBroadcastReceiver() {
	}

	public MyBroadcastReceiver(TabStockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		requestCode = intent.getIntExtra(TabStockActivity.CHANGE, 0);
		if (requestCode == TabStockActivity.CLICKREFRESHCODE && activity != null) {
			activity.initAPP();
		}
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

}
