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
	/** 注册本接收器的自选股界面；传给 onReceive 的 Context 不是注册它的界面 */
	private TabStockActivity owner;

	public MyBroadcastReceiver() {
	}

	public MyBroadcastReceiver(TabStockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		requestCode = intent.getIntExtra(TabStockActivity.CHANGE, 0);
		if (requestCode == TabStockActivity.CLICKREFRESHCODE && owner != null) {
			owner.initAPP();
		}
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

}
