package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 应用推荐界面
 */
public class RecommendActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
	}

	public void goBack(View v) {
		finish();
	}

}
