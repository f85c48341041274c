/*
 * Shows the live detail of one stock, passed in as a PriceBean extra, and lets the user add it to
 * or remove it from favourites, switch between bulletin and comment lists, reply, share and open a
 * finance popup. Network work runs on plain threads or an AsyncTask. The refresh, add, tab-switch
 * and delete workers post message 0, 1, 2 or 3 to MyHandler, which updates views on the main
 * thread. The reply and share workers only show toasts. Workers and handler share priceBean, list,
 * newsIndex, bitmap, finance_items and the favourite flags through fields. A full load starts when
 * the pull-down list fires onRefresh, and finish broadcasts a refresh only when the favourite
 * state changed during the visit.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.android.stock.adapter.BulletinAdapter;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.bean.CommentBean;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.GetFullTextTask;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.PullSTCNService;
import com.taldaro.android.stock.util.SqlService;
import com.taldaro.android.stock.view.PullDownListView;
import com.taldaro.android.stock.view.PullDownListView.OnRefreshListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Serves as its own gesture listener, where only onFling acts, and as the refresh listener of the
 * pull-down list.
 */
public class StockDetailActivity extends Activity implements
		OnGestureListener, OnRefreshListener {
	// 股票对象
	public final static String PRICE_BEAN = "priceBean";
	/**
	 * getStockData reads the returned row by position in this order, so index 2 is nowPrice and
	 * index 17 is tradingDay. Reordering this list shifts every setter there.
	 */
	private static final String WS_NEEDCOLUMNS = "secuCode,secuAbbr,nowPrice,changeRate,change,prevClosePrice,openPrice,turnoverVolume,turnover,highPrice,lowPrice,PERatio,deviation,turnoverValue,circulateMarketValue,committee,totalMarketValue,tradingDay";
	private static final String YUAN = "  元";
	private static final String WANYUAN = "  万元";
	/**
	 * Fed every touch event by dispatchTouchEvent so a horizontal fling can close the screen from
	 * anywhere.
	 */
	private GestureDetector mGestureDetector;

	/**
	 * Set from the intent extra in initUI. getStockData then overwrites its quote fields on a
	 * worker thread, and showStockDetail reads them after message 0.
	 */
	private PriceBean priceBean;

	private ImageButton edit_cancel;
	private ImageButton edit_ok;
	private EditText et_comment;
	/**
	 * Null until editComment first builds the reply popup. et_comment, edit_ok, edit_cancel and
	 * pw_reply are assigned in the same block.
	 */
	private View edit_comment;

	private PullDownListView pdlv;
	/**
	 * Added at most once, the first time a loaded list holds exactly 20 entries, and never
	 * removed.
	 */
	private View mListFooter;
	/**
	 * Only one of bAdapter and cAdapter matches the current tab. GetMoreTask picks which one to
	 * notify by newsIndex.
	 */
	private BulletinAdapter<BulletinBean> bAdapter;
	private CommentAdapter cAdapter;
	private boolean isFav = false; // 刚开始没添加自选股，标识符为false
	/**
	 * Also chooses what an iv_op click does: true opens the alert, share and delete menu, false
	 * starts an add.
	 */
	private boolean isChangeFav = false; // 是否有过改变行为
	/**
	 * Values 0 to 2 request a bulletin kind from the stockNews service and pick the
	 * BulletinAdapter mode. Value 3 loads comments from the topic API instead. When isDaPan is
	 * set, it is fixed at 3.
	 */
	private int newsIndex = 0;
	private int top = 0;
	/**
	 * Page of the stockNews service. getStockNews resets it to 1 and GetMoreTask pre-increments
	 * it, so the first extra load asks for page 2.
	 */
	private int page = 1;
	/**
	 * Cropped trend image from getStockTrend, or null if no download has succeeded yet.
	 * showStockDetail hands it to imgv_k.
	 */
	private Bitmap bitmap = null;

	/**
	 * Slots 6 to 12 of the quote header. When isDaPan is set, slot 6 is relabelled and slots 7 to
	 * 12 are hidden.
	 */
	private TextView tv_stock_title_item6;
	private TextView tv_stock_title_item7;
	private TextView tv_stock_title_item8;
	private TextView tv_stock_title_item9;
	private TextView tv_stock_title_item10;
	private TextView tv_stock_title_item11;
	private TextView tv_stock_title_item12;

	private TextView tv_stock_price;
	private TextView tv_yes_price;
	private TextView tv_start_price;
	private TextView tv_updownprice;
	private TextView tv_rate;
	private TextView tv_volume;
	private TextView tv_highest_price;
	private TextView tv_transaction;
	private TextView tv_capitalisation;
	private TextView tv_lowest_price;
	private TextView tv_turnover;
	private TextView tv_PERatio;
	private TextView tv_deviation;
	private TextView tv_circulateMarketValue;
	private TextView tv_committee;
	private TextView tv_public_time;
	private ImageView iv_public_time_title;
	private ImageView imgv_k;

	// 当前活动窗口界面，仅用于点击务空白处关闭
	private PopupWindow pw_finance = null;
	/**
	 * Built once by showButtonMenu and reused. MyListener dismisses it before acting.
	 */
	private PopupWindow pw_stock = null;
	private PopupWindow pw_reply;

	/**
	 * Add or more button. Its image follows isChangeFav: btn_add_stock when false,
	 * btn_stock_more_unselect when true.
	 */
	private ImageView iv_op;
	/**
	 * Assigned in setupListFooter, so it is only usable once the footer exists.
	 */
	private ProgressBar loadMoreGIF;

	/**
	 * Shown before add, delete and tab switches. Handler cases 1, 2 and 3 dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * isAdd and isDel are written by their worker before the message is sent, and read by the
	 * handler when that message arrives.
	 */
	private boolean isAdd = false;
	private boolean isDel = false;
	/**
	 * True for the three full ids tested in initUI. It hides favourites, the finance button and
	 * the tabs, and changes the request codes in getStockData.
	 */
	private boolean isDaPan = false;
	private boolean isShare = false;

	/**
	 * These four are only looked up when isDaPan is false. Otherwise they stay null.
	 */
	private RadioButton rb_xw;
	private RadioButton rb_gg;
	private RadioButton rb_yb;
	private RadioButton rb_tl;

	/**
	 * Kept so a second footer click while a load is running does not start a parallel load.
	 */
	private GetMoreTask mGetMoreTask;
	/**
	 * Raw list holding BulletinBean items for tabs 0 to 2 and CommentBean items for tab 3. The
	 * adapters hold this same reference, so GetMoreTask can addAll and then notify.
	 */
	private List list;
	/**
	 * Created during field initialisation on the main thread, so its messages are handled there.
	 * Codes are 0 refresh, 1 add, 2 tab switch and 3 delete.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Full reload started by onRefresh. It loads quote, trend image, then finance and favourite
	 * status unless isDaPan is set, then the list for the current tab.
	 */
	private Runnable mTask = new Runnable() {
		public void run() {
			// The worker thread gets its own Looper so the Toasts and NetWork calls made from it
			// have a message queue. Each worker quits its Looper once its Toasts have had time to
			// show, so loop() returns and the thread ends.
			Looper.prepare();
			getStockData();
			getStockTrend();
			if (!isDaPan) {
				getStockFinance();
				isFav = NetWork.stockIsFav(priceBean.getFullId(),
						StockDetailActivity.this);
				// isChangeFav starts equal to isFav and then tracks later add and delete results.
				// finish compares the two to decide whether to broadcast.
				isChangeFav = isFav;
			}

			getStockNews();

			// Message 0 makes the handler fill every view and end the pull-down refresh animation.
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			mHandler.sendMessage(msg);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * Runs NetWork.addStock and reports with message 1. The handler flips isChangeFav only if
	 * isAdd came back true.
	 */
	private Runnable mAddStockTask = new Runnable() {
		public void run() {
			Looper.prepare();
			isAdd = NetWork.addStock(priceBean, StockDetailActivity.this);
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * Reloads only the list for the newly chosen newsIndex. Message 2 then rebinds it through
	 * showNewsList.
	 */
	private Runnable newsTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			getStockNews();
			Message msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};
	/**
	 * Tid of the comment being replied to. A row's reply button sets it before opening the editor,
	 * and replyTasks sends it.
	 */
	private String totid;
	// 回复
	private Runnable replyTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				// Posts the typed text with the target tid as form fields. Only the raw response
				// text decides success.
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("content", et_comment
						.getEditableText().toString()));
				params.add(new BasicNameValuePair("totid", totid));
				params.add(new BasicNameValuePair("from", "iphone"));
				params.add(new BasicNameValuePair("type", "both"));
				String url = "http://cy.quotes.example/api.php?mod=topic&code=add";

				String strResult = NetWork.getData(StockDetailActivity.this,
						url, params);
				Log.i("add_reply", strResult);
				// Success means the response contains the literal text "ret":0. Any other reply,
				// or an exception, shows comment_fail. Both paths clear the field.
				if (strResult.contains("\"ret\":0")) {

					Toast.makeText(StockDetailActivity.this,
							R.string.comment_success, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(StockDetailActivity.this,
							R.string.comment_fail, Toast.LENGTH_SHORT).show();
				}
				et_comment.setText("");

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(StockDetailActivity.this,
						R.string.comment_fail, Toast.LENGTH_SHORT).show();
				et_comment.setText("");
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * Posts a one-line summary of the stock to the comment API. No handler message is sent, so its
	 * only feedback is a toast.
	 */
	private Runnable shareTasks = new Runnable() {

		public void run() {
			Looper.prepare();
			try {
				// The stock_share string gets five values: name, full id, current price, change,
				// and the rate with a percent sign appended.
				String content = StockDetailActivity.this.getString(R.string.stock_share,
						priceBean.getName(), priceBean.getFullId(),
						priceBean.getNowPrice(), priceBean.getChange(),
						priceBean.getRate() + "%");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("content", content));
				params.add(new BasicNameValuePair("from", "stockadvices"));
				String url = "http://cy.quotes.example/api.php?mod=topic&code=add";
				String ret = NetWork.getData(StockDetailActivity.this, url,
						params);
				if (ret.contains("\"ret\":0")) {
					Toast.makeText(StockDetailActivity.this, R.string.share_success,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(StockDetailActivity.this, R.string.share_fail,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(StockDetailActivity.this, R.string.share_fail,
						Toast.LENGTH_SHORT).show();
			}

			NetWork.quitLooperLater();
			Looper.loop();

		}
	};

	/**
	 * Runs NetWork.deleteStock and reports with message 3, where the handler clears isChangeFav
	 * only on success.
	 */
	private Runnable mDelStockTask = new Runnable() {
		public void run() {
			Looper.prepare();
			isDel = NetWork.deleteStock(priceBean, StockDetailActivity.this);
			Message msg = mHandler.obtainMessage();
			msg.what = 3;
			mHandler.sendMessage(msg);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};
	/**
	 * First row of the first array returned by ggcwzb. It stays null until getStockFinance
	 * succeeds, and refreshFinanceItems reads positions 2 to 13 from it.
	 */
	private JSONArray finance_items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initUI must run before saveToRecent and initAPP because it reads priceBean from the
		// intent and creates pdlv, which both of them use.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_detail);
		initUI();
		saveToRecent(priceBean);
		initAPP();

	}

	/*
	 * (non-Javadoc) 通知列表刷新
	 * 
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// back, onFling and the system all end up here. A broadcast goes out only when isChangeFav
		// differs from the status loaded at refresh. For example, entering as a favourite and
		// deleting it sends one, while adding then deleting sends none.
		super.finish();
		if (isFav == isChangeFav) {
			return;
		}
		Intent intent = new Intent();
		// Receivers match on this action and on the CHANGE extra carrying REFRESHCODE, both
		// defined by TabStockActivity.
		intent.setAction("android.intent.action.STOCK_REFRESH");
		intent.putExtra(TabStockActivity.CHANGE, TabStockActivity.REFRESHCODE);
		sendBroadcast(intent);
	}

	private void initAPP() {
		// Without an active network nothing is requested. The headers keep their layout defaults
		// and the list keeps the empty placeholder adapter.
		if (NetWork.checkActiveNetwork(this)) {
			pdlv.scrollToUpdate(true);
		}
	}

	/* (non-Javadoc) 监听手势
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's result is ignored and super still dispatches, so child views keep
		// receiving every touch while flings are watched.
		this.mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@SuppressWarnings("unchecked")
	private void initUI() {
		mGestureDetector = new GestureDetector(this, this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.dialog_proc_title);
		progressDialog.setMessage(getString(R.string.dialog_proc_body));
		// Assumes the intent carries extras holding a PriceBean under PRICE_BEAN. Nothing else in
		// this file sets priceBean.
		priceBean = (PriceBean) getIntent().getExtras().get(PRICE_BEAN);
		// The literal is on the left of each equals, so a null full id yields false instead of
		// throwing.
		isDaPan = ("SH000001".equals(priceBean.getFullId()) || "SZ399001"
				.equals(priceBean.getFullId()))
				|| "SZ399006".equals(priceBean.getFullId());
		TextView tv_stock_name = (TextView) findViewById(R.id.tv_stock_name);
		TextView tv_stock_code = (TextView) findViewById(R.id.tv_stock_code);
		tv_stock_name.setText(priceBean.getName());
		tv_stock_code.setText(priceBean.getCode());
		tv_public_time = (TextView) findViewById(R.id.tv_public_time);
		iv_public_time_title = (ImageView) findViewById(R.id.iv_public_time_title);
		iv_op = (ImageView) findViewById(R.id.iv_op);

		// INVISIBLE, not GONE, keeps the button's space so the title layout does not shift.
		iv_op.setVisibility(isDaPan ? View.INVISIBLE : View.VISIBLE);

		iv_op.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (isChangeFav) {
					showButtonMenu(v);

				} else {
					// Dismissing first lets a dialog that is still open from an earlier action be
					// shown again cleanly.
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					progressDialog.show();
					new Thread(mAddStockTask).start();
				}
			}
		});

		pdlv = (PullDownListView) findViewById(R.id.pullDownListView1);
		pdlv.setRefreshListener(this);

		View stock_view = LayoutInflater.from(this).inflate(
				R.layout.list_header_stock_detail_1, null);
		// The false argument makes the header unselectable, so taps on the quote block are not
		// list clicks.
		pdlv.mListView.addHeaderView(stock_view, null, false);
		tv_stock_price = (TextView) stock_view
				.findViewById(R.id.tv_stock_price);
		tv_yes_price = (TextView) stock_view.findViewById(R.id.tv_yes_price);
		tv_start_price = (TextView) stock_view
				.findViewById(R.id.tv_start_price);
		tv_updownprice = (TextView) stock_view
				.findViewById(R.id.tv_updownprice);
		tv_rate = (TextView) stock_view.findViewById(R.id.tv_rate);
		tv_volume = (TextView) stock_view.findViewById(R.id.tv_volume);
		tv_turnover = (TextView) stock_view.findViewById(R.id.tv_turnover);
		tv_highest_price = (TextView) stock_view
				.findViewById(R.id.tv_highest_price);
		tv_lowest_price = (TextView) stock_view
				.findViewById(R.id.tv_lowest_price);
		tv_transaction = (TextView) stock_view.findViewById(R.id.tv_transaction);
		tv_capitalisation = (TextView) stock_view
				.findViewById(R.id.tv_capitalisation);
		tv_PERatio = (TextView) stock_view.findViewById(R.id.tv_PERatio);
		tv_deviation = (TextView) stock_view.findViewById(R.id.tv_deviation);
		tv_circulateMarketValue = (TextView) stock_view
				.findViewById(R.id.tv_circulateMarketValue);
		tv_committee = (TextView) stock_view.findViewById(R.id.tv_committee);

		tv_stock_title_item6 = (TextView) stock_view
				.findViewById(R.id.tv_stock_title_item6);
		tv_stock_title_item7 = (TextView) stock_view
				.findViewById(R.id.tv_stock_title_item7);
		tv_stock_title_item8 = (TextView) stock_view
				.findViewById(R.id.tv_stock_title_item8);
		tv_stock_title_item9 = (TextView) stock_view
				.findViewById(R.id.tv_stock_title_item9);
		tv_stock_title_item10 = (TextView) stock_view
				.findViewById(R.id.tv_stock_title_item10);
		tv_stock_title_item11 = (TextView) stock_view
				.findViewById(R.id.tv_stock_title_item11);
		tv_stock_title_item12 = (TextView) stock_view
				.findViewById(R.id.tv_stock_title_item12);

		// The second header carries the trend image and the tab radio group, below the quote
		// block.
		View stock_view2 = LayoutInflater.from(this).inflate(
				R.layout.list_header_stock_detail_2, null);
		imgv_k = (ImageView) stock_view2.findViewById(R.id.imgv_k);
		pdlv.mListView.addHeaderView(stock_view2, null, false);

		if (isDaPan) {
			// Only comments are offered when isDaPan is set, so the tab group is removed and index
			// 3 is forced.
			newsIndex = 3;
			RadioGroup rg = (RadioGroup) stock_view2
					.findViewById(R.id.radioGroup1);
			rg.setVisibility(View.GONE);
		} else {
			rb_xw = (RadioButton) stock_view2.findViewById(R.id.rbtn_news);
			rb_gg = (RadioButton) stock_view2
					.findViewById(R.id.rbtn_announcement);
			rb_yb = (RadioButton) stock_view2.findViewById(R.id.rbtn_report);
			rb_tl = (RadioButton) stock_view2.findViewById(R.id.rbtn_comment);
			OnClickListener onClickListener = new OnClickListener() {

				public void onClick(View v) {
					((RadioButton) v).setChecked(true);
					switch (v.getId()) {
					case R.id.rbtn_news:
						newsIndex = 0;
						break;
					case R.id.rbtn_announcement:
						newsIndex = 1;
						break;
					case R.id.rbtn_report:
						newsIndex = 2;
						break;
					case R.id.rbtn_comment:
						newsIndex = 3;
						break;
					default:
						break;
					}
					progressDialog.show();
					new Thread(newsTasks).start();
				}
			};
			rb_xw.setOnClickListener(onClickListener);
			rb_gg.setOnClickListener(onClickListener);
			rb_yb.setOnClickListener(onClickListener);
			rb_tl.setOnClickListener(onClickListener);
		}

		// An empty placeholder adapter lets the two headers show before any data arrives.
		// showStockDetail replaces it.
		pdlv.mListView.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1));
		final Button btn_finance = (Button) findViewById(R.id.btn_finance);
		// getStockFinance is skipped when isDaPan is set, so the finance button is hidden for
		// those ids as well.
		btn_finance.setVisibility(isDaPan ? View.INVISIBLE : View.VISIBLE);
		btn_finance.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showStockFinance();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void getStockNews() {
		page = 1;
		try {
			if (newsIndex == 3) {
				String url = "http://cy.quotes.example/api.php?mod=stock&code=topic_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("secuCode", priceBean
						.getFullId()));
				params.add(new BasicNameValuePair("type", "discuss"));
				String strResult = NetWork.getData(this, url, params);
				// On failure the exception is printed and list is emptied, so no list of the
				// previous tab's kind is shown. The show methods replace null with an empty list.
				list = PullSTCNService.readComment(strResult);
			} else {
				// SOAP stockNews call: in0 carries newsIndex and in1 the stock code. in3 is "20",
				// the same count that showStockDetail and showNewsList test before adding the
				// load-more footer.
				SoapObject rpc = new SoapObject(
						"http://stockDetail.service.quotes.example", "stockNews");
				rpc.addProperty("in0", newsIndex + "");
				rpc.addProperty("in1", priceBean.getCode());
				rpc.addProperty("in2", "0");
				rpc.addProperty("in3", "20");
				rpc.addProperty("in4", "1");

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapSerializationEnvelope.VER11);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				HttpTransportSE ht = new HttpTransportSE(
						"http://service.quotes.example/ws/StockDetailService");
				ht.debug = true;
				ht.call("http://stockDetail.service.quotes.example#stockNews",
						envelope);
				// The reply body's first property is a text payload that PullSTCNService turns
				// into BulletinBean items.
				String strResult = ((SoapObject) envelope.bodyIn).getProperty(0)
						.toString();
				list = PullSTCNService.stockBulletin(strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList();
		}
	}

	/**
	 * 显示添加的按钮列表
	 * 
	 * @param v
	 */
	protected void showButtonMenu(View v) {
		// The menu view and its three icons are built only on the first call. Later calls just
		// reposition and show it.
		if (pw_stock == null) {
			View view = getLayoutInflater().inflate(R.layout.pw_stock_menu,
					null);
			ImageView iv_alert = (ImageView) view
					.findViewById(R.id.iv_add_stock_alert);
			ImageView iv_share = (ImageView) view
					.findViewById(R.id.iv_share_stock);
			ImageView iv_del = (ImageView) view
					.findViewById(R.id.iv_cancel_stock);
			MyListener myListener = new MyListener();
			iv_alert.setOnClickListener(myListener);
			iv_share.setOnClickListener(myListener);
			iv_del.setOnClickListener(myListener);
			pw_stock = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}

		// A background drawable is set with outside-touchable and focusable so a tap outside the
		// popup dismisses it.
		pw_stock.setBackgroundDrawable(new BitmapDrawable());
		pw_stock.setOutsideTouchable(true);
		pw_stock.setFocusable(true);
		int[] location = new int[2];
		v.getLocationInWindow(location);
		// The menu is placed three anchor heights above the anchor's top. For an anchor at y 1000
		// that is 60 tall, the popup's top is at 820.
		int h = v.getHeight() * 3;
		pw_stock.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - h);
	}

	/**
	 * Closes the menu first, then routes by icon id to alert, share or delete.
	 */
	class MyListener implements OnClickListener {

		public void onClick(View v) {
			if (pw_stock.isShowing()) {
				pw_stock.dismiss();
			}
			switch (v.getId()) {
			case R.id.iv_add_stock_alert:
				showStockAlert();
				break;

			case R.id.iv_share_stock:
				showStock4CY();
				break;

			case R.id.iv_cancel_stock:
				// The icon is reset before the delete result is known. If the delete fails, the
				// handler sets the menu icon back, as isChangeFav stays true.
				iv_op.setImageResource(R.drawable.btn_add_stock);
				delStock();
				break;
			}

		}

	}

	/**
	 * Nothing is saved without a full id. A database failure is printed and shown as a toast
	 * instead of ending the activity.
	 */
	protected void saveToRecent(PriceBean bean) {
		if (bean == null || bean.getFullId() == null) {
			return;
		}
		try {
			SqlService sqlService = new SqlService(this);
			sqlService.saveRecentStock(bean);
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(this, "保存常用股票失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The popup and its FinanceHolder tag are created once. Each call refills the values from
	 * finance_items and shows the popup full screen.
	 */
	protected void showStockFinance() {
		if (pw_finance == null) {
			View view = getLayoutInflater().inflate(R.layout.pw_finance, null);

			FinanceHolder holder = new FinanceHolder();
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_item01 = (TextView) view.findViewById(R.id.tv_item01);
			holder.tv_item02 = (TextView) view.findViewById(R.id.tv_item02);
			holder.tv_item03 = (TextView) view.findViewById(R.id.tv_item03);
			holder.tv_item04 = (TextView) view.findViewById(R.id.tv_item04);
			holder.tv_item05 = (TextView) view.findViewById(R.id.tv_item05);
			holder.tv_item06 = (TextView) view.findViewById(R.id.tv_item06);
			holder.tv_item07 = (TextView) view.findViewById(R.id.tv_item07);
			holder.tv_item08 = (TextView) view.findViewById(R.id.tv_item08);
			holder.tv_item09 = (TextView) view.findViewById(R.id.tv_item09);
			holder.tv_item10 = (TextView) view.findViewById(R.id.tv_item10);
			holder.tv_item11 = (TextView) view.findViewById(R.id.tv_item11);
			view.setTag(holder);
			Button btn_close = (Button) view.findViewById(R.id.btn_close);
			btn_close.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					pw_finance.dismiss();
				}
			});
			pw_finance = new PopupWindow(view, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

		}
		// Refilled before every show, so values loaded by a later pull refresh appear without
		// rebuilding the view.
		refreshFinanceItems();
		pw_finance.setBackgroundDrawable(new BitmapDrawable());
		pw_finance.setOutsideTouchable(true);
		pw_finance.setFocusable(true);
		pw_finance.showAtLocation(this.getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Maps finance_items positions 3 to 13 onto items 01 to 11. An empty value shows "0.00"
	 * uncoloured, otherwise the value is red when zero or positive and green when negative. If
	 * finance_items is null or short, the exception is printed and the remaining views keep their
	 * earlier text.
	 */
	private void refreshFinanceItems() {
		final View view = pw_finance.getContentView();
		FinanceHolder holder = (FinanceHolder) view.getTag();
		try {
			holder.tv_time.setText("更新 : " + finance_items.getString(2));

			String tmp = finance_items.getString(3);
			if (!TextUtils.isEmpty(tmp)) {
				// The rounded text is parsed again for the sign. For example, "-0.001" becomes
				// "-0.00", which parses to -0.0, and -0.0 >= 0 is true, so it shows red.
				tmp = String.format("%.2f", Float.valueOf(tmp));
				holder.tv_item01.setText(tmp);

				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item01.setTextColor(Color.RED);
				} else {
					holder.tv_item01.setTextColor(this.getResources()
							.getColorStateList(R.color.green));
				}
			} else {
				holder.tv_item01.setText("0.00");
			}
			tmp = finance_items.getString(4);
			if (!TextUtils.isEmpty(tmp)) {
				tmp = String.format("%.2f", Float.valueOf(tmp));
				holder.tv_item02.setText(tmp);
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item02.setTextColor(Color.RED);
				} else {
					holder.tv_item02.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item02.setText("0.00");
			}
			tmp = finance_items.getString(5);
			if (!TextUtils.isEmpty(tmp)) {
				tmp = String.format("%.2f", Float.valueOf(tmp));
				holder.tv_item03.setText(tmp);
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item03.setTextColor(Color.RED);
				} else {
					holder.tv_item03.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item03.setText("0.00");
			}
			tmp = finance_items.getString(6);
			if (!TextUtils.isEmpty(tmp)) {
				tmp = String.format("%.2f", Float.valueOf(tmp));
				holder.tv_item04.setText(tmp);
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item04.setTextColor(Color.RED);
				} else {
					holder.tv_item04.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item04.setText("0.00");
			}
			tmp = finance_items.getString(7);
			if (!TextUtils.isEmpty(tmp)) {
				tmp = String.format("%.2f", Float.valueOf(tmp));
				holder.tv_item05.setText(tmp);
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item05.setTextColor(Color.RED);
				} else {
					holder.tv_item05.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item05.setText("0.00");
			}
			tmp = finance_items.getString(8);
			if (!TextUtils.isEmpty(tmp)) {
				// Position 8 is a fraction scaled by 100. For example, "0.153" shows as "15.30%".
				// Positions 9, 10 and 13 are printed as given with a percent sign, so "3.5" shows
				// "3.50%".
				holder.tv_item06.setText(String.format("%.2f%%",
						Float.valueOf(tmp) * 100));
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item06.setTextColor(Color.RED);
				} else {
					holder.tv_item06.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item06.setText("0.00");
			}
			tmp = finance_items.getString(9);
			if (!TextUtils.isEmpty(tmp)) {
				holder.tv_item07.setText(String.format("%.2f%%", Float.valueOf(tmp)));
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item07.setTextColor(Color.RED);
				} else {
					holder.tv_item07.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item07.setText("0.00");
			}
			tmp = finance_items.getString(10);
			if (!TextUtils.isEmpty(tmp)) {
				holder.tv_item08.setText(String.format("%.2f%%", Float.valueOf(tmp)));
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item08.setTextColor(Color.RED);
				} else {
					holder.tv_item08.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item08.setText("0.00");
			}
			tmp = finance_items.getString(11);
			if (!TextUtils.isEmpty(tmp)) {
				tmp = String.format("%.2f", Float.valueOf(tmp));
				holder.tv_item09.setText(tmp);
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item09.setTextColor(Color.RED);
				} else {
					holder.tv_item09.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item09.setText("0.00");
			}
			tmp = finance_items.getString(12);
			if (!TextUtils.isEmpty(tmp)) {
				tmp = String.format("%.2f", Float.valueOf(tmp));
				holder.tv_item10.setText(tmp);
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item10.setTextColor(Color.RED);
				} else {
					holder.tv_item10.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item10.setText("0.00");
			}
			tmp = finance_items.getString(13);
			if (!TextUtils.isEmpty(tmp)) {
				holder.tv_item11.setText(String.format("%.2f%%", Float.valueOf(tmp)));
				if (Float.valueOf(tmp) >= 0) {
					holder.tv_item11.setTextColor(Color.RED);
				} else {
					holder.tv_item11.setTextColor(Color.GREEN);
				}
			} else {
				holder.tv_item11.setText("0.00");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler. It goes through finish, so the
	 * favourite-change broadcast rule still applies.
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * Stored as the finance popup's view tag so refreshFinanceItems finds its views without
	 * repeated lookups.
	 */
	private static class FinanceHolder {
		TextView tv_time;
		TextView tv_item01;
		TextView tv_item02;
		TextView tv_item03;
		TextView tv_item04;
		TextView tv_item05;
		TextView tv_item06;
		TextView tv_item07;
		TextView tv_item08;
		TextView tv_item09;
		TextView tv_item10;
		TextView tv_item11;
	}

	/**
	 * Picks the in1 and in2 request codes by full id. The three isDaPan ids each have a pair, and
	 * every other stock uses "009" and "-1". Quote fields are copied into priceBean only when
	 * exactly one row comes back; otherwise, or on any exception, priceBean keeps its previous
	 * values.
	 */
	private void getStockData() {
		try {
			String in1, in2;
			if (isDaPan) {
				if ("SH000001".equals(priceBean.getFullId())) {
					in1 = "002";
					in2 = "004001";
				} else if ("SZ399001".equals(priceBean.getFullId())) {
					in1 = "001";
					in2 = "004002";
				} else {
					in1 = "001";
					in2 = "004004";
				}
			} else {
				in1 = "009";
				in2 = "-1";
			}
			SoapObject rpc = new SoapObject(
					"http://priceCenterIndexData.service.quotes.example",
					"quanqiushichangextend");
			rpc.addProperty("in0", "stockAdvices");
			rpc.addProperty("in1", in1);
			rpc.addProperty("in2", in2);
			rpc.addProperty("in3", priceBean.getCode());
			rpc.addProperty("in4", WS_NEEDCOLUMNS);
			rpc.addProperty("in5", "json");
			rpc.addProperty("in6", "-1");
			rpc.addProperty("in7", "0");
			rpc.addProperty("in8", "");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapSerializationEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			HttpTransportSE ht = new HttpTransportSE(
					"http://service.quotes.example/ws/priceCenterIndexData");
			ht.debug = true;
			ht.call(
					"http://priceCenterIndexData.service.quotes.example#quanqiushichangextend",
					envelope);
			// The response's first property is JSON text whose "result" array holds one array per
			// row, with columns in WS_NEEDCOLUMNS order.
			String strResult = ((SoapObject) envelope.bodyIn).getProperty(0)
					.toString();
			JSONObject jselement = new JSONObject(strResult);
			JSONArray jsonArray = jselement.getJSONArray("result");
			if (jsonArray.length() == 1) { // 只有一条行情
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONArray beanArray = jsonArray.getJSONArray(i);

					priceBean.setNowPrice(beanArray.getString(2));
					priceBean.setRate(beanArray.getString(3));
					priceBean.setChange(beanArray.getString(4));
					priceBean.setPrevClosePrice(beanArray.getString(5));
					priceBean.setOpenPrice(beanArray.getString(6));
					priceBean.setTurnoverVolume(beanArray.getString(7));
					priceBean.setTurnover(beanArray.getString(8));
					priceBean.setHighPrice(beanArray.getString(9));
					priceBean.setLowPrice(beanArray.getString(10));
					priceBean.setPERatio(beanArray.getString(11));
					priceBean.setDeviation(beanArray.getString(12));
					priceBean.setTurnoverValue(beanArray.getString(13));
					priceBean.setCirculateMarketValue(beanArray.getString(14));
					priceBean.setCommittee(beanArray.getString(15));
					priceBean.setMarketValue(beanArray.getString(16));
					priceBean.setTradingTime(beanArray.getString(17));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void getStockTrend() {
		// The first two characters of the full id appear lowercased as a directory and uppercased
		// in the file name, followed by the code, to form the image address.
		String Id2 = priceBean.getFullId().substring(0, 2);
		String url = "http://stock.quotes.example/common27/marketgif/"
				+ (Id2.toLowerCase(Locale.getDefault())) + "/C_4_"
				+ (Id2.toUpperCase(Locale.getDefault())) + "_"
				+ priceBean.getCode() + ".gif";
		// try-with-resources closes the stream whether decoding succeeds or fails.
		try (InputStream in = new URL(url).openStream()) {
			// Keeps a 500 by 240 region starting 30 pixels down. If the image is smaller than 500
			// wide or 270 tall, or fails to decode, the exception is caught and bitmap keeps its
			// earlier value.
			bitmap = Bitmap.createBitmap(BitmapFactory
					.decodeStream(in), 0, 30, 500, 240);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only from handler case 0, on the main thread, after mTask has filled priceBean,
	 * bitmap and list.
	 */
	private void showStockDetail() {
		iv_op.setImageResource(isChangeFav ? R.drawable.btn_stock_more_unselect
				: R.drawable.btn_add_stock);
		String s_rate = priceBean.getRate();

		float f_rate = NetWork.String2Float(s_rate);
		tv_stock_price.setText(getFormatString(priceBean.getNowPrice(), "0.00"));
		Boolean isUpRed = NetWork.red_rise(this);

		// Red when the rate is zero or up and red_rise is set, or zero or down and it is not. A
		// rate of 0 is therefore red in both settings, and -1.2 is red only when red_rise is
		// false.
		if ((f_rate >= 0 && isUpRed) || (f_rate <= 0 && !isUpRed)) {
			tv_stock_price.setTextColor(Color.RED);
			tv_updownprice.setTextColor(Color.RED);
			tv_rate.setTextColor(Color.RED);
		} else {
			tv_stock_price.setTextColor(this.getResources().getColorStateList(
					R.color.green));
			tv_updownprice.setTextColor(this.getResources().getColorStateList(
					R.color.green));
			tv_rate.setTextColor(this.getResources().getColorStateList(
					R.color.green));
		}
		tv_yes_price.setText(getFormatString(priceBean.getPrevClosePrice(),
				"0.00"));
		tv_start_price.setText(getFormatString(priceBean.getOpenPrice(), "0.00"));
		String s_prefix;
		// Only a positive rate gets an explicit plus. A negative change and rate carry the minus
		// from String.format. A rate of 1.5 with a change of 0.3 shows "+0.30" and "+1.50%".
		if (f_rate > 0) {
			s_prefix = "+";
		} else {
			s_prefix = "";
		}
		float f_change = NetWork.String2Float(priceBean.getChange());
		tv_updownprice.setText(s_prefix
				+ String.format("%.2f", Float.valueOf(f_change)));
		tv_rate.setText(s_prefix + String.format("%.2f", Float.valueOf(f_rate))
				+ "%");

		// Volume is divided by 100 before scaling. For example, "1234500" becomes 12345, which
		// prints as "1.23万手".
		tv_volume.setText(getFormatString(priceBean.getTurnoverVolume(), "手",
				"0手", 100));
		tv_turnover.setText(getFormatString(priceBean.getTurnover(), "%",
				"0.00%"));
		tv_highest_price.setText(getFormatString(priceBean.getHighPrice(),
				"0.00"));

		// For these ids, slot 6 is relabelled and tv_PERatio shows the low price. All other value
		// and title slots from 7 onward are hidden.
		if (isDaPan) {
			tv_stock_title_item6.setText(R.string.stock_item8);
			tv_PERatio
					.setText(getFormatString(priceBean.getLowPrice(), "0.00"));
			tv_stock_title_item7.setVisibility(View.INVISIBLE);
			tv_stock_title_item8.setVisibility(View.INVISIBLE);
			tv_stock_title_item9.setVisibility(View.INVISIBLE);
			tv_stock_title_item10.setVisibility(View.INVISIBLE);
			tv_stock_title_item11.setVisibility(View.INVISIBLE);
			tv_stock_title_item12.setVisibility(View.INVISIBLE);
			tv_deviation.setVisibility(View.INVISIBLE);
			tv_lowest_price.setVisibility(View.INVISIBLE);
			tv_transaction.setVisibility(View.INVISIBLE);
			tv_circulateMarketValue.setVisibility(View.INVISIBLE);
			tv_committee.setVisibility(View.INVISIBLE);
			tv_capitalisation.setVisibility(View.INVISIBLE);

		} else {
			tv_PERatio
					.setText(getFormatString(priceBean.getPERatio(), "0.00"));

			tv_deviation.setText(getFormatString(priceBean.getDeviation(), "%",
					"0.00%"));
			tv_lowest_price.setText(getFormatString(priceBean.getLowPrice(),
					"0.00"));
			tv_transaction.setText(getFormatString(priceBean
					.getTurnoverValue(), "0.00"));
			tv_circulateMarketValue.setText(getFormatString(priceBean
					.getCirculateMarketValue(), "0.00"));
			tv_committee.setText(getFormatString(priceBean.getCommittee(), "%",
					"0.00%"));

			tv_capitalisation.setText(getFormatString(
					priceBean.getMarketValue(), "0.00"));
		}
		// A null bitmap clears the image view rather than keeping a stale picture.
		imgv_k.setImageBitmap(bitmap);
		String s_tradingTime = priceBean.getTradingTime();

		if (!TextUtils.isEmpty(s_tradingTime)) {
			// Takes the five characters after the first space as HH:mm. For example, a time part
			// "10:15:00" gives "10:15", which lies between "09:30" and "15:00" as zero-padded
			// strings, so icon_kaipan is shown. The displayed text drops the first five
			// characters.
			int start = s_tradingTime.indexOf(" ") + 1;
			String s_hour = s_tradingTime.substring(start, start + 5);
			if (s_hour.compareTo("09:30") >= 0
					&& s_hour.compareTo("15:00") <= 0) {

				iv_public_time_title.setImageResource(R.drawable.icon_kaipan);
			} else {
				iv_public_time_title.setImageResource(R.drawable.icon_shoupan);
			}
			tv_public_time.setText(s_tradingTime.substring(5));
		}
		// A null list, from a parser returning null, becomes empty so size checks and adapters
		// work.
		if (list == null)
			list = new ArrayList();
		// The footer is added once, when the first load returns a full page of 20.
		if (mListFooter == null && list.size() == 20) {
			// 加载更多页
			setupListFooter();

		}
		// A new adapter is bound to the shared list on every refresh. Only the adapter for the
		// current tab is replaced, and the other keeps its old reference.
		switch (newsIndex) {
		case 0:
			bAdapter = new BulletinAdapter<BulletinBean>(this, list, false, 0);
			pdlv.mListView.setAdapter(bAdapter);
			break;
		case 1:
			bAdapter = new BulletinAdapter<BulletinBean>(this, list, false, 1);
			pdlv.mListView.setAdapter(bAdapter);
			break;
		case 2:
			bAdapter = new BulletinAdapter<BulletinBean>(this, list, false, 2);
			pdlv.mListView.setAdapter(bAdapter);
			break;
		case 3:
			cAdapter = new CommentAdapter(this, list);
			pdlv.mListView.setAdapter(cAdapter);
			break;
		}
	}

	/**
	 * Same list binding as the end of showStockDetail. It then restores the scroll position kept
	 * in pdlv.last_item and pdlv.last_top so a tab switch does not jump to the top.
	 */
	private void showNewsList() {
		if (list == null)
			list = new ArrayList();
		if (mListFooter == null && list.size() == 20) {
			// 加载更多页
			setupListFooter();

		}
		switch (newsIndex) {
		case 0:
			bAdapter = new BulletinAdapter<BulletinBean>(this, list, false, 0);
			pdlv.mListView.setAdapter(bAdapter);
			break;
		case 1:
			bAdapter = new BulletinAdapter<BulletinBean>(this, list, false, 1);
			pdlv.mListView.setAdapter(bAdapter);
			break;
		case 2:
			bAdapter = new BulletinAdapter<BulletinBean>(this, list, false, 2);
			pdlv.mListView.setAdapter(bAdapter);
			break;
		case 3:
			cAdapter = new CommentAdapter(this, list);
			pdlv.mListView.setAdapter(cAdapter);
			break;
		}
		pdlv.mListView.setSelectionFromTop(pdlv.last_item, pdlv.last_top);
	}

	private void setupListFooter() {
		// The footer is added unselectable. loadMoreGIF is then looked up through the activity
		// after the footer is attached to the list.
		mListFooter = View.inflate(this, R.layout.listview_footer, null);
		pdlv.mListView.addFooterView(mListFooter, null, false);
		mListFooter.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				loadMoreGIF.setVisibility(View.VISIBLE);
				// A new task starts only when none has run or the last one is no longer running.
				// AsyncTask instances cannot be executed twice.
				if (mGetMoreTask == null
						|| mGetMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
					mGetMoreTask = new GetMoreTask();
					mGetMoreTask.execute();
				}

			}
		});
		loadMoreGIF = (ProgressBar) findViewById(R.id.rectangleProgressBar);

	}

	/**
	 * Fetches the next chunk for the current tab in the background and appends it to the shared
	 * list. Null signals failure or nothing more.
	 */
	class GetMoreTask extends AsyncTask<Void, Integer, List> {

		@Override
		protected List doInBackground(Void... params) {

			List list_more = null;
			try {
				if (newsIndex == 3) {
					String url = "http://cy.quotes.example/api.php?mod=stock&code=topic_list";
					List<NameValuePair> p = new ArrayList<NameValuePair>();
					p.add(new BasicNameValuePair("secuCode", priceBean
							.getFullId()));
					p.add(new BasicNameValuePair("type", "discuss"));
					// Comments are paged by cursor: the tid and addtime of the last loaded comment
					// tell the API where to continue.
					CommentBean lastBean = (CommentBean) list.get(list.size() - 1);
					p
							.add(new BasicNameValuePair("lastid", lastBean
									.getTid()));
					p.add(new BasicNameValuePair("lasttimestamp", lastBean
							.getAddtime()));
					String s = NetWork.getData(StockDetailActivity.this, url, p);
					list_more = PullSTCNService.readComment(s);

				} else {
					SoapObject rpc = new SoapObject(
							"http://stockDetail.service.quotes.example", "stockNews");
					rpc.addProperty("in0", newsIndex + "");
					rpc.addProperty("in1", priceBean.getCode());
					rpc.addProperty("in2", "0");
					rpc.addProperty("in3", "20");
					// Pre-increment: the first extra load after getStockNews sends page 2, the
					// next one sends 3.
					rpc.addProperty("in4", ++page + "");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapSerializationEnvelope.VER11);
					envelope.bodyOut = rpc;
					envelope.dotNet = true;
					envelope.setOutputSoapObject(rpc);

					HttpTransportSE ht = new HttpTransportSE(
							"http://service.quotes.example/ws/StockDetailService");
					ht.debug = true;
					ht.call("http://stockDetail.service.quotes.example#stockNews",
							envelope);
					String strResult = ((SoapObject) envelope.bodyIn)
							.getProperty(0).toString();

					list_more = PullSTCNService.stockBulletin(strResult);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return list_more;

		}

		@Override
		protected void onPostExecute(List result) {
			loadMoreGIF.setVisibility(View.GONE);
			// A null result shows list_no_more. A non-null empty list is appended silently, adding
			// no rows.
			if (result != null) {
				list.addAll(result);

				if (newsIndex == 3) {
					// The adapter holds the same list object that addAll just grew, so notifying
					// it is enough to show the new rows.
					cAdapter.notifyDataSetChanged();
				} else {
					bAdapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(StockDetailActivity.this, R.string.list_no_more,
						Toast.LENGTH_SHORT).show();

			}

		}
	}

	private void editComment(View v) {
		// Replying needs a stored auth code. Without one, a toast is shown and no popup is built.
		if (TextUtils.isEmpty(NetWork.getAuthCode(this))) {
			Toast.makeText(this, R.string.login_to_comment, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (edit_comment == null) {
			edit_comment = getLayoutInflater().inflate(R.layout.edit_comment,
					null);
			// The last argument makes the popup focusable so the EditText can take input.
			pw_reply = new PopupWindow(edit_comment, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			pw_reply.setBackgroundDrawable(new BitmapDrawable());
			pw_reply.setOutsideTouchable(true);
			pw_reply.setAnimationStyle(R.style.PopupAnimation);
			pw_reply.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			pw_reply
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			et_comment = (EditText) edit_comment.findViewById(R.id.et_comment);
			edit_ok = (ImageButton) edit_comment.findViewById(R.id.edit_ok);
			edit_cancel = (ImageButton) edit_comment
					.findViewById(R.id.edit_cancel);

			et_comment.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// The OK button's selected state mirrors whether the field holds any text.
				public void afterTextChanged(Editable s) {
					if (s.length() == 0) {
						edit_ok.setSelected(false);
					} else {
						edit_ok.setSelected(true);
					}
				}
			});

			edit_ok.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (!TextUtils.isEmpty(et_comment.getText())) {
						// replyTasks reads et_comment from its own thread, so the text must stay
						// until it runs. replyTasks clears it after the post.
						new Thread(replyTasks).start();
						if (pw_reply.isShowing()) {
							pw_reply.dismiss();
						}
					} else {
						Toast.makeText(StockDetailActivity.this,
								R.string.comment_null, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});

			edit_cancel.setOnClickListener(new OnClickListener() {

				// Cancelling discards the draft, so the next opening starts empty.
				public void onClick(View v) {
					if (pw_reply.isShowing()) {
						pw_reply.dismiss();
					}
					et_comment.setText("");
				}
			});

		}
		pw_reply.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
		et_comment.setFocusable(true);
		// Showing the keyboard is delayed 100 ms so the popup window is attached before
		// showSoftInput is called. The timer is cancelled from its task, so its thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) et_comment
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(et_comment, 0);
				timer.cancel();
			}
		}, 100);

	}

	/**
	 * Parses text as a number, divides it by divisor and scales it to 万, 亿 or 万亿 with two
	 * decimals, then appends suffix. Empty text, unparseable text or divisor <= 0 returns s_default
	 * unchanged. For example, "250000000" with divisor 1 gives "2.50亿".
	 */
	private String getFormatString(String text, String suffix,
			String s_default, int divisor) {
		if (!TextUtils.isEmpty(text)) {
			Float f_org = 0f;
			if (divisor > 0) {
				try {
					f_org = Float.valueOf(text) / divisor;
					// Thresholds are checked from largest down. For example, 250000000 falls into
					// the 亿 branch as 2.50, and 1234.5 stays "1234.50" before the suffix.
					if (f_org >= 1000000000000f) { // 万亿
						s_default = String.format("%.2f万亿",
								f_org / 1000000000000f)
								+ suffix;
					} else if (f_org >= 100000000) { // 亿
						s_default = String.format("%.2f亿", f_org / 100000000)
								+ suffix;
					} else if (f_org >= 10000) { // 万
						s_default = String.format("%.2f万", f_org / 10000)
								+ suffix;
					} else {
						s_default = String.format("%.2f", f_org) + suffix;
					}
				} catch (Exception e) {
				}
			}
		}
		return s_default;
	}

	/**
	 * Plain two-decimal form with no suffix and divisor 1.
	 */
	private String getFormatString(String text, String s_default) {
		return getFormatString(text, "", s_default, 1);
	}

	private String getFormatString(String text, String suffix, String s_default) {
		return getFormatString(text, suffix, s_default, 1);
	}

	@SuppressWarnings("unchecked")
	private void getStockFinance() {
		try {
			SoapObject rpc = new SoapObject(
					"http://stockDetail.service.quotes.example", "ggcwzb");
			rpc.addProperty("in0", priceBean.getCode());
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapSerializationEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			HttpTransportSE ht = new HttpTransportSE(
					"http://service.quotes.example/ws/StockDetailService");
			ht.debug = true;
			ht.call("http://stockDetail.service.quotes.example#ggcwzb", envelope);
			String strResult = ((SoapObject) envelope.bodyIn).getProperty(0)
					.toString();
			finance_items = new JSONArray(strResult).getJSONArray(0)
					.getJSONArray(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.taldaro.android.stock.view.PullDownListView.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// Each pull starts a new worker thread running the full load in mTask.
		new Thread(mTask).start();
	}

	private void showStockAlert() {
		// The alert screen needs a logged-in user. It receives the current priceBean, including
		// quote fields refreshed by getStockData.
		if (TextUtils.isEmpty(NetWork.getAuthCode(this))) {
			Toast.makeText(this, R.string.cy_login_hint, Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(this, StockAlertActivity.class);

			Bundle bundle = new Bundle();
			bundle.putSerializable(PRICE_BEAN, priceBean);
			intent.putExtras(bundle);
			this.startActivity(intent);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

		}
	}

	private void showStock4CY() {
		// Shares only for logged-in users. The result is reported by toasts from shareTasks.
		if (TextUtils.isEmpty(NetWork.getAuthCode(this))) {
			Toast.makeText(this, R.string.cy_login_hint, Toast.LENGTH_SHORT)
					.show();
		} else {
			new Thread(shareTasks).start();
		}
	}

	private void delStock() {
		// Same dialog pattern as adding. Handler case 3 dismisses it when the delete returns.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog.show();
		new Thread(mDelStockTask).start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent
	 * )
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent
	 * , android.view.MotionEvent, float, float)
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Closes on a rightward swipe longer than 200 pixels that drifts less than 150 vertically,
		// faster than 100 horizontally. A swipe from x 50 to 300 with 40 vertical drift at
		// velocity 800 qualifies.
		if ((e2.getX() - e1.getX()) > 200
				&& Math.abs(e2.getY() - e1.getY()) < 150
				&& Math.abs(velocityX) > 100) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onLongPress(android.view.
	 * MotionEvent)
	 */
	public void onLongPress(MotionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent
	 * , android.view.MotionEvent, float, float)
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onShowPress(android.view.
	 * MotionEvent)
	 */
	public void onShowPress(MotionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view
	 * .MotionEvent)
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Binds CommentBean rows from the list it is given. The activity passes its shared list, so
	 * appends by GetMoreTask appear after notifyDataSetChanged.
	 */
	class CommentAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private List<CommentBean> list;

		public CommentAdapter(Context c, List<CommentBean> list) {
			context = c;
			this.list = list;
			inflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows show the nickname, date and up to 50 characters of content. Longer content gets
			// a full-text link and its own popup built while binding.
			if (position < 0)
				return null;
			final CommentBean bean = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_comment, null);
				holder = new ViewHolder();
				holder.tv_nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_reply_content = (TextView) convertView
						.findViewById(R.id.tv_reply_content);
				holder.tv_full_text = (TextView) convertView
						.findViewById(R.id.tv_full_text);

				holder.btn_reply = (ImageButton) convertView
						.findViewById(R.id.btn_reply);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// A recycled row may have shown the full-text link for a long comment, so both
				// optional views are hidden before rebinding.
				holder.tv_full_text.setVisibility(View.GONE);
				holder.tv_reply_content.setVisibility(View.GONE);
			}
			holder.tv_nickname.setText(bean.getNickname());
			holder.tv_date.setText(bean.getDateline());
			String content = bean.getContent();
			// Content longer than 50 characters is cut to its first 50 plus "...". An 80-character
			// comment shows 53 characters in the row.
			if (content.length() > 50) {
				final PopupWindow popupWindow;

				View full_text = getLayoutInflater().inflate(
						R.layout.full_text, null, true);
				popupWindow = new PopupWindow(full_text,
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
						true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(false);
				popupWindow.setAnimationStyle(R.style.PopupAnimation);

				TextView tv_date = (TextView) full_text
						.findViewById(R.id.tv_date);
				TextView tv_nickname = (TextView) full_text
						.findViewById(R.id.tv_nickname);
				WebView wv_full_text = (WebView) full_text
						.findViewById(R.id.wv_full_text);

				// Scripts are off and every link load is swallowed, so the popup only displays the
				// supplied HTML.
				wv_full_text.getSettings().setJavaScriptEnabled(false);// 关闭JS
				wv_full_text.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// 拦截所有链接跳转
						return true;

					}
				});

				wv_full_text.setVerticalScrollBarEnabled(false);// 隐藏竖直滚动条
				wv_full_text.setBackgroundColor(Color.TRANSPARENT);// 设置背景为透明
				wv_full_text.getSettings().setDefaultFontSize(18);
				TextView tv_close = (TextView) full_text
						.findViewById(R.id.tv_close);
				tv_date.setText(bean.getDateline());
				tv_nickname.setText(bean.getNickname());
				// When NetWork.getFullText returns null, the short content is shown first and
				// GetFullTextTask is started with the WebView to fetch the full text by tid.
				String full_content = NetWork.getFullText(bean.getTid());
				if (full_content != null) {
					full_content = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body{font-family:MSFont}</style></head><body style='line-height:200%'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
							+ full_content.replaceAll(String.valueOf((char) 160), "&nbsp;&nbsp;") + "</body></html>";
					wv_full_text.loadDataWithBaseURL("about:blank",
							full_content, "text/html", "utf-8", null);
					wv_full_text.setBackgroundColor(Color.TRANSPARENT);// 设置背景为透明
				} else {
					full_content = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body{font-family:MSFont}</style></head><body style='line-height:200%'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
							+ content.replaceAll(String.valueOf((char) 160), "&nbsp;&nbsp;") + "</body></html>";
					wv_full_text.loadDataWithBaseURL("about:blank",
							full_content, "text/html", "utf-8", null);
					wv_full_text.setBackgroundColor(Color.TRANSPARENT);// 设置背景为透明
					new GetFullTextTask(bean.getTid(), wv_full_text).execute();
				}
				tv_close.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						popupWindow.dismiss();

					}
				});
				holder.tv_full_text.setVisibility(View.VISIBLE);
				holder.tv_full_text.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						popupWindow.showAtLocation(v.getRootView(),
								Gravity.CENTER, 0, 0);

					}
				});

				content = content.substring(0, 50) + "...";

			}
			holder.tv_content.setText(content);

			holder.btn_reply.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The tid is stored before opening the editor because replyTasks reads it from
					// the field when OK is pressed.
					totid = bean.getTid();
					editComment(v);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_nickname;
			TextView tv_date;
			TextView tv_content;
			TextView tv_reply_content;
			TextView tv_full_text;
			ImageButton btn_reply;
		}
	}

	/**
	 * Holds the activity only weakly, so pending messages do not keep a closed activity in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<StockDetailActivity> mActivity;

		public MyHandler(StockDetailActivity activity) {
			mActivity = new WeakReference<StockDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			StockDetailActivity activity = mActivity.get();
			switch (msg.what) {
			case 0:
				try {
					activity.showStockDetail();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// In finally, so the pull-down animation ends even if showStockDetail throws.
					activity.pdlv.onRefreshComplete();
					this.removeCallbacks(activity.mTask);
				}
				break;
			case 1:
				// Only a successful add flips the flag and icon. A failed add leaves both as they
				// were, so the next click tries to add again.
				if (activity.isAdd) {
					activity.isChangeFav = true;
					activity.iv_op
							.setImageResource(R.drawable.btn_stock_more_unselect);
				}
				activity.progressDialog.dismiss();
				this.removeCallbacks(activity.mAddStockTask);
				break;
			case 2:
				try {
					activity.showNewsList();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					activity.progressDialog.dismiss();
				}

				break;
			case 3:

				// A successful delete clears isChangeFav, so the next iv_op click adds again. A
				// failure puts back the menu icon that MyListener had replaced.
				if (activity.isDel) {
					activity.isChangeFav = false;
					activity.iv_op.setImageResource(R.drawable.btn_add_stock);
				} else {
					activity.iv_op.setImageResource(R.drawable.btn_stock_more_unselect);
				}
				activity.progressDialog.dismiss();
				this.removeCallbacks(activity.mDelStockTask);
				break;
			}
		}
	}
}
