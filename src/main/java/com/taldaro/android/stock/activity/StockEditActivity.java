/*
 * Edits the shared watch list NetWork.MYSTOCKS. Rows can be dragged to reorder, moved to the top,
 * deleted on the server, or opened on the detail or alert screen. StockEditAdapter is built over
 * MYSTOCKS itself, so its remove and insert calls change the shared list. Each change sets
 * isChange, and leaving by the finish button or the back key then broadcasts STOCK_REFRESH so a
 * listening screen can reload. A delete stores the row's bean in delBean and runs mDelStockTasks
 * on a new thread. That thread records the server result in isDel and posts what == 1 to
 * MyHandler, which removes the row on the main thread.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.MyBroadcastReceiver;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.SqlService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自选股编辑界面
 */
public class StockEditActivity extends Activity implements GestureDetector.OnGestureListener {

	public static final int SEARCH_REQUESTCODE_4_EDIT = 21;// 添加自选股请求SearchActivity对应编码
	private StockEditAdapter adapter;
	private GestureDetector mGestureDetector;
	private DragSortListView dslv;
	private MyBroadcastReceiver myReceiver;
	private SqlService sqlService = new SqlService(this);
	/**
	 * Built during field initialization on the main thread, so its messages are handled there; it
	 * holds this activity only weakly.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Set to true by a drop, insertToTop, a successful delete, or a child result carrying
	 * change=true, and never reset.
	 */
	private boolean isChange = false;// list是否有变动
	private Context cxt = this;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_edit);
		initUI();
		// Needs initUI first, because the adapter is attached to dslv, which initUI looks up.
		showListItem();
	}

	/**
	 * 获取自选股信息，存入NetWork.MYSTOCKS
	 */
	protected void getStocksData() {
		String auth = NetWork.getAuthCode(this);
		// With no auth code the list comes from the local database, and a SQLException shows a
		// Toast instead of changing MYSTOCKS.
		if (TextUtils.isEmpty(auth)) {// 游客模式
			try {
				NetWork.MYSTOCKS = sqlService.findAllStock();
			} catch (SQLException e) {
				e.printStackTrace();
				Toast.makeText(cxt, R.string.sql_e_fail, Toast.LENGTH_SHORT)
						.show();
			}
		} else {// 登录模式

			try {
				String cy_stocks = "http://cy.quotes.example/api.php?mod=stock&code=stock_list";
				String jsonString = NetWork.getResponse(this, cy_stocks, 3);
				JSONObject jsonObj = new JSONObject(jsonString);
				int ret = jsonObj.getInt("ret");

				if (ret == 0) {
					JSONObject dataJsonObj = jsonObj.getJSONObject("data");
					JSONArray jsonArray = dataJsonObj.getJSONArray("info");
					List<PriceBean> list = new ArrayList<>();
					// An empty info array leaves MYSTOCKS as it was instead of clearing it, and
					// any JSON or network exception is only logged.
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							PriceBean bean = new PriceBean();
							String fullId = obj.getString("secuCode");
							bean.setFullId(fullId);
							// A secuCode of "AB123456" gives full id "AB123456" and code "123456".
							bean.setCode(fullId.substring(2));// 去掉前两位
							bean.setName(obj.getString("secuName"));
							list.add(bean);
						}
						NetWork.MYSTOCKS = list;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private Runnable mTasks = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			getStocksData();
			mHandler.sendMessage(mHandler.obtainMessage());
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	private void initAPP() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog.show();
		new Thread(mTasks).start();
	}

	/**
	 * 展示自选股列表，adapter已存在时调用notifyDataSetChanged刷新
	 */
	private void showListItem() {
		// The first call creates the adapter and attaches it. Later calls only notify, because the
		// adapter reads the list it was given.
		if (adapter == null) {
			adapter = new StockEditAdapter();
			dslv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 把onTouch事件交给手势类处理
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Lets the detector see every touch while the super call still dispatches it to the list
		// and its buttons.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void initUI() {
		mGestureDetector = new GestureDetector(this, this);
		Button btn_finish = (Button) findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The broadcast goes out only when the list changed, but the screen closes either
				// way.
				if (isChange) {
					sendBroadcast4Edit();
				}
				finish();
			}
		});
		dslv = (DragSortListView) findViewById(R.id.dslv_stock);
		dslv.setDropListener(onDrop);
		dslv.setRemoveListener(onRemove);
		dslv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // 点击item选中
		View header = LayoutInflater.from(cxt).inflate(
				R.layout.list_edit_header, null);
		// The header is added as not selectable, but it still takes list position 0. With one
		// header, tapping position 3 opens MYSTOCKS index 2.
		dslv.addHeaderView(header, null, false);
		dslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PriceBean bean = NetWork.MYSTOCKS.get(position
						- dslv.getHeaderViewsCount());
				Intent intent = new Intent(cxt, StockDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(StockDetailActivity.PRICE_BEAN, bean);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
	}

	/**
	 * 嵌套子Activity，在子Activity返回后，刷新数据
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any child returning RESULT_OK refreshes the rows, and only a true "change" extra updates
		// isChange, so an earlier change is never cleared.
		if (resultCode == Activity.RESULT_OK) {
			adapter.notifyDataSetChanged();
			if (data != null) {
				boolean b_change = data.getBooleanExtra("change", false);
				if (b_change) {
					isChange = b_change;
				}
			}
		}
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// ArrayAdapter's remove and insert each notify the list. Dragging from 0 to 2 over
			// [A,B,C,D] removes A, giving [B,C,D], then inserts it at 2, giving [B,C,A,D].
			if (from != to) {
				PriceBean bean = adapter.getItem(from);
				adapter.remove(bean);
				adapter.insert(bean, to);
				isChange = true;
			}
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {

		}
	};

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e2.getX() - e1.getX() > 200
				&& Math.abs(e2.getY() - e1.getY()) < 150
				&& Math.abs(velocityX) > 100) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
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

	/**
	 * 当list有变动时，发送广播通知首页。 Intent action:android.intent.action.STOCK_REFRESH
	 * Intent extra:change，值为12
	 */
	private void sendBroadcast4Edit() {
		// Goes to receivers registered for this action, with the CHANGE extra telling them the
		// list itself changed.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.STOCK_REFRESH");// 刷新动作
		intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.SORTCODE);// 刷新动作(改变自选股列表)
		sendBroadcast(intent);
		Log.i("editStock", "sendBroadcast");
	}

	// 按返回键时，若list有变动则发送广播
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The super call still handles BACK, so the activity closes normally after the broadcast.
		if (keyCode == KeyEvent.KEYCODE_BACK && isChange)
		{
			sendBroadcast4Edit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static with a WeakReference so that queued messages do not hold the activity in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<StockEditActivity> mActivity;

		public MyHandler(StockEditActivity activity) {
			mActivity = new WeakReference<StockEditActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			StockEditActivity activity = mActivity.get();

			switch (msg.what) {
			case 0:
				try {
					activity.showListItem();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					activity.progressDialog.dismiss();
				}

				removeCallbacks(activity.mTasks);
				break;
			// Result of mDelStockTasks: on success the bean is removed through the adapter, which
			// also updates MYSTOCKS and the rows. The finally block dismisses the dialog even if
			// that throws.
			case 1:
				try {
					if (activity.isDel) {// 删除自选股成功
						activity.adapter.remove(activity.delBean);
						activity.isChange = true;
					} else {
						Toast.makeText(activity.cxt, R.string.del_failure,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					activity.progressDialog.dismiss();
				}
				removeCallbacks(activity.mDelStockTasks);
				break;
			}
		}

	}

	/*
	 * 自选股编辑ListView适配器
	 */
	private class StockEditAdapter extends ArrayAdapter<PriceBean> {

		/**
		 * The list passed here is the one the adapter reads and edits, so row positions match
		 * MYSTOCKS indexes.
		 */
		public StockEditAdapter() {
			// layout 为复用的布局文件
			super(cxt, R.layout.stock_edit_item, NetWork.MYSTOCKS);
		}

		class StockEditHolder {
			ImageButton ibtn_delete, ibtn_alert, ibtn_top;
			TextView tv_name, tv_code;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (NetWork.MYSTOCKS == null || NetWork.MYSTOCKS.size() == 0
					|| NetWork.MYSTOCKS.size() - 1 < position) {
				return null;
			}

			final View view;
			if (convertView == null) {
				view = LayoutInflater.from(cxt).inflate(R.layout.stock_edit_item, parent,
						false);
			} else {
				view = convertView;
			}

			StockEditHolder holder;

			if (convertView == null) {// 第一次加载该行

				holder = new StockEditHolder();
				// id为自定义的组件ID
				ImageButton ibtn_delete = (ImageButton) view
						.findViewById(R.id.ibtn_delete);
				TextView tv_name = (TextView) view
						.findViewById(R.id.tv_stock_name);
				TextView tv_code = (TextView) view
						.findViewById(R.id.tv_stock_code);
				ImageButton ibtn_alert = (ImageButton) view
						.findViewById(R.id.ibtn_alert);
				ImageButton ibtn_top = (ImageButton) view
						.findViewById(R.id.ibtn_top);

				holder.ibtn_delete = ibtn_delete;
				holder.tv_name = tv_name;
				holder.tv_code = tv_code;
				holder.ibtn_alert = ibtn_alert;
				holder.ibtn_top = ibtn_top;
				view.setTag(holder);
			} else {// 此行已被存在，无需重新加载，提高行的加载速度
				holder = (StockEditHolder) view.getTag();
			}
			// 设3个按钮的点击响应

			final PriceBean bean = NetWork.MYSTOCKS.get(position);

			holder.ibtn_alert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The alert screen needs a logged-in user; with no auth code only a login hint
					// is shown.
					String auth = NetWork.getAuthCode(cxt);
					if (TextUtils.isEmpty(auth)) {
						Toast.makeText(StockEditActivity.this, R.string.cy_login_hint,
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(cxt,
								StockAlertActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable(StockDetailActivity.PRICE_BEAN, bean);
						intent.putExtras(bundle);
						startActivity(intent);
					}

				}
			});
			holder.ibtn_top.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertToTop(bean);
				}
			});
			holder.ibtn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog.show();
					// Assigned before the thread starts, because mDelStockTasks sends this bean to
					// the server and MyHandler later removes it.
					delBean = bean;
					new Thread(mDelStockTasks).start();
				}
			});

			holder.tv_code.setText(bean.getCode());
			holder.tv_name.setText(bean.getName());

			return view;
		}

		/**
		 * 把选中股票放在最前
		 */
		protected void insertToTop(PriceBean bean) {
			// Moving C to the top of [A,B,C] removes it and inserts it at 0, giving [C,A,B].
			remove(bean);
			insert(bean, 0);
			notifyDataSetChanged();
			isChange = true;
		}
	}

	private Runnable mDelStockTasks = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			// Written on the worker thread and read by MyHandler only after the what == 1 message
			// below is handled.
			isDel = NetWork.deleteStock(delBean, cxt);
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};
	private PriceBean delBean = null;
	private boolean isDel = false;
}
