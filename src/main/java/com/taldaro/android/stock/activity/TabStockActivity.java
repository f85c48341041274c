/*
 * Shows the user's watchlist of stocks with live quotes, plus four paged lists for those stocks
 * (news, notices, research reports and discussion), and lets the user sort, post replies and load
 * more discussion. Work runs on plain threads: a Runnable fetches data into the shared static
 * NetWork.MYSTOCKS or the list fields, then sends a numbered message to MyHandler, which updates
 * views on the UI thread. Pull-to-refresh on any of the five lists calls onRefresh and then
 * initAPP. There, i_btn (quotes or news mode) and newsIndex (which page) decide what the worker
 * fetches and which list finishes refreshing. onResume acts on a request code held by the
 * broadcast receiver, and the handler resets that code to 0 after every message.
 */
package com.taldaro.android.stock.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.android.stock.adapter.BulletinAdapter;
import com.taldaro.android.stock.adapter.MyViewPagerAdapter;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.bean.CommentBean;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.GetFullTextTask;
import com.taldaro.android.stock.util.MyBroadcastReceiver;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.PullSTCNService;
import com.taldaro.android.stock.util.SqlService;
import com.taldaro.android.stock.view.PullDownListView;
import com.taldaro.android.stock.view.TabView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Acts as the click listener for the two top buttons and as the refresh listener for all five
 * pull-down lists, so every refresh gesture lands in the same initAPP path.
 */
