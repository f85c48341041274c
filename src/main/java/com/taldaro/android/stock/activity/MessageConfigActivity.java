package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.view.SlipButton;

/**
 * 消息设置界面：公告、研报提醒开关，离开时保存
 */
public class MessageConfigActivity extends Activity {

	private SlipButton slip_btn_anno, slip_btn_report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_config);
		SharedPreferences sp = getSharedPreferences(NetWork.USERSP, MODE_PRIVATE);
		slip_btn_anno = (SlipButton) findViewById(R.id.slip_btn_anno);
		slip_btn_report = (SlipButton) findViewById(R.id.slip_btn_report);
		slip_btn_anno.setCheck(sp.getBoolean(NetWork.ANNOUNCEMENT, true));
		slip_btn_report.setCheck(sp.getBoolean(NetWork.REPORT, true));
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getSharedPreferences(NetWork.USERSP, MODE_PRIVATE).edit();
		editor.putBoolean(NetWork.ANNOUNCEMENT, slip_btn_anno.isChecked());
		editor.putBoolean(NetWork.REPORT, slip_btn_report.isChecked());
		editor.commit();
	}

	public void goBack(View v) {
		finish();
	}

}
