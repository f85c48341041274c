/*
 * Registers a new account from the nickname, password and email fields. A tap on the finish button
 * validates the fields on the main thread, then register() posts them to the server on a
 * background thread, with the password hashed by NetWork.Md5 first. On success the returned uid,
 * the nickname and the hashed password go into shared preferences, NetWork.cy_login is called and
 * isLogin is set. After that, the back button broadcasts STOCK_REFRESH with UPLOADCODE before
 * closing, while a rightward swipe closes the screen without that broadcast.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.taldaro.android.stock.util.NetWork;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements GestureDetector.OnGestureListener,View.OnClickListener{
	/**
	 * Set on the worker thread after a successful registration and read by the back button on the
	 * main thread.
	 */
	private boolean isLogin = false;
	private ProgressDialog progressDialog;
	private GestureDetector mGestureDetector;
	private EditText et_user_name,et_user_password,et_email;
	/**
	 * Field values captured by registerCY on the main thread for register() to use on the worker
	 * thread.
	 */
	private String s_nickname, s_password, s_email;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		mGestureDetector = new GestureDetector(this,this);  

		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);  
				return false;
			}
		});
		
		ImageButton btn_back = (ImageButton)findViewById(R.id.btn_back);
		Button btn_register = (Button)findViewById(R.id.btn_finish);
		btn_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		
		et_user_name = (EditText)findViewById(R.id.et_user_name);
		et_user_password = (EditText)findViewById(R.id.et_user_password);
		et_email = (EditText)findViewById(R.id.et_email);
	}
	@Override
	public void onClick(View v) {
		// The button is disabled only while this method runs; registration continues on its own
		// thread after it returns, so the button is enabled again before the request finishes.
		v.setEnabled(false);
		if (v.getId() == R.id.btn_finish){
			registerCY();
		} else {
			if(isLogin){
				Intent intent = new Intent();
				intent.setAction("android.intent.action.STOCK_REFRESH");
				intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.UPLOADCODE);
				sendBroadcast(intent);
			}
			finish();
		}
		v.setEnabled(true);
	}
	private void registerCY() {
		// Zero means no error, since resource ids are nonzero; fields are checked nickname, then
		// password, then email, and only the first empty one is reported.
		int err_hit = 0;
		s_nickname = et_user_name.getText().toString();
		s_email = et_email.getText().toString();
		s_password = et_user_password.getText().toString();
		if(TextUtils.isEmpty(s_nickname)){
			err_hit = R.string.please_enter_nickname;
		}
		else if (TextUtils.isEmpty(s_password)) {
			err_hit = R.string.please_enter_password;
		}
		else if (TextUtils.isEmpty(s_email)) {
			err_hit = R.string.please_enter_email;
		}
		if(err_hit > 0){
			Toast.makeText(this, err_hit, Toast.LENGTH_SHORT).show();
		} else {
			progressDialog.show();
			// Keeps the network request off the main thread while the progress dialog stays up.
			new Thread(new Runnable() {
				@Override
				public void run() {
					register();
				}
			}).start();
		}
	}
	
	// Runs on a worker thread; UI updates are posted back to the main thread, on failure too.
	private void register() {
		// Stays register_failure unless the server replies with ret 0; an exception thrown before
		// that check, from the request or from parsing the JSON, also leaves it.
		int register_hit = R.string.register_failure;
		try {
			String md5_pw = NetWork.Md5(s_password);
			// 昵称、邮箱和密码放在表单中提交（已编码），不出现在地址里
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("nickname", s_nickname));
			params.add(new BasicNameValuePair("email", s_email));
			params.add(new BasicNameValuePair("password", md5_pw));
			String result = NetWork.getData(this, "http://cy.stockportal.example/api.php?mod=user&code=reg", params);
			JSONObject root = new JSONObject(result);
			
			if(root.getInt("ret") == 0){
				register_hit = R.string.register_success;
				int uid = root.getJSONObject("data").getInt("uid");
				
				SharedPreferences sp = getSharedPreferences("com.taldaro.android.stock", 
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor =  sp.edit();
				editor.putInt("uid", uid);
				editor.putString("nickname", s_nickname);
				// The stored password is the hash, the same value that was sent to the server.
				editor.putString("password", md5_pw);
				editor.commit();
				// Runs after commit, so the uid, nickname and password are already saved when the
				// login call starts.
				NetWork.cy_login(this);
				isLogin = true;
			}
	    } catch (Exception e) {
			e.printStackTrace();
	    }
		// Copied into a final local so the UI-thread runnable can read it.
		final int hit = register_hit;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				Toast.makeText(RegisterActivity.this, hit, Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// More than 200 px to the right, under 150 px vertical drift and horizontal speed above
		// 100 closes the screen; unlike the back button, this path sends no STOCK_REFRESH
		// broadcast.
		if ((e2.getX() - e1.getX() > 200) && 
                (Math.abs(e2.getY() - e1.getY()) < 150) && 
                (Math.abs(velocityX) > 100)){  
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
