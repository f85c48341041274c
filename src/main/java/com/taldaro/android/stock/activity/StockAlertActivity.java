/*
 * Shows one stock's name, latest price and change rate, and lets the user switch its announcement
 * and research-report alerts on or off. initUI takes the PriceBean from the intent, builds the
 * views and creates the progress dialog, and then initAPP shows that dialog and starts mTasks on a
 * new thread. That thread loads the two flags from the server, and the save button starts
 * mSaveSettingTasks, which sends the switch states back. Both worker threads only write fields
 * (isAlert4Anno, isAlert4Rep, isLoad, isSave), then post a message whose what code (0 for load, 1
 * for save) tells mHandler which result to apply on the main thread. A rightward fling closes the
 * screen.
 */
package com.taldaro.android.stock.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.view.SlipButton;

import org.json.JSONObject;

/**
 * 个股预警界面
 */
public class StockAlertActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnClickListener {

	private static final String AIGU = "爱股快信";
	private static final String AIGU_URL = "http://www.quotes.example/node_21864.htm";
	private GestureDetector mGestureDetector;
	private SlipButton slipButton_anno, slipButton_report;
	private boolean isAlert4Anno = true;// 公告预警，ggFlag为1时为true,否则为false
	private boolean isAlert4Rep = true;// 研报预警，ybFlag为1时为true,否则为false
	/**
	 * Set in initUI before any thread starts, and both worker tasks read its full id, so it must
	 * be non-null by then.
	 */
	private PriceBean bean = null;// 当前显示的个股
	private ProgressDialog progressDialog = null;
	private boolean isSave = false;// 保存预警设置是否成功
	private boolean isLoad = false;// 获取预警设置是否成功

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Dismissed before the switch, so the dialog closes for both load and save results.
			progressDialog.dismiss();
			switch (msg.what) {
			case 0:
				// On a failed load the switches still get set, showing the flags' initial true
				// values.
				slipButton_anno.setCheck(isAlert4Anno);
				slipButton_report.setCheck(isAlert4Rep);
				if (!isLoad) {
					Toast.makeText(StockAlertActivity.this, "获取预警设置失败",
							Toast.LENGTH_SHORT).show();
				}
				removeCallbacks(mTasks);
				break;
			case 1:
				String sucess = getString(R.string.save_sucess);
				String failure = getString(R.string.save_failure);
				Toast.makeText(StockAlertActivity.this, isSave ? sucess
						: failure, Toast.LENGTH_SHORT).show();
				removeCallbacks(mSaveSettingTasks);
				break;
			}
		}
	};

	/**
	 * Runs on a plain background thread, whose Looper quits once its Toasts have had time to show,
	 * so the thread ends.
	 */
	private Runnable mTasks = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			getStocksPushData();
			// Sent only after getStocksPushData returns, so the flag fields are written before the
			// handler reads them.
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			mHandler.sendMessage(msg);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	private Runnable mSaveSettingTasks = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();
			// Each flag is "0" unless its switch is checked; with announcements on and reports off
			// this sends ggFlag "1" and ybFlag "0".
			String ggFlag = "0", ybFlag = "0";
			if (slipButton_anno.isChecked()) {
				ggFlag = "1";
			}
			if (slipButton_report.isChecked()) {
				ybFlag = "1";
			}
			// The result is kept in isSave, which the handler reads when it gets what == 1.
			isSave = NetWork.saveAlertSetting(bean.getFullId(), ggFlag, ybFlag,
					StockAlertActivity.this);
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_alert);
		// initUI must run first: initAPP shows the dialog that initUI creates, and mTasks reads
		// the bean that initUI loads.
		initUI();
		initAPP();
	}

	/**
	 * 把onTouch事件交给手势类处理
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the detector before normal dispatch, so a fling is seen even over
		// child views, while the super call still delivers the event to them.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void initUI() {
		mGestureDetector = new GestureDetector(this, this);

		bean = (PriceBean) getIntent().getExtras().get(StockDetailActivity.PRICE_BEAN);

		TextView tv_info = (TextView) findViewById(R.id.tv_stock_info);
		// With name "X", price 10.5 and rate 2.3 this reads "X \t 最新价:10.5   涨跌幅:2.3%".
		tv_info.setText(bean.getName() + " \t 最新价:" + bean.getNowPrice()
				+ "   涨跌幅:" + bean.getRate() + "%");

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		Button btn_finish = (Button) findViewById(R.id.btn_finish);
		btn_back.setOnClickListener(this);
		btn_finish.setOnClickListener(this);

		slipButton_anno = (SlipButton) findViewById(R.id.slip_btn_anno);
		slipButton_report = (SlipButton) findViewById(R.id.slip_btn_report);

		// 给提示中的爱股快信添加超链接
		TextView tv_hint = (TextView) findViewById(R.id.tv_download_hint);
		String hint = tv_hint.getText().toString();
		Spannable ss = new SpannableString(hint);
		// The span covers the label's first occurrence; if it starts at index 5, the
		// four-character label gives end 9. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
		// out of the link.
		int start = hint.indexOf(AIGU);
		int end = start + AIGU.length();
		ss.setSpan(new URLSpan(AIGU_URL), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.BLUE), start, end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_hint.setText(ss);
		tv_hint.setMovementMethod(LinkMovementMethod.getInstance());// 允许点击

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
	}

	private void initAPP() {
		// Shown before the thread starts; mHandler dismisses it when the load message arrives.
		progressDialog.show();
		new Thread(mTasks).start();
	}

	/**
	 * 获取个股预警信息
	 */
	protected void getStocksPushData() {
		try {
			String url = "http://cy.quotes.example/api.php?mod=stock&code=get_push_settings&secuCode=" + bean.getFullId();
			String s_json = NetWork.getResponse(this, url, 3);
			// A reply such as {"ret":0,"data":{"ggFlag":"1","ybFlag":"0"}} sets the announcement
			// flag true, the report flag false, and isLoad true.
			JSONObject root = new JSONObject(s_json);
			// Any ret other than 0 leaves both flags at their defaults, and any parse or network
			// error is logged; either way isLoad stays false and the handler says so.
			if (root.getInt("ret") == 0) {
				JSONObject data = root.getJSONObject("data");
				isAlert4Anno = "1".equals(data.getString("ggFlag")) ? true
						: false;
				isAlert4Rep = "1".equals(data.getString("ybFlag")) ? true
						: false;
				isLoad = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Only btn_back and btn_finish register this listener, so any other id here is the back
		// button.
		if (v.getId() == R.id.btn_finish) {// 保存设置开关状态
			saveAlertSetting();
		} else {// 点击返回键，直接关闭并返回
			finish();
		}
	}

	/**
	 * 保存预警设置
	 */
	private void saveAlertSetting() {
		// Closing a dialog that is still up before showing it again means each save starts from a
		// fresh show.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog.show();
		new Thread(mSaveSettingTasks).start();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Closes on a move of more than 200 px to the right, with vertical drift under 150 px and
		// horizontal speed over 100 px/s; for example 50→300 in x with 40 px drift at 800 px/s
		// closes, but 160 px drift does not.
		if (e2.getX() - e1.getX() > 200
				&& Math.abs(e2.getY() - e1.getY()) < 150
				&& Math.abs(velocityX) > 100) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		// Reports the fling as handled whether or not the screen closed.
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
