/*
 * Shows a list of stocks from one of three sources, chosen by index: the server's hot-stock list,
 * recent stocks from SqlService, or a SqlService match on the search text. initAPP starts mTasks
 * on a new thread, which fills myStocks and sends message 0 to MyHandler on the main thread, where
 * showListViewItem hands the new list to StockAdapater. Each row's add button stores its position
 * and bean in itemIndex and addBean and starts mAddTasks; the result of NetWork.addStock becomes
 * isAdd, and message 1 then marks that row as added. Leaving through the back button or the back
 * key broadcasts STOCK_REFRESH with REFRESHCODE when isAdd is true.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.KeyboardUtil;
import com.taldaro.android.stock.util.MyBroadcastReceiver;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.SqlService;
import com.taldaro.android.stock.util.StockIsFavTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchStockActivity extends Activity implements
		GestureDetector.OnGestureListener {

	/**
	 * Source selector: R.id.rb_hot, R.id.rb_recent, or any other value for a search; the screen
	 * starts on the hot list.
	 */
	private int index = R.id.rb_hot;
	private ProgressDialog progressDialog = null;
	/**
	 * Replaced wholesale by the loader thread and never edited in place, so the list the adapter
	 * holds does not change until the adapter is notified.
	 */
	private List<PriceBean> myStocks = new ArrayList<PriceBean>();
	
	
	private StockAdapater stockAdapater;
	private EditText et_search;
	private ListView lv_stock;
	private GestureDetector mGestureDetector;
	private MyBroadcastReceiver myReceiver;
	private Context ctx;
	private Activity act;
	private SqlService sqlService = new SqlService(this);
	/**
	 * Created during field initialisation on the main thread, so its messages are handled there;
	 * it holds the activity only through a weak reference.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Adapter position of the row whose add button was tapped last, read by updateListViewItem.
	 */
	private int itemIndex = -1;
	private PriceBean addBean;// 点击添加时该行显示的股票
	/**
	 * Result of the most recent addStock call, so a later failed add clears an earlier success.
	 */
	private boolean isAdd = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_stock_search);

		initUI();
		initAPP();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on return only when myReceiver, registered for STOCK_REFRESH in initUI, reports
		// a nonzero request code.
		if(myReceiver.getRequestCode() != 0){
			initAPP();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initUI.
		unregisterReceiver(myReceiver);
	}

	static class MyHandler extends Handler {  
	    WeakReference<SearchStockActivity> mActivity;  
	  
	    public MyHandler(SearchStockActivity activity) {  
	        mActivity = new WeakReference<SearchStockActivity>(activity);  
	    }  
	  
	    @Override  
	    public void handleMessage(Message msg) {  
    		super.handleMessage(msg);  
	        SearchStockActivity activity = mActivity.get();  
	        // what 0 comes from the loader and 1 from the add task; in both cases the finally
	        // block dismisses the dialog even if updating the list throws.
	        switch (msg.what) {  
	            case 0: {  
	            	try{
						activity.showListViewItem();
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}finally{
	            		activity.progressDialog.dismiss();
	            		this.removeCallbacks(activity.mTasks);
	            	}
	                break;  
	            }
	            case 1: {  
	            	try{
	            		// The row is marked only when the add succeeded; on failure the button
	            		// keeps its current state.
	            		if(activity.isAdd){
	            			activity.updateListViewItem();
	            		}
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}finally{
	            		activity.progressDialog.dismiss();
	            		this.removeCallbacks(activity.mAddTasks);
	            	}
	                break;  
	            }  
	        }  
	    }  
	}
	
	private Runnable mTasks = new Runnable(){
		@Override
		public void run() {
			// Gives the worker thread its own Looper, which the Toast in getStockDataFromCYHot
			// needs when it is shown from this thread on failure.
			Looper.prepare();
			// 加载逐个进行：最后一个加载读到的是最新的选项与搜索词，它的列表最后写入
			synchronized (this) {
				getStockData();
			}
			// obtainMessage leaves what at 0, which selects the list refresh in MyHandler.
			mHandler.sendMessage(mHandler.obtainMessage());
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};
	private Runnable mAddTasks = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			// Reads addBean when the thread runs, so a second tap before this point changes which
			// stock is added.
			isAdd = NetWork.addStock(addBean, SearchStockActivity.this);
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};
	
	protected void getStockData() {
		// Reads index at load time, so a load reflects whichever source was selected when it ran.
		switch(index){
		case R.id.rb_hot:
			getStockDataFromCYHot();
			break;
		case R.id.rb_recent:
			getStockDataFromRecent();
			break;
		default:
			getStockDataFromSearch();
			break;
		}
	}

	private void getStockDataFromSearch() {
		String str_search = et_search.getText().toString();
		myStocks = sqlService.matchStocks(str_search);
	}

	private void getStockDataFromRecent() {
		myStocks = sqlService.findAllRecentStocks();
	}

	private void getStockDataFromCYHot() {
		try {
			String CYHot = "http://cy.stockportal.example/api.php?mod=stock&code=hot_stock";
			String jsonString = NetWork.getResponse(this, CYHot, 3);
			JSONObject jsonObj = new JSONObject(jsonString);
			List<PriceBean> beans = new ArrayList<PriceBean>();
			if (jsonObj.getInt("ret") == 0) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					PriceBean bean = new PriceBean();
					String secuCode = obj.getString("secuCode");
					bean.setFullId(secuCode);
					// Drops the first two characters of secuCode for the display code: e.g.
					// "sh600000" keeps fullId "sh600000" and gets code "600000".
					bean.setCode(secuCode.substring(2, secuCode.length()));
					bean.setName(obj.getString("secuName"));
					beans.add(bean);
				}
			}
			// A reply whose ret is not 0 yields an empty list; an exception leaves the previous
			// myStocks in place.
			myStocks = beans;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT).show();
		}
	}

	private void initUI() {
		ctx = this;
		act = this;
		myReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.STOCK_REFRESH");
		registerReceiver(myReceiver, filter);
		mGestureDetector = new GestureDetector(this, this);

		et_search = (EditText) findViewById(R.id.et_search);
		// TYPE_NULL stops the system soft keyboard from opening; the touch listener below shows
		// KeyboardUtil's keyboard instead.
		et_search.setInputType(InputType.TYPE_NULL);
		et_search.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 0 falls through to the search branch of getStockData
				index = 0;
				// Each edit of the search text starts another load thread.
				initAPP();
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		et_search.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KeyboardUtil keyboardUtil = new KeyboardUtil(act, ctx, et_search);
				keyboardUtil.showKeyboard();
				return false;
			}
		});
		
		ImageButton btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Asks the stock tab to refresh only when the last add succeeded.
				if(isAdd){
					sendBroadcast4Search();
				}
				finish();
			}
		});
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));

		lv_stock = (ListView) findViewById(R.id.lv_stock);
		lv_stock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PriceBean bean = (PriceBean) parent.getItemAtPosition(position);
				Intent intent = new Intent(SearchStockActivity.this,
						StockDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(StockDetailActivity.PRICE_BEAN, bean);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		lv_stock.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning false lets item clicks reach the list while the detector still sees
				// the touches.
				return false;
			}
		});
		RadioButton rb_hot = (RadioButton) findViewById(R.id.rb_hot);
		RadioButton rb_recent = (RadioButton) findViewById(R.id.rb_recent);
		ButtonOnClickListener listener = new ButtonOnClickListener();
		rb_hot.setOnClickListener(listener);
		rb_recent.setOnClickListener(listener);
	}

	private void initAPP() {
		// With no active network nothing is loaded, even for the recent and search sources, which
		// read from SqlService rather than the server.
		if (!NetWork.checkActiveNetwork(this)) {
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT)
					.show();
		} else {
			// A load started while another is running reuses the same dialog; whichever load
			// finishes first dismisses it.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Skips the load when the list view has not been looked up yet.
			if(lv_stock != null){
				progressDialog.show();
				new Thread(mTasks).start();
			}
		}
	}
	
	
	class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tapped radio button's view id becomes the source selector that getStockData
			// reads.
			index = v.getId();
			initAPP();
		}
	}

	protected void showListViewItem() {
		// The first load creates the adapter, which takes myStocks at construction; later loads go
		// through notifyDataSetChanged, which picks up the replaced list.
		if (stockAdapater == null) {
			stockAdapater = new StockAdapater();
			lv_stock.setAdapter(stockAdapater);
		} else {
			stockAdapater.notifyDataSetChanged();
		}
	}

	class StockAdapater extends BaseAdapter{
		// 界面线程上最后取到的列表：工作线程换掉的myStocks要等到通知时才显示
		private List<PriceBean> items = myStocks;

		@Override
		public void notifyDataSetChanged() {
			items = myStocks;
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (myStocks != null || myStocks.size() != 0) {
				View view = convertView;
				StockHolder holder;
				if (view == null) {
					view = LayoutInflater.from(SearchStockActivity.this).inflate(
							R.layout.stock_add_item, null);
					holder = new StockHolder();
					holder.tv_name = (TextView) view.findViewById(R.id.tv_stock_name);
					holder.tv_code = (TextView) view.findViewById(R.id.tv_stock_code);
					holder.btn_add = (ImageButton) view.findViewById(R.id.btn_stock_add);
					view.setTag(holder);
				} else {
					holder = (StockHolder) view.getTag();
				}
				// Reads from the adapter's own list rather than myStocks, so the row data agrees
				// with getCount.
				final PriceBean bean = (PriceBean) getItem(position);
				
				holder.tv_code.setText(bean.getCode());
				holder.tv_name.setText(bean.getName());
				
				// Each bind starts a StockIsFavTask with the row's button, and the button is reset
				// to visible, disabled and btn7 here, because recycled rows carry the previous
				// stock's state.
				StockIsFavTask task = new StockIsFavTask(holder.btn_add,SearchStockActivity.this);
				task.execute(bean);
				holder.btn_add.setVisibility(View.VISIBLE);
				holder.btn_add.setEnabled(false);
				holder.btn_add.setImageResource(R.drawable.btn7);

				holder.btn_add.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// position and bean are captured when the row is bound, so a tap refers to
						// the stock shown in that row at the time.
						itemIndex = position;
						addBean = bean;
						
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						progressDialog.show();
						new Thread(mAddTasks).start();
					}
				});
				return view;
			}
			return null;
		}
			
		
		class StockHolder {
			TextView tv_name;
			TextView tv_code;
			ImageButton btn_add;
		}
	}
	
	protected void updateListViewItem() {
		// Converts the adapter position into an index among the visible child rows: e.g. itemIndex
		// 12 with first visible position 9 gives child 3.
		int visiblePosition = lv_stock.getFirstVisiblePosition();
		if (itemIndex - visiblePosition >= 0) {   
            View view = lv_stock.getChildAt(itemIndex - visiblePosition);   
		    StockAdapater.StockHolder holder =   
		    	(StockAdapater.StockHolder) view.getTag();
		    // Marks the row as added with bg10 and keeps its button disabled.
		    holder.btn_add.setImageResource(R.drawable.bg10);  
		    holder.btn_add.setEnabled(false);
        }
	} 
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Same rightward-swipe test as the other screens: e.g. x moving from 20 to 260 (240 > 200)
		// with small vertical drift and a fast enough fling closes the list.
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
	
	private void sendBroadcast4Search(){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.STOCK_REFRESH");
		intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.REFRESHCODE);
		sendBroadcast(intent);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key sends the same refresh broadcast as the back button, then passes
		// the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){  
			if(isAdd){
				sendBroadcast4Search();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
