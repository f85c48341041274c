/*
 * Settings screen that shows whether a user is logged in and offers one button that either starts
 * login or confirms logout, plus launchers for the other settings screens. The username field is
 * the shared state. initUI, onResume and onActivityResult read it from NetWork.getUSERNAME, and
 * the logout confirmation clears it. login() uses it to pick its branch, so it must match the
 * stored login before each click. After a logout it broadcasts a stock refresh, and the back key
 * asks before ending the whole process.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.taldaro.android.stock.util.NetWork;

/**
 * 设置界面
 * 
 */
public class ConfigActivity extends Activity {

	/**
	 * Request code passed to startActivityForResult in login and matched again in
	 * onActivityResult.
	 */
	public static final int LOGIN = 101;
	private TextView tv_is_logined;
	private TextView tv_login_id;
	private TextView tv_check;
	/**
	 * Cached login name, where null or empty means logged out; login() branches on this value
	 * rather than re-reading storage.
	 */
	private String username;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		initUI();
	}

	/**
	 * 初始化控件
	 */
	private void initUI() {
		tv_is_logined = (TextView) findViewById(R.id.is_logined);
		tv_login_id = (TextView) findViewById(R.id.login_id);
		tv_check = (TextView) findViewById(R.id.tv_check);
		
		// The same three labels are set here, in onResume and after a login result, so each place
		// must switch all of them together.
		username = NetWork.getUSERNAME(this);
		if (TextUtils.isEmpty(username)) {
			tv_is_logined.setText("未登录");
			tv_login_id.setText(getString(R.string.id, ""));
			tv_check.setText("登录");
		} else {
			tv_is_logined.setText("已登录");
			tv_login_id.setText(getString(R.string.id, username));
			tv_check.setText("退出");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume so a login or logout made on another screen shows here and
		// login() takes the right branch.
		username = NetWork.getUSERNAME(this);
		if (TextUtils.isEmpty(username)) {
			tv_is_logined.setText("未登录");
			tv_login_id.setText(getString(R.string.id, ""));
			tv_check.setText("登录");
		} else {
			tv_is_logined.setText("已登录");
			tv_login_id.setText(getString(R.string.id, username));
			tv_check.setText("退出");
		}
	}

	/**
	 * 跳转到搜索个股界面
	 * 
	 * @param v
	 */
	public void searchStock(View v) {
		Intent intent = new Intent(this, SearchStockActivity.class);
		startActivity(intent);
	}

	/**
	 * 登录
	 * 
	 * @param v
	 */
	public void login(View v) {
		// Logged out opens LoginActivity for a result; logged in asks for confirmation before
		// logging out.
		if (TextUtils.isEmpty(username)) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, LOGIN);
		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.logouting)
					.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears the stored login through NetWork, then empties the
									// cached name so the next click of the same button starts a
									// login.
									NetWork.cy_empty(ConfigActivity.this);
									username = "";
									tv_is_logined.setText("未登录");
									tv_login_id
											.setText(getString(R.string.id, ""));
									tv_check.setText("登录");
									dialog.dismiss();
									// Tells the stock tab to reload with REFRESHCODE, since its
									// content depends on who is logged in.
									Intent intent = new Intent();
									intent.setAction("android.intent.action.STOCK_REFRESH");
									intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.REFRESHCODE);
									sendBroadcast(intent);
								}
							})
					.setNegativeButton(getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * 跳转到个股界面刷新设置界面
	 * 
	 * @param v
	 */
	public void refresh(View v) {
		Intent intent = new Intent(this, RefreshConfigActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到显示设置界面
	 * 
	 * @param v
	 */
	public void display(View v) {
		Intent intent = new Intent(this, DisplayConfigActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到消息设置界面
	 * 
	 * @param v
	 */
	public void message(View v) {
		Intent intent = new Intent(this, MessageConfigActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转股票推荐界面
	 * 
	 * @param v
	 */
	public void recommend(View v) {
		Intent intent = new Intent(this, RecommendActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到版本更新界面
	 * 
	 * @param v
	 */
	public void version(View v) {
		Intent intent = new Intent(this, VersionActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK login changes the labels, and a cancelled login leaves them as they
		// were; the name is re-read from NetWork, not taken from data.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case LOGIN:
				username = NetWork.getUSERNAME(this);
				tv_is_logined.setText("已登录");
				tv_login_id.setText(getString(R.string.id, username));
				tv_check.setText("退出");
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 按返回键时弹出退出确认对话框，确认则结束进程
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity never finishes by default and only
		// the dialog's buttons act.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog dialog;
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alert_dialog_exit)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming kills the whole process instead of finishing this
									// activity.
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			dialog.show();
			break;
		default:
			// Keys other than back get the default handling.
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
