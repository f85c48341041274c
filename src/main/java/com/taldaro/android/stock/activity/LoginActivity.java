package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldaro.android.stock.util.NetWork;

/**
 * 登录界面：登录成功后返回 RESULT_OK，并通知自选股界面上传本地自选股
 */
public class LoginActivity extends Activity {

	private EditText et_user_name, et_user_password;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		et_user_name = (EditText) findViewById(R.id.et_user_name);
		et_user_password = (EditText) findViewById(R.id.et_user_password);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
	}

	public void login(View v) {
		final String name = et_user_name.getText().toString();
		final String password = et_user_password.getText().toString();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.please_enter_nickname, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.please_enter_password, Toast.LENGTH_SHORT).show();
		} else {
			progressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 密码与注册时一样以 Md5 提交
					final boolean loginOK = NetWork.cy_login(LoginActivity.this, name, NetWork.Md5(password));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							if (loginOK) {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.STOCK_REFRESH");
								intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.UPLOADCODE);
								sendBroadcast(intent);
								setResult(RESULT_OK);
								finish();
							} else {
								Toast.makeText(LoginActivity.this, R.string.cy_login_fail, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();
		}
	}

	public void register(View v) {
		startActivity(new Intent(this, RegisterActivity.class));
	}

	public void goBack(View v) {
		finish();
	}

}
