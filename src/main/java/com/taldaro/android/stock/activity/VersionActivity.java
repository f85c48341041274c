package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 版本信息界面
 */
public class VersionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
	}

	public void goBack(View v) {
		finish();
	}

}