public class TabStockActivity extends Activity implements
		OnClickListener,
		PullDownListView.OnRefreshListener {
	private static final String TAG = "TabStockActivity";

	/* 显示字段：0 涨跌幅；1 涨跌额；2 市值 */
	private int fieldIndex = 0;
	/**
	 * Labels for the switchable quote column, read from a resource array; its length sets how many
	 * values fieldIndex cycles through.
	 */
	private String[] fields;
	/**
	 * Created once in initUI and shown only when quotes are refreshed. Handler message 0 dismisses
	 * it whatever the outcome.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Tab indicator drawn behind the news tab buttons. onClick rebuilds it each time news mode is
	 * entered, and onPageSelected slides it.
	 */
	private TabView bg;
	private ViewPager vp;
	private ImageView iv_add_tip;// 添加股票提示
	private View edit_comment;
	private Button btn_my_stocks, btn_cy_login;
	private Button btn_xw, btn_gg, btn_yb, btn_tl;
	/**
	 * The footer is created once, the first time a discussion load returns a full page. The quote
	 * header is inflated once in initAPP and then reused.
	 */
	private View mListFooter, v_header_myStocks;
	private ProgressBar loadMoreGIF;
	/**
	 * Kept so that a footer click made while a load is still running does not start a second one.
	 */
	private GetMoreTask mGetMoreTask;
	/**
	 * List 0 holds quotes; lists 1 to 4 sit inside the ViewPager pages in the same order as
	 * newsIndex 0 to 3.
	 */
	private PullDownListView mPullDownView0;// 行情

	private PullDownListView mPullDownView1;// 新闻
	private PullDownListView mPullDownView2;// 公告
	private PullDownListView mPullDownView3;// 研报
	private PullDownListView mPullDownView4;// 讨论

	/**
	 * Rebuilt on every news refresh around the list that the worker has just assigned.
	 */
	private BulletinAdapter bAdapter1, bAdapter2, bAdapter3;
	private CommentAdapter cAdapter;

	/* 新闻列表 */
	private ListView lv_news1, lv_news2, lv_news3, lv_news4;
	/**
	 * Built at field initialisation with the activity as its context. It reads and writes the
	 * locally stored watchlist used when the user is not logged in.
	 */
	private SqlService sqlService = new SqlService(this);
	/**
	 * Written by the index-quote worker and read on the UI thread by settingDaPanView and the
	 * three index click methods. Positions 0 to 2 line up with list_holder.
	 */
	private List<PriceBean> list_dapan;// 大盘点位
	/**
	 * Holds exactly three holders, added in a fixed order in initUI; settingDaPanView pairs
	 * list_dapan entry i with holder i.
	 */
	private List<DaPanHolder> list_holder = new ArrayList<TabStockActivity.DaPanHolder>(3);
	/* 新闻列表数据 */
	private List<BulletinBean> list1, list2, list3;// 新闻，公告，研报数据 
	private List<CommentBean> list4;// 讨论数据
	/**
	 * Pages in ViewPager order; a page's index equals the newsIndex value it stands for.
	 */
	private List<View> pagers;// 新闻，公告，研报，讨论的页面集合
	/**
	 * Ranges from 0 to 3 and is set by the tab buttons and by page changes. It selects the request
	 * in getStocksNews and the list finished by the handler.
	 */
	private int newsIndex = 0;
	/**
	 * Sent as the page-size parameter of the news web-service call.
	 */
	private final static int PAGE_NUM = 200;// 一页请求数据的数量
	
	/**
	 * Values returned by myReceiver.getRequestCode; onResume acts on the first three. Handler
	 * messages reset the code to 0, so a later resume does not repeat the action.
	 */
	public static final int REFRESHCODE = 10;// 股票列表重新加载(编辑保存自选股)	
	public static final int UPLOADCODE = 11;// 上传本地自选
	public static final int SORTCODE = 12;// 股票排序
	public static final int CLICKREFRESHCODE = 101;// 自选股点击刷新
	private MyBroadcastReceiver myReceiver;
	/**
	 * The only action registered for myReceiver in initUI.
	 */
	public static final String TAB1ACTION = "android.intent.action.STOCK_REFRESH";
	/**
	 * The column order fixes the array indexes read back in getStocksData: 0 code, 2 nowPrice, 3
	 * changeRate, 4 change, 5 totalMarketValue and 6 lowPrice. Index 1 is requested but not read.
	 */
	private static final String WS_NEEDCOLUMNS = "secuCode,secuAbbr,nowPrice,changeRate,change,totalMarketValue,lowPrice";

	/**
	 * Written by the sort worker thread and read by handler case 2 to decide whether to reload.
	 */
	private boolean isUpdateSeq = false;
	/* 讨论区，评论浮动面板 */
	private EditText et_comment;
	private ImageButton edit_ok, edit_cancel;
	/**
	 * Reply panel, built lazily on the first call to editComment and reused afterwards.
	 */
	private PopupWindow popupWindow;

	/**
	 * Created by showListViewItem the first time a quote result arrives; after that it is only
	 * notified.
	 */
	private StockPriceAdapater stockAdapater;
	/**
	 * Cycles 0, 1, 2: 0 restores the stored order, 1 sorts the shown column high to low, and 2
	 * sorts it low to high.
	 */
	private int orderFlag = 0;// 排序
	/**
	 * Layout params of the tab indicator; leftMargin records where the indicator currently sits.
	 */
	private FrameLayout.LayoutParams lp;
	private LinearLayout ll_title, ll_btns;// 顶部菜单，标签栏
	private ImageView iv_updown;
	private TextView tv_stock_other;

	public final static String CHANGE = "change";
	/**
	 * Id of the last clicked top button. R.id.btn_my_stocks means quotes mode; any other id means
	 * news mode.
	 */
	private int i_btn = 0;// 当前动作栏
	
	/**
	 * Topic id for the next reply. A row's reply button sets it just before opening the panel, and
	 * replyTasks sends it.
	 */
	private String totid;
	/**
	 * 自选股数据获取 服务
	 */
	private Runnable mTasks = new Runnable() {

		@Override
		public void run() {
			// A Looper is prepared because Toast and Handler use on this worker thread need one.
			// Looper.loop() at the end keeps processing that thread's queue until it quits, 5 s later
			// (NetWork.quitLooperLater), once the Toasts shown here have had time to show and hide.
			Looper.prepare();// 获取Handler要调用该函数

			// The mode is read on the worker when the thread starts, so a mode switch made during
			// a fetch affects only the handler's choice of which list to finish.
			if (i_btn == R.id.btn_my_stocks) {// 行情
				getStocksData();
			} else {
				getStocksNews();
			}

			// Message 0 makes the handler show the data and end the refresh state and the progress
			// dialog.
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			mHandler.sendMessage(msg);

			NetWork.quitLooperLater();
			Looper.loop();
		}

	};

	/**
	 * 自选股排序
	 */
	private Runnable mSortStocksTasks = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();// 获取Handler要调用该函数
			// The result is stored in a field because the handler runs on another thread and reads
			// it only after the message arrives.
			isUpdateSeq = refreshStocksPx();
			Message msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);

			NetWork.quitLooperLater();
			Looper.loop();
		}

	};
	/**
	 * 自选股批量上传
	 */
	private Runnable mUpdateDBStocks2CYTasks = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();// 获取Handler要调用该函数
			// Message 3 is sent whether or not the upload worked, so the list is always reloaded
			// afterwards.
			uploadStocks2CY();
			Message msg = mHandler.obtainMessage();
			msg.what = 3;
			mHandler.sendMessage(msg);

			NetWork.quitLooperLater();
			Looper.loop();
		}

	};

	/**
	 * 大盘点位
	 */
	private Runnable mGetDaPanTasks = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();// 获取Handler要调用该函数

			// getDaPanData runs on this worker; the handler shows the result through message 4.
			list_dapan = NetWork.getDaPanData();

			Message msg = mHandler.obtainMessage();
			msg.what = 4;
			mHandler.sendMessage(msg);

			NetWork.quitLooperLater();
			Looper.loop();
		}

	};
	/**
	 * Posts the reply text with the topic id in totid. It reads and clears et_comment from this
	 * worker thread, and shows Toasts here using the Looper it prepares.
	 */
	private Runnable replyTasks = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();// 获取Handler要调用该函数
			try {
				 List<NameValuePair> params = new ArrayList<NameValuePair>(); 
				 params.add(new BasicNameValuePair("content",et_comment.getEditableText().toString())); 
				 params.add(new BasicNameValuePair("totid",totid)); 
				 params.add(new BasicNameValuePair("from","iphone")); 
				 params.add(new BasicNameValuePair("type","both"));
				 String strResult = NetWork.getData(TabStockActivity.this,"http://cy.community.example/api.php?mod=topic&code=add", params); 
				 Log.i("add_reply", strResult);
				 // Success is judged by a raw substring test on the response, without parsing it.
				 // Any other text, or an exception, shows the failure Toast and still empties the
				 // field.
				 if (strResult.contains("\"ret\":0")) {
					 Toast.makeText(TabStockActivity.this, R.string.comment_success, Toast.LENGTH_SHORT).show(); }else{ 
						 Toast.makeText(TabStockActivity.this, R.string.comment_fail, Toast.LENGTH_SHORT).show(); }
				 et_comment.setText("");
				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(TabStockActivity.this, R.string.comment_fail , Toast.LENGTH_SHORT).show();
				et_comment.setText("");
			}
			
			NetWork.quitLooperLater();
			Looper.loop();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock);
		initUI();
		mPullDownView0.scrollToUpdate(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("editStock", "onResume, requestCode = "
				+ myReceiver.getRequestCode());
		switch (myReceiver.getRequestCode()) {
		case REFRESHCODE:
			NetWork.MYSTOCKS.clear();
			stockAdapater.notifyDataSetChanged();
			list1.clear();
			list2.clear();
			list3.clear();
			list4.clear();
			btn_my_stocks.performClick();
			break;
		case UPLOADCODE:
			list1.clear();
			list2.clear();
			list3.clear();
			list4.clear();
			new Thread(mUpdateDBStocks2CYTasks).start();// 本地股票提交到畅言
			return;
		case SORTCODE:
			list1.clear();
			list2.clear();
			list3.clear();
			list4.clear();
			stockAdapater.notifyDataSetChanged();
			new Thread(mSortStocksTasks).start();// 登录畅言会员，我的自选排序
			break;
		}
	}

	/**
	 * 自选股批量上传畅言
	 */
	protected boolean uploadStocks2CY() {
		boolean flag = false;
		try {

			List<PriceBean> list_myStocks = sqlService.findAllStock();
			// Uploading happens only when logged in and at least one local stock exists. Otherwise
			// the method returns false; the handler reloads the list either way.
			if (!TextUtils.isEmpty(NetWork.getAuthCode(this))
					&& list_myStocks.size() > 0) {
				// 存储本地自选股到畅言
				StringBuilder sb = new StringBuilder("");
				// The ids are joined with commas and no trailing comma; three stocks give
				// "id1,id2,id3".
				for (int i = 0; i < list_myStocks.size(); i++) {
					String code = list_myStocks.get(i).getFullId();
					sb.append(code);
					if (i < list_myStocks.size() - 1) {
						sb.append(",");
					}
				}
				String result = NetWork.getResponse(this, "http://cy.community.example/api.php?mod=stock&code=multi_stock_add&secuCode="
						+ sb.toString(), 3);
				JSONObject root = new JSONObject(result);
				if (root.getInt("ret") == 0
						|| root.getInt("ret") == 13003) {
					sqlService.deleteAllStocks();// 删除本地中的自选股
					flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;

	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		myReceiver = new MyBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(TAB1ACTION);
		registerReceiver(myReceiver, filter);

		fields = getResources().getStringArray(R.array.stock_fields);
		// Quotes mode is the default, so the first refresh fetches quotes rather than news.
		i_btn = R.id.btn_my_stocks;// 默认为“我的自选”按钮事件
		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		Button btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(TabStockActivity.this,
						StockEditActivity.class));
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});

		ImageButton btn_search = (ImageButton) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearchStock();
			}

		});

		btn_cy_login = (Button) findViewById(R.id.btn_cy_login);
		// Login is clickable only when no auth code is stored. This is checked once, when the view
		// is set up.
		btn_cy_login.setClickable(TextUtils.isEmpty(NetWork
				.getAuthCode(TabStockActivity.this)));
		btn_cy_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TabStockActivity.this,
						LoginActivity.class));
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
		ll_btns = (LinearLayout) findViewById(R.id.ll_btns);
		btn_my_stocks = (Button) findViewById(R.id.btn_my_stocks);
		Button btn_my_stocks_news = (Button) findViewById(R.id.btn_my_stocks_news);
		btn_my_stocks.setOnClickListener(this);
		btn_my_stocks_news.setOnClickListener(this);

		// 添加股票提示
		iv_add_tip = (ImageView) findViewById(R.id.iv_add_tip);
		iv_add_tip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearchStock();
			}

		});

		TextView tv_now_price_sh000001 = (TextView) findViewById(R.id.tv_now_price_sh000001);
		TextView tv_name_sh000001 = (TextView) findViewById(R.id.tv_name_sh000001);
		TextView tv_rate_sh000001 = (TextView) findViewById(R.id.tv_rate_sh000001);

		TextView tv_now_price_sz399001 = (TextView) findViewById(R.id.tv_now_price_sz399001);
		TextView tv_name_sz399001 = (TextView) findViewById(R.id.tv_name_sz399001);
		TextView tv_rate_sz399001 = (TextView) findViewById(R.id.tv_rate_sz399001);

		TextView tv_now_price_sz399006 = (TextView) findViewById(R.id.tv_now_price_sz399006);
		TextView tv_name_sz399006 = (TextView) findViewById(R.id.tv_name_sz399006);
		TextView tv_rate_sz399006 = (TextView) findViewById(R.id.tv_rate_sz399006);

		// 上证指数
		DaPanHolder holder = new DaPanHolder();
		holder.tv_now_price = tv_now_price_sh000001;
		holder.tv_name = tv_name_sh000001;
		holder.tv_rate = tv_rate_sh000001;
		list_holder.add(holder);
		// 深证成指
		holder = new DaPanHolder();
		holder.tv_now_price = tv_now_price_sz399001;
		holder.tv_name = tv_name_sz399001;
		holder.tv_rate = tv_rate_sz399001;
		list_holder.add(holder);
		// 创业板指
		holder = new DaPanHolder();
		holder.tv_now_price = tv_now_price_sz399006;
		holder.tv_name = tv_name_sz399006;
		holder.tv_rate = tv_rate_sz399006;
		list_holder.add(holder);

		/* 我的行情列表 */
		mPullDownView0 = (PullDownListView) findViewById(R.id.layout_zxg_price);
		mPullDownView0.setRefreshListener(this);
		mPullDownView0.mListView
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The list view counts the price header as row 0; getItemAtPosition skips it
						// and returns the stock the row shows, not one of a reload not yet shown.
						PriceBean bean = (PriceBean) parent.getItemAtPosition(position);

						if (TextUtils.isEmpty(bean.getFullId())) {
							// When a locally stored stock has no full id, one is derived from its
							// first digit. A code starting with 6 or 9 gets "SH", and any other
							// code gets "SZ". An empty code would throw here.
							String s_p = bean.getCode().substring(0, 1);
							if ("6".equalsIgnoreCase(s_p)
									|| "9".equals(s_p)) {
								bean.setFullId("SH" + bean.getCode());
							} else {
								bean.setFullId("SZ" + bean.getCode());
							}
						}
						// The bean is passed as a Serializable extra under
						// StockDetailActivity.PRICE_BEAN.
						Intent intent = new Intent(TabStockActivity.this,
								StockDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable(StockDetailActivity.PRICE_BEAN, bean);
						intent.putExtras(bundle);
						startActivity(intent);

					}
				});
		/* 自选股新闻相关 */
		vp = (ViewPager) findViewById(R.id.mViewPager);
		btn_xw = (Button) findViewById(R.id.btn_xw);
		btn_gg = (Button) findViewById(R.id.btn_gg);
		btn_yb = (Button) findViewById(R.id.btn_yb);
		btn_tl = (Button) findViewById(R.id.btn_tl);
		// Maps each tab button to a page index. setCurrentItem then fires onPageSelected when the
		// page actually changes, which refreshes an empty page and moves the indicator.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_xw:
					newsIndex = 0;
					break;
				case R.id.btn_gg:
					newsIndex = 1;
					break;
				case R.id.btn_yb:
					newsIndex = 2;
					break;
				case R.id.btn_tl:
					newsIndex = 3;
					break;
				}
				vp.setCurrentItem(newsIndex, true);// 切换
			}
		};
		btn_xw.setOnClickListener(listener);
		btn_gg.setOnClickListener(listener);
		btn_yb.setOnClickListener(listener);
		btn_tl.setOnClickListener(listener);

		// Four copies of the same list layout, one for each newsIndex value.
		pagers = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		View view1 = inflater.inflate(R.layout.list, null);
		View view2 = inflater.inflate(R.layout.list, null);
		View view3 = inflater.inflate(R.layout.list, null);
		View view4 = inflater.inflate(R.layout.list, null);

		pagers.add(view1);
		pagers.add(view2);
		pagers.add(view3);
		pagers.add(view4);

		vp.setAdapter(new MyViewPagerAdapter(pagers));
		vp.setOnPageChangeListener(new MyOnPageChangeListener());

		mPullDownView1 = (PullDownListView) view1
				.findViewById(R.id.pulldownview);
		mPullDownView1.setRefreshListener(this);
		mPullDownView1.setMore(false);
		lv_news1 = mPullDownView1.mListView;

		mPullDownView2 = (PullDownListView) view2
				.findViewById(R.id.pulldownview);
		mPullDownView2.setRefreshListener(this);
		mPullDownView2.setMore(false);
		lv_news2 = mPullDownView2.mListView;

		mPullDownView3 = (PullDownListView) view3
				.findViewById(R.id.pulldownview);
		mPullDownView3.setRefreshListener(this);
		mPullDownView3.setMore(false);
		lv_news3 = mPullDownView3.mListView;

		mPullDownView4 = (PullDownListView) view4
				.findViewById(R.id.pulldownview);
		mPullDownView4.setRefreshListener(this);
		mPullDownView4.setMore(false);
		lv_news4 = mPullDownView4.mListView;

		// The lists start empty, so the first visit to each page finds size 0 and starts a
		// refresh.
		list1 = new ArrayList<BulletinBean>();
		list2 = new ArrayList<BulletinBean>();
		list3 = new ArrayList<BulletinBean>();
		list4 = new ArrayList<CommentBean>();

		progressDialog = new ProgressDialog(TabStockActivity.this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));

	}

	/**
	 * 开启异步线程去访问网络数据<br>
	 * 获取自选股行情或新闻
	 */
	public void initAPP() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (!NetWork.checkActiveNetwork(TabStockActivity.this)) {
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT)
					.show();
			if (i_btn == R.id.btn_my_stocks) {// 行情
				mPullDownView0.onRefreshComplete();
			} else {
				switch (newsIndex) {
				case 0:
					mPullDownView1.onRefreshComplete();
					break;
				case 1:
					mPullDownView2.onRefreshComplete();
					break;
				case 2:
					mPullDownView3.onRefreshComplete();
					break;
				case 3:
					mPullDownView4.onRefreshComplete();
					break;
				}
			}
		} else {
			if (i_btn == R.id.btn_my_stocks) {// 行情
				progressDialog.show();

				// The header is added only once, because adding it on every refresh would stack
				// extra header rows. It is not selectable, so clicks on it do not reach the item
				// listener.
				if (v_header_myStocks == null) {
					v_header_myStocks = LayoutInflater.from(this).inflate(
							R.layout.list_stock_price_header, null);
					mPullDownView0.mListView.addHeaderView(v_header_myStocks,
							null, false);
				}
				// On each refresh the header label is reset to the current column name, and the
				// order click listener is attached again.
				tv_stock_other = (TextView) v_header_myStocks
						.findViewById(R.id.tv_stock_other);
				tv_stock_other.setText(fields[fieldIndex]);
				iv_updown = (ImageView) v_header_myStocks
						.findViewById(R.id.iv_updown);
				View view = v_header_myStocks.findViewById(R.id.rl_order);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap advances 0→1→2→0 and then sorts, so three taps return to the
						// stored order.
						orderFlag = (orderFlag + 1) % 3;
						orderStocks();
					}

				});
			}
			new Thread(mTasks).start();
		}

	}

	/**
	 * Chooses the watchlist source by login state, requests quotes for all codes in one
	 * web-service call, and copies the returned fields into the matching MYSTOCKS beans in place.
	 * Returned rows with unknown codes are skipped, and stocks missing from the reply keep their
	 * previous values.
	 */
	private void getStocksData() {
		// 本地存储自选股
		if (TextUtils.isEmpty(NetWork.getAuthCode(this))) {
			// Covers a sqlService cleared to null, which would otherwise make the find call fail
			// on this worker.
			if (sqlService == null) {
				sqlService = new SqlService(this);
			}
			try {
				// The list is replaced, not changed, so the adapter keeps showing its old list
				// until it is notified on the UI thread.
				NetWork.MYSTOCKS = sqlService.findAllStock();
			} catch (SQLException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.sql_e_fail, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			// 畅言自选股
			getStocksDataFromCY();
		}
		// With no stocks there is nothing to request. The handler still runs and shows the empty
		// view, which then triggers the index-quote fetch.
		if (NetWork.MYSTOCKS == null || NetWork.MYSTOCKS.size() == 0) {
			return;
		}
		// Plain codes are sent here, not full ids; three stocks give "c1,c2,c3".
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < NetWork.MYSTOCKS.size(); i++) {
			String code = NetWork.MYSTOCKS.get(i).getCode();
			sb.append(code);
			if (i < NetWork.MYSTOCKS.size() - 1) {
				sb.append(",");
			}
		}
		try {
			// 创建一个调用ws的 SoapObject 对象
			SoapObject rpc = new SoapObject(
					"http://priceCenterIndexData.service.quotes.example",
					"quanqiushichangextend");

			// 将服务的参数传递给 SoapObject 对象
			rpc.addProperty("in0", "stockAdvices");
			rpc.addProperty("in1", "009");
			rpc.addProperty("in2", "-1");
			rpc.addProperty("in3", sb.toString());
			rpc.addProperty("in4", WS_NEEDCOLUMNS);
			rpc.addProperty("in5", "json");
			rpc.addProperty("in6", "changeRate");
			rpc.addProperty("in7", "0");
			rpc.addProperty("in8", "");
			// 生成调用ws的SOAP请求信息
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE("http://service.quotes.example/ws/priceCenterIndexData");
			ht.debug = true;
			ht.call("http://priceCenterIndexData.service.quotes.example#quanqiushichangextend", envelope);

			// 获取返回内容
			String strResult = ((SoapObject) envelope.bodyIn).getProperty(0) // result
					.toString();
			JSONObject root = new JSONObject(strResult);
			JSONArray jsonArray = root.getJSONArray("result");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					PriceBean bean = null;
					JSONArray beanArray = jsonArray.getJSONArray(i);
					String stockCode = beanArray.getString(0);
					// Matching is a linear scan by plain code, so each result row costs one pass
					// over the watchlist.
					for (int j = 0; j < NetWork.MYSTOCKS.size(); j++) {
						PriceBean myBean = NetWork.MYSTOCKS.get(j);
						if (myBean.getCode().equals(stockCode)) {
							bean = myBean;
							break;
						}
					}
					if (bean != null) {
						bean.setNowPrice(beanArray.getString(2));
						bean.setRate(beanArray.getString(3));
						bean.setChange(beanArray.getString(4));
						bean.setMarketValue(beanArray.getString(5));
						bean.setLowPrice(beanArray.getString(6));
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the request or parse shows the network Toast on this worker, which
			// works because the Runnable prepared a Looper.
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Replaces MYSTOCKS only when the server answers ret 0. On any error or other ret, the
	 * previous list stays. A secuCode such as "sh600000" gives code "600000".
	 */
	private void getStocksDataFromCY() {
		try {
			String cy_stocks = "http://cy.community.example/api.php?mod=stock&code=stock_list&type=1";// 畅言自选股列表
			String jsonString = NetWork.getResponse(this, cy_stocks,
					3);

			JSONObject jsonObj = new JSONObject(jsonString);
			if (jsonObj.getInt("ret") == 0) {

				JSONArray jsonArray = jsonObj.getJSONObject("data")
						.getJSONArray("info");

				List<PriceBean> list = new ArrayList<PriceBean>();
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						PriceBean bean = new PriceBean();
						String fullId = obj.getString("secuCode");// 带“sh/sz”
						bean.setFullId(fullId);
						bean.setCode(fullId.substring(2));// 去掉前缀“sh/sz”
						bean.setName(obj.getString("secuName"));
						bean.setPx(i);// 服务器返回的顺序即保存的顺序
						list.add(bean);
					}
				}
				NetWork.MYSTOCKS = list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 获取新闻&讨论
	 */
	protected void getStocksNews() {// 新闻、研报、公告
		if (NetWork.MYSTOCKS == null || NetWork.MYSTOCKS.size() == 0) {
			return;
		}
		try {

			if (newsIndex == 3) {// 讨论;

				StringBuilder sb = new StringBuilder("");
				for (int i = 0; i < NetWork.MYSTOCKS.size(); i++) {
					String code = NetWork.MYSTOCKS.get(i).getFullId();
					sb.append(code);
					if (i < NetWork.MYSTOCKS.size() - 1) {
						sb.append(",");
					}
				}
				String url = "http://cy.community.example/api.php?mod=stock&code=topic_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("secuCode", sb.toString()));
				params.add(new BasicNameValuePair("type", "discuss"));
				String strResult = NetWork.getData(TabStockActivity.this, url,
						params);
				// Replacing list4 means a running GetMoreTask appends to the new list.
				list4 = PullSTCNService.readComment(strResult);
				return;
			}

			StringBuilder sb = new StringBuilder("");
			for (int i = 0; i < NetWork.MYSTOCKS.size(); i++) {
				String code = NetWork.MYSTOCKS.get(i).getCode();
				sb.append(code);
				if (i < NetWork.MYSTOCKS.size() - 1) {
					sb.append(",");
				}
			}

			SoapObject rpc = new SoapObject("http://stockDetail.service.quotes.example",
					"stockNews");

			rpc.addProperty("in0", newsIndex + ""); // 新闻 0； 公告1；研报2
			rpc.addProperty("in1", sb.toString());
			rpc.addProperty("in2", "1");
			rpc.addProperty("in3", PAGE_NUM + "");
			rpc.addProperty("in4", "1");

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE("http://service.quotes.example/ws/StockDetailService");
			ht.debug = true;
			ht.call("http://stockDetail.service.quotes.example#stockNews", envelope);

			String strResult = ((SoapObject) envelope.bodyIn).getProperty(0)
					.toString();
			// Only indexes 0 to 2 reach here, because index 3 returned earlier.
			List<BulletinBean> list = PullSTCNService.stockBulletin(strResult);
			switch (newsIndex) {
			case 0:
				list1 = list;
				break;
			case 1:
				list2 = list;
				break;
			case 2:
				list3 = list;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Holds the activity through a weak reference, so queued messages do not keep it alive on
	 * their own. Every message ends by resetting the receiver's request code to 0, which stops
	 * onResume repeating the same action.
	 */
	@SuppressLint("HandlerLeak")
	static class MyHandler extends Handler {

		WeakReference<TabStockActivity> mActivity;

		public MyHandler(TabStockActivity activity) {
			mActivity = new WeakReference<TabStockActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TabStockActivity activity = mActivity.get();
			switch (msg.what) {
			// The finally block dismisses the dialog and ends the refresh animation even when
			// showing the data throws. News pages also get their empty-list text here.
			case 0:
				try {
					activity.showListViewItem();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					activity.progressDialog.dismiss();
					removeCallbacks(activity.mTasks);// 移除线程
					if (activity.i_btn == R.id.btn_my_stocks) {// 行情
						activity.mPullDownView0.onRefreshComplete();
					} else {
						switch (activity.newsIndex) {
						case 0:
							activity.mPullDownView1.onRefreshComplete();
							activity.mPullDownView1.setEmptyText("自选股近期没有新闻");
							break;
						case 1:
							activity.mPullDownView2.onRefreshComplete();
							activity.mPullDownView2.setEmptyText("自选股近期没有公告");
							break;
						case 2:
							activity.mPullDownView3.onRefreshComplete();
							activity.mPullDownView3.setEmptyText("自选股近期没有研报");
							break;
						case 3:
							activity.mPullDownView4.onRefreshComplete();
							activity.mPullDownView4.setEmptyText("自选股近期没有讨论");
							break;
						}
					}
				}
				break;
			// Reloads only when the new order was saved; otherwise the list on screen stays as it
			// is.
			case 2:// 刷新自选股
				if (activity.isUpdateSeq) {
					NetWork.MYSTOCKS.clear();
					activity.stockAdapater.notifyDataSetChanged();
					activity.btn_my_stocks.performClick();
				}
				removeCallbacks(activity.mSortStocksTasks);// 移除线程
				break;
			case 3:// 刷新自选股（上传本地自选股之后，无论有无上传都重新加载）
				NetWork.MYSTOCKS.clear();
				activity.stockAdapater.notifyDataSetChanged();
				activity.btn_my_stocks.performClick();
				removeCallbacks(activity.mUpdateDBStocks2CYTasks);// 移除线程
				break;
			case 4:
				// 刷新大盘点位
				activity.settingDaPanView();
				removeCallbacks(activity.mGetDaPanTasks);// 移除线程
				break;

			}
			// Runs after every message type, including message 4 from the index-quote fetch.
			activity.myReceiver.setRequestCode(0);
		}
	}

	/**
	 * 显示数据与顶部Title
	 */

	protected void showListViewItem() {
		settingTitleView();
		if (i_btn == R.id.btn_my_stocks) {// 行情
			// The first result creates and attaches the adapter. Later results notify it, so it
			// re-reads the current MYSTOCKS.
			if (stockAdapater == null) {
				stockAdapater = new StockPriceAdapater();
				mPullDownView0.mListView.setAdapter(stockAdapater);
			} else {
				stockAdapater.notifyDataSetChanged();
			}
			// A visible empty view means the watchlist is empty, so market index quotes are
			// fetched to fill the three header slots.
			if (mPullDownView0.mListView.getEmptyView().getVisibility() == View.VISIBLE) {// 自选股为空
																							// 获取大盘点位行情
				new Thread(mGetDaPanTasks).start();
			}

		} else {
			switch (newsIndex) {
			case 0:
				bAdapter1 = new BulletinAdapter(TabStockActivity.this, list1,
						false, 0);
				lv_news1.setAdapter(bAdapter1);
				mPullDownView1.onRefreshComplete();
				break;
			case 1:
				bAdapter2 = new BulletinAdapter(TabStockActivity.this, list2,
						false, 1);

				lv_news2.setAdapter(bAdapter2);
				mPullDownView2.onRefreshComplete();
				break;
			case 2:
				bAdapter3 = new BulletinAdapter(TabStockActivity.this, list3,
						false, 2);

				lv_news3.setAdapter(bAdapter3);
				mPullDownView3.onRefreshComplete();
				break;
			case 3:
				// A first load of exactly 20 items counts as a full page and adds the load-more
				// footer once; for example, 12 items get no footer.
				if (mListFooter == null && list4.size() == 20) {
					setupListFooter();
				}
				cAdapter = new CommentAdapter(TabStockActivity.this, list4);
				lv_news4.setAdapter(cAdapter);
				mPullDownView4.onRefreshComplete();
				break;
			}
		}
	}

	/**
	 * With an empty watchlist, every title child except search is made INVISIBLE, which keeps its
	 * space in the layout. Otherwise all are shown.
	 */
	private void settingTitleView() {
		boolean isEmpty = NetWork.MYSTOCKS.size() == 0 ? true : false;// 无自选股
																		// 隐藏功能按钮
		int count = ll_title.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = ll_title.getChildAt(i);
			if (v.getId() != R.id.btn_search) {
				v.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
			}
		}

	}

	/**
	 * Created while the activity is constructed on the UI thread, so its messages and delayed
	 * runnables run on that thread.
	 */
	private MyHandler mHandler = new MyHandler(TabStockActivity.this);

	/**
	 * 点击添加新股票
	 */
	private void showSearchStock() {

		startActivity(new Intent(TabStockActivity.this,
				SearchStockActivity.class));
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

	}

	/**
	 * Sets the arrow for the new orderFlag, sorts MYSTOCKS in place and redraws. Mode 1 compares
	 * rhs against lhs, so rates 1.5 and -0.3 sort as 1.5 first; mode 2 puts -0.3 first. The column
	 * used is the fieldIndex current at sort time.
	 */
	protected void orderStocks() {
		switch (orderFlag) {
		case 0:
			iv_updown.setImageBitmap(null);
			break;
		case 1:
			iv_updown.setImageResource(R.drawable.icon_arrow_down);
			break;
		case 2:
			iv_updown.setImageResource(R.drawable.icon_arrow_up);
			break;
		}
		Collections.sort(NetWork.MYSTOCKS, new Comparator<PriceBean>() {

			@Override
			public int compare(PriceBean lhs, PriceBean rhs) {
				Float f1 = 0f;
				Float f2 = 0f;
				if (orderFlag == 0) {
					f1 = (float) lhs.getPx();
					f2 = (float) rhs.getPx();
				} else if (orderFlag == 1) {
					if (fieldIndex == 0) {
						f1 = NetWork.String2Float(rhs.getRate());
						f2 = NetWork.String2Float(lhs.getRate());
					} else if (fieldIndex == 1) {
						f1 = NetWork.String2Float(rhs.getChange());
						f2 = NetWork.String2Float(lhs.getChange());
					} else if (fieldIndex == 2) {
						f1 = NetWork.String2Float(rhs.getMarketValue());
						f2 = NetWork.String2Float(lhs.getMarketValue());
					}
				} else {
					if (fieldIndex == 0) {
						f1 = NetWork.String2Float(lhs.getRate());
						f2 = NetWork.String2Float(rhs.getRate());
					} else if (fieldIndex == 1) {
						f1 = NetWork.String2Float(lhs.getChange());
						f2 = NetWork.String2Float(rhs.getChange());
					} else if (fieldIndex == 2) {
						f1 = NetWork.String2Float(lhs.getMarketValue());
						f2 = NetWork.String2Float(rhs.getMarketValue());
					}

				}
				// String2Float reads an empty or non-numeric field (a stock without a quote) as 0.
				return f1.compareTo(f2);
			}

		});
		stockAdapater.notifyDataSetChanged();
	}

	/**
	 * 刷新顺序<br>
	 */
	protected boolean refreshStocksPx() {
		boolean flag = false;//默认排序失败
		if (!TextUtils.isEmpty(NetWork.getAuthCode(this))) {
			StringBuilder sb = new StringBuilder("{");
			for (int i = 0; i < NetWork.MYSTOCKS.size(); i++) {
				String code = NetWork.MYSTOCKS.get(i).getFullId();
				// Positions start at 1; two stocks give "{id1:1,id2:2}".
				sb.append(code).append(":").append((i + 1));
				if (i < NetWork.MYSTOCKS.size() - 1) {
					sb.append(",");
				}
			}
			sb.append("}");
			BasicNameValuePair pair = new BasicNameValuePair("seqs",
					sb.toString());
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(pair);
			String result = NetWork.getData(this,
					"http://cy.community.example/api.php?mod=stock&code=update_stock_seqs", list);
			try {
				return new JSONObject(result).getInt("ret") == 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			//保存自选股，使用最新排序
			try {
				sqlService.saveMyStocks(NetWork.MYSTOCKS);
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 显示大盘点位，按涨跌设置背景色
	 */
	private void settingDaPanView() {
		for (int i = 0; i < list_dapan.size(); i++) {
			PriceBean bean = list_dapan.get(i);
			DaPanHolder holder = list_holder.get(i);
			float f_rate = NetWork.String2Float(bean.getRate());
			holder.tv_now_price.setText(String.format("%.2f",
					NetWork.String2Float(bean.getNowPrice())));
			holder.tv_name.setText(bean.getName());
			holder.tv_rate.setText(String.format("%.2f", f_rate) + "%");
			if (f_rate >= 0) {
				holder.tv_name.setBackgroundResource(R.color.red);
				holder.tv_rate.setBackgroundResource(R.color.red);
			} else {
				holder.tv_name.setBackgroundResource(R.color.green);
				holder.tv_rate.setBackgroundResource(R.color.green);
			}
		}
	}

	public void szzs(View v) {
		Intent intent = new Intent(TabStockActivity.this,
				StockDetailActivity.class);
		// list_dapan is filled only after the index-quote fetch; this reads position 0, the first
		// holder's slot.
		intent.putExtra(StockDetailActivity.PRICE_BEAN, list_dapan.get(0));
		startActivity(intent);
	}

	public void szcz(View v) {
		Intent intent = new Intent(TabStockActivity.this,
				StockDetailActivity.class);
		intent.putExtra(StockDetailActivity.PRICE_BEAN, list_dapan.get(1));
		startActivity(intent);

	}

	public void cybz(View v) {
		Intent intent = new Intent(TabStockActivity.this,
				StockDetailActivity.class);
		intent.putExtra(StockDetailActivity.PRICE_BEAN, list_dapan.get(2));
		startActivity(intent);

	}

	/**
	 * 弹出评论输入面板，未登录时提示登录<br>
	 * 
	 * @param v
	 */
	private void editComment(View v) {
		if (TextUtils.isEmpty(NetWork.getAuthCode(this))) {

			Toast.makeText(TabStockActivity.this, R.string.login_to_comment,
					Toast.LENGTH_SHORT).show();
		} else {

			if (edit_comment == null) {// 首次使用时创建面板
				edit_comment = getLayoutInflater().inflate(R.layout.edit_comment,
						null);
				popupWindow = new PopupWindow(
						edit_comment,
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, true);

				// PopupWindow closes on an outside touch only when it has a background drawable,
				// so an empty BitmapDrawable is set.
				popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置背景
				popupWindow.setOutsideTouchable(true); // 设置点击屏幕其它地方弹出菜单消失
				popupWindow.setAnimationStyle(R.style.PopupAnimation); // 动画效果
				popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				et_comment = (EditText) edit_comment.findViewById(R.id.et_comment);
				edit_ok = (ImageButton) edit_comment.findViewById(R.id.edit_ok);
				edit_cancel = (ImageButton) edit_comment
						.findViewById(R.id.edit_cancel);

				/*
				 * 内容监听
				 */
				et_comment.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// The send button looks selected only while the field holds text.
						if (s.length() == 0) {
							edit_ok.setSelected(false);
						} else {
							edit_ok.setSelected(true);
						}

					}

				});

				edit_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Empty input is never posted. replyTasks clears the field after reading it.
						if (!(TextUtils.isEmpty(et_comment.getText()))) {// 若为空不传递
							new Thread(replyTasks).start();//发表评论
							if (popupWindow.isShowing()) {
								popupWindow.dismiss();
							}
							
						} else {
							Toast.makeText(TabStockActivity.this,
									R.string.comment_null, Toast.LENGTH_SHORT).show();
																					
						}

					}
				});
				edit_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						// Cancelling also discards the typed text, so the next panel opens empty.
						et_comment.setText("");
					}
				});

			}
			popupWindow.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
			et_comment.setFocusable(true);
			// The keyboard is requested 100 ms later on the UI thread, after the popup has attached
			// and the edit field can take focus.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) et_comment
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(et_comment, 0);
				}
			}, 100);
		}
	}

	/**
	 * Binds discussion items. It keeps the list it is given, so GetMoreTask appends reach it only
	 * while list4 is still that same object.
	 */
	class CommentAdapter extends BaseAdapter {

		private Context context;
		private List<CommentBean> list;
		private LayoutInflater inflater;

		public CommentAdapter(Context c, List<CommentBean> list) {
			this.context = c;
			this.list = list;
			inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position < 0) {
				return view;
			}
			view = convertView;
			ViewHolder holder;
			final CommentBean bean = list.get(position);

			if (convertView == null) {
				view = inflater.inflate(R.layout.list_comment, null);
				holder = new ViewHolder();
				holder.tv_nickname = (TextView) view
						.findViewById(R.id.tv_nickname);
				holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
				holder.tv_content = (TextView) view
						.findViewById(R.id.tv_content);
				holder.tv_reply_content = (TextView) view
						.findViewById(R.id.tv_reply_content);
				holder.tv_full_text = (TextView) view
						.findViewById(R.id.tv_full_text);
				holder.btn_reply = (ImageButton) view
						.findViewById(R.id.btn_reply);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				// A recycled row may come from a long comment, so the full-text link and reply
				// area are hidden before rebinding.
				holder.tv_full_text.setVisibility(View.GONE);
				holder.tv_reply_content.setVisibility(View.GONE);
			}

			holder.tv_nickname.setText(bean.getNickname());
			holder.tv_date.setText(bean.getDateline());
			String content = bean.getContent();
			// Comments longer than 50 characters show the first 50 plus "..." and a link that
			// opens a full-screen popup; an 80-character comment becomes 53 shown characters. The
			// popup is built again on each bind.
			if (content.length() > 50) {
				/*
				 * 点击浏览详细内容
				 */
				View full_text = getLayoutInflater().inflate(
						R.layout.full_text, null, true);
				final PopupWindow popupWindow = new PopupWindow(full_text,
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

				popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置背景
				popupWindow.setOutsideTouchable(false); // 点击屏幕其它地方不消失
				popupWindow.setAnimationStyle(R.style.PopupAnimation); // 动画效果
				TextView tv_date = (TextView) full_text
						.findViewById(R.id.tv_date);
				TextView tv_nickname = (TextView) full_text
						.findViewById(R.id.tv_nickname);
				WebView wv_full_text = (WebView) full_text
						.findViewById(R.id.wv_full_text);

				// JavaScript is off and every link load is swallowed by returning true, so the
				// WebView only shows the HTML given here.
				wv_full_text.getSettings().setJavaScriptEnabled(false);
				wv_full_text.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						return true;
					}
				});
				wv_full_text.setVerticalScrollBarEnabled(false);
				wv_full_text.setBackgroundColor(0);
				wv_full_text.getSettings().setDefaultFontSize(18);
				TextView tv_close = (TextView) full_text
						.findViewById(R.id.tv_close);
				tv_date.setText(bean.getDateline());
				tv_nickname.setText(bean.getNickname());

				// When no full text is returned, the short content is shown first and
				// GetFullTextTask loads the complete text into the same WebView later.
				String full_content = NetWork.getFullText(bean.getTid());// 获得完整内容
				if (full_content != null) {
					// Character 160 is a non-breaking space. Each one becomes two &nbsp; entities
					// in the HTML body.
					char ch = 160;
					// The body is wrapped in HTML that uses a bundled asset font, double line
					// height and an eight-space indent.
					full_content = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body{font-family:MSFont}</style></head><body style='line-height:200%'>"
							+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
							+ full_content.replaceAll(String.valueOf(ch),
									"&nbsp;&nbsp;") + "</body></html>";
					wv_full_text.loadDataWithBaseURL("about:blank",
							full_content, "text/html", "utf-8", null);
					wv_full_text.setBackgroundColor(0);
				} else {
					char ch = 160;
					String full_content1 = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body{font-family:MSFont}</style></head><body style='line-height:200%'>"
							+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
							+ content.replaceAll(String.valueOf(ch),
									"&nbsp;&nbsp;") + "</body></html>";
					wv_full_text.loadDataWithBaseURL("about:blank",
							full_content1, "text/html", "utf-8", null);
					wv_full_text.setBackgroundColor(0);
					GetFullTextTask task = new GetFullTextTask(bean.getTid(),
							wv_full_text);// 没有完整内容时异步获取
					task.execute();
				}
				tv_close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

				holder.tv_full_text.setVisibility(View.VISIBLE);
				holder.tv_full_text.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.showAtLocation(v.getRootView(),
								Gravity.CENTER, 0, 0);
					}
				});
				content = content.substring(0, 50) + "...";
			}

			holder.tv_content.setText(content);
			holder.btn_reply.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shared totid is set before the panel opens, so replyTasks posts to this
					// row's topic.
					totid = bean.getTid();
					editComment(v);
				}
			});

			return view;
		}

		class ViewHolder {
			/* 评论用户的昵称,时间,评论内容 */
			TextView tv_nickname, tv_date, tv_content, tv_reply_content,
					tv_full_text;
			ImageButton btn_reply;
		}

	}

	/**
	 * Keeps newsIndex in step with the visible page, starts a refresh when that page's list is
	 * empty, and slides the indicator. The slide lasts one millisecond per pixel: moving from 0 to
	 * 240 px takes 240 ms.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		// Event when selected page
		@Override
		public void onPageSelected(int position) {
			int left = 0;
			newsIndex = position;

			switch (position) {
			case 0:
				left = btn_xw.getLeft();
				if (list1 == null || list1.size() == 0) {
					mPullDownView1.scrollToUpdate(true);
				}
				break;
			case 1:
				left = btn_gg.getLeft();
				if (list2 == null || list2.size() == 0) {
					mPullDownView2.scrollToUpdate(true);
				}
				break;
			case 2:
				left = btn_yb.getLeft();
				if (list3 == null || list3.size() == 0) {
					mPullDownView3.scrollToUpdate(true);
				}
				break;
			case 3:
				left = btn_tl.getLeft();
				if (list4 == null || list4.size() == 0) {
					mPullDownView4.scrollToUpdate(true);
				}
				break;
			}
			// The animation runs from the old position to the new one, and leftMargin is updated
			// first, so later moves start from the right place.
			int delta = left - lp.leftMargin;
			lp.leftMargin = left;
			bg.setLP(lp);
			TranslateAnimation ani = new TranslateAnimation(0, delta, 0, 0);
			ani.setDuration(Math.abs(delta));
			bg.startAnimation(ani);
		}

		// Event when scrolling page
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		// Event when scrolling page state
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * The footer is not selectable. A click shows the progress bar and starts GetMoreTask unless
	 * one is already running.
	 */
	private void setupListFooter() {

		mListFooter = View.inflate(this, R.layout.listview_footer, null);
		lv_news4.addFooterView(mListFooter, null, false);

		mListFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreGIF.setVisibility(View.VISIBLE);// 加载更多显示
				if (mGetMoreTask == null
						|| mGetMoreTask.getStatus() != GetMoreTask.Status.RUNNING) {
					mGetMoreTask = new GetMoreTask();
					mGetMoreTask.execute();
				}
			}
		});
		// 加载更多时显示的进度条
		loadMoreGIF = (ProgressBar) findViewById(R.id.rectangleProgressBar);

	}

	/**
	 * Switches between the quote layout and the news layout and refreshes the side now shown.
	 * Entering news mode rebuilds the indicator 100 ms later, sized to the measured tab button,
	 * and adds it at index 0 so it sits behind the other views.
	 */
	@Override
	public void onClick(View v) {
		i_btn = v.getId();
		FrameLayout layout_zxg_price = (FrameLayout) findViewById(R.id.layout_zxg_price);// 自选股行情列表控件
		LinearLayout layout_zxg_news = (LinearLayout) findViewById(R.id.layout_zxg_news);// 自选股新闻布局

		if (i_btn == R.id.btn_my_stocks) {// 行情菜单
			layout_zxg_news.setVisibility(View.INVISIBLE);
			layout_zxg_price.setVisibility(View.VISIBLE);
			ll_btns.setBackgroundResource(R.drawable.bg15);
			mPullDownView0.scrollToUpdate(true);
		} else {
							layout_zxg_news.setVisibility(View.VISIBLE);
							layout_zxg_price.setVisibility(View.INVISIBLE);
							ll_btns.setBackgroundResource(R.drawable.bg16);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									FrameLayout fLayout = (FrameLayout) findViewById(R.id.FrameLayout1);
									fLayout.removeView(bg);
									bg = new TabView(TabStockActivity.this);
									lp = new FrameLayout.LayoutParams(btn_xw.getMeasuredWidth(),
											btn_xw.getMeasuredHeight());
									bg.setLayoutParams(lp);
									fLayout.addView(bg, 0);
								}
							}, 100);
							// Jumping to page 0 without animation does not fire onPageSelected
							// when page 0 is already current, so the empty check below starts the
							// refresh instead.
							vp.setCurrentItem(0, false);
			if (list1 == null || list1.size() == 0) {
				mPullDownView1.scrollToUpdate(true); // 下拉刷新
			}
		}

	}

	/**
	 * Loads the next page of discussion, using the last loaded item's tid and addtime as the
	 * position to continue from. An empty list4 makes the index -1 lookup throw, which is caught
	 * and returns null.
	 */
	class GetMoreTask extends AsyncTask<Void, Integer, List> {

		@Override
		protected List doInBackground(Void... params) {// 执行耗时操作
			try {
				StringBuilder sb = new StringBuilder("");
				for (int i = 0; i < NetWork.MYSTOCKS.size(); i++) {
					String code = NetWork.MYSTOCKS.get(i).getFullId();
					sb.append(code);
					if (i < NetWork.MYSTOCKS.size() - 1) {
						sb.append(",");
					}
				}
				String url = "http://cy.community.example/api.php?mod=stock&code=topic_list";
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("secuCode", sb.toString()));
				params1.add(new BasicNameValuePair("type", "discuss"));
				params1.add(new BasicNameValuePair("lastid", list4.get(
						list4.size() - 1).getTid()));
				params1.add(new BasicNameValuePair("lasttimestamp", list4.get(
						list4.size() - 1).getAddtime()));

				String strResult = NetWork.getData(TabStockActivity.this, url,
						params1);
				Log.i("comment", strResult);
				return PullSTCNService.readComment(strResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		// 加载完成
		@Override
		protected void onPostExecute(List result) {
			// A null result shows the "no more" Toast; an empty non-null result appends nothing
			// and shows no Toast.
			loadMoreGIF.setVisibility(View.GONE);// 加载更多隐藏
			if (result != null) {
				list4.addAll(result);// 在原有的数据中添加了新的数据
				cAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(TabStockActivity.this, R.string.list_no_more,
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Views for one market index slot, filled by settingDaPanView.
	 */
	class DaPanHolder {
		TextView tv_now_price;
		TextView tv_name;
		TextView tv_rate;
	}

	/* 自选股行情 */
	class StockPriceAdapater extends BaseAdapter {
		// 界面线程上最后取到的列表：工作线程换掉的NetWork.MYSTOCKS要等到通知时才显示
		private List<PriceBean> items = NetWork.MYSTOCKS;

		public StockPriceAdapater() {
		}

		/**
		 * Re-reads NetWork.MYSTOCKS only here, so getCount and getItem keep matching the list the
		 * ListView last laid out until the UI thread notifies.
		 */
		@Override
		public void notifyDataSetChanged() {
			items = NetWork.MYSTOCKS;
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

		/**
		 * Fills a row and colours the switchable cell. A lowPrice of 0 or 99999 and above shows
		 * dashes and the stop label on gray. Otherwise the rate sign and the red_rise setting
		 * choose the drawable, and a rate of exactly 0 gets bg14 under either setting.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = null;

			// Returns no view for a position past the end of the list.
			if ((items == null && items.size() == 0)
					|| (items.size() - 1 < position)) {
				return view;
			}
			view = convertView;
			StockHolder holder;
			if (view == null) {
				view = LayoutInflater.from(TabStockActivity.this).inflate(
						R.layout.stock_price_item, null);
				holder = new StockHolder();
				holder.tv_name = (TextView) view
						.findViewById(R.id.tv_stock_name);
				holder.tv_code = (TextView) view
						.findViewById(R.id.tv_stock_code);
				holder.tv_price = (TextView) view
						.findViewById(R.id.tv_stock_price);
				holder.tv_other = (TextView) view
						.findViewById(R.id.tv_stock_other);
				view.setTag(holder);
			} else {
				holder = (StockHolder) view.getTag();
			}
			PriceBean bean = (PriceBean) getItem(position);
			holder.tv_code.setText(bean.getCode());
			holder.tv_name.setText(bean.getName());
			holder.tv_price.setText(String.format("%.2f",
					NetWork.String2Float(bean.getNowPrice())));
			/* 涨跌模式切换 */
			switchStockItem(holder.tv_other, position);
			float f_lowPrice = NetWork.String2Float(bean.getLowPrice());
			if (f_lowPrice == 0 || f_lowPrice >= 99999) {
				holder.tv_price.setText("-----");
				holder.tv_other.setText(R.string.stock_stop);
				holder.tv_other.setBackgroundResource(R.color.font_gray);

			} else {
				if (!TextUtils.isEmpty(bean.getRate())) {
					boolean isRedUp = NetWork.red_rise(TabStockActivity.this);
					float f_rate = NetWork.String2Float(bean.getRate());
					if ((f_rate >= 0 && isRedUp)
							|| (f_rate <= 0 && (!isRedUp))) {
						holder.tv_other.setBackgroundResource(R.drawable.bg14);

					} else {
						holder.tv_other.setBackgroundResource(R.drawable.btn2);
					}
				} else {
					holder.tv_other.setBackgroundResource(R.color.font_gray);
				}

			}

			// Tapping any row's cell advances the shared fieldIndex for all rows, for example from
			// 2 to 0 with three labels. It also updates the header label, and the notify in
			// switchStockItem redraws the other rows.
			holder.tv_other.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fieldIndex = (fieldIndex + 1) % fields.length;
					tv_stock_other.setText(fields[fieldIndex]);
					switchStockItem(v, position);
				}
			});
			return view;
		}

		/**
		 * 切换涨跌
		 * 
		 * @param v
		 * @param i
		 */
		protected void switchStockItem(View v, int i) {
			String txt = null;
			PriceBean bean = (PriceBean) getItem(i);
			String s_prefix = "";
			// 带%涨跌幅，涨跌额，亿元市值
			if (NetWork.String2Float(bean.getRate()) > 0) {
				s_prefix = "+";
			}

			Float mc = 0f;
			switch (fieldIndex) {
			case 0:
				mc = NetWork.String2Float(bean.getRate());
				txt = s_prefix + String.format("%.2f%%", mc);
				break;

			case 1:
				mc = NetWork.String2Float(bean.getChange());
				txt = s_prefix + String.format("%.2f", mc);
				break;
			case 2:
				mc = NetWork.String2Float(bean.getMarketValue()) / 100000000f;
				txt = String.format("%.2f亿", mc);
				break;
			}
			((TextView) v).setText(txt);
			// Notifying here re-reads MYSTOCKS and redraws every row with the new column.
			this.notifyDataSetChanged();

		}

		class StockHolder {
			TextView tv_code, tv_name, tv_price, tv_other;

		}
	}

	@Override
	public void onRefresh() {
		initAPP();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog dialog = new AlertDialog.Builder(TabStockActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alert_dialog_exit)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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
			return super.onKeyDown(keyCode, event);
		}
		// Back is consumed: it asks first and then ends the whole process.
		return true;
	}

}
