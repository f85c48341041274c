/*
 * Shows market rankings on four swipeable pages, each a pull-to-refresh list, with four tab
 * buttons above them and a highlight that slides under the chosen button. A pull, a page change or
 * a RANK_REFRESH broadcast leads to onRefresh. onRefresh starts one thread that loads index quotes
 * and another that loads the ranking for the tab in select, both over SOAP. Workers store parsed
 * results in shared list fields and post a message to mHandler, which builds adapters and ends the
 * refresh animation on the UI thread. The field select is set by button clicks and page changes,
 * and each ranking task copies it when created.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.android.stock.R;
import com.taldaro.android.stock.adapter.MyViewPagerAdapter;
import com.taldaro.android.stock.adapter.RankAdapter;
import com.taldaro.android.stock.bean.AHBean;
import com.taldaro.android.stock.bean.FlowBean;
import com.taldaro.android.stock.bean.IndexBean;
import com.taldaro.android.stock.bean.PriceBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.PullSTCNService;
import com.taldaro.android.stock.view.MyGridView;
import com.taldaro.android.stock.view.PullDownListView;
import com.taldaro.android.stock.view.TabView;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * All four PullDownListViews report to this one onRefresh, so the current value of select is what
 * tells it which tab's data to fetch.
 */
public class RankActivity extends Activity implements PullDownListView.OnRefreshListener {
	private List<View> pagers;
	private TabView bg;
	/**
	 * Shared with the TabView highlight. Its leftMargin holds the highlight's current x position,
	 * and onPageSelected reads the old value before overwriting it so it can size the slide
	 * animation.
	 */
	private FrameLayout.LayoutParams lp;
	private ViewPager vp;
	private Button btn_ab, btn_hk, btn_us, btn_zjlx;
	private PullDownListView mPullDownView1, mPullDownView2, mPullDownView3,
			mPullDownView4;
	private ListView lv_home1, lv_home2, lv_home3, lv_home4;
	private List<PriceBean> list1, list2, list3;
	private List<FlowBean> list4;
	private RankAdapter rAdapter1, rAdapter2, rAdapter3, rAdapter4;
	/**
	 * Replaced by onRefresh just before each ZdTasks is constructed. The task copies it into its
	 * own field, so a later refresh that swaps this field does not change a request already
	 * running.
	 */
	private SoapSerializationEnvelope envelope;
	private LinearLayout header_index1, header_index2, header_index3;
	private RefreshReceiver receiver;
	private List<IndexBean> list_index;
	private List<AHBean> list_ah;
	private MyGridView mGridView;
	private GridAdapter gAdapter;
	/**
	 * Index of the current page, 0 to 3, matching btn_ab, btn_hk, btn_us and btn_zjlx and the
	 * order of the pages in pagers.
	 */
	private int select = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);

		initUI();

		// The highlight is built after a 100 ms delay because the buttons have no measured size
		// before the first layout pass. It is added at index 0 so it draws beneath the buttons.
		// onPageSelected uses bg and lp, which are only set once this runs.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FrameLayout fLayout = (FrameLayout) findViewById(R.id.FrameLayout1);
				bg = new TabView(RankActivity.this);
				lp = new FrameLayout.LayoutParams(btn_ab.getMeasuredWidth(),
						btn_ab.getMeasuredHeight());
				bg.setLayoutParams(lp);
				fLayout.addView(bg, 0);
			}
		}, 100L);

		// Starts the first load of page 0 as though the user had pulled it, which reaches
		// onRefresh with select still 0.
		mPullDownView1.scrollToUpdate(true);

		// Lets any sender of the RANK_REFRESH action reload the visible tab. The
		// unregisterReceiver call in onDestroy must stay paired with this registration.
		receiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.RANK_REFRESH");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Built on the main thread when the activity is constructed, so handleMessage runs on the UI
	 * thread. This is where results from the worker threads reach the views.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 says which worker sent the message. -2 means index data is ready, -1 means the
			// ranking request failed, and 0 means ranking data is ready. A ranking message carries in
			// arg2 the tab whose request its worker ran.
			switch (msg.arg1) {
			case -2:
				fillIndex();
				break;
			case -1:
				// The response is applied to the tab that started the request, even if the user
				// switched pages in between.
				switch (msg.arg2) {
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
				break;
			case 0:
				switch (msg.arg2) {
				case 0:
					// A new adapter is made over the list each time, because the worker replaced
					// the list reference rather than filling the old list.
					rAdapter1 = new RankAdapter<PriceBean>(RankActivity.this,
							list1);
					lv_home1.setAdapter(rAdapter1);
					mPullDownView1.onRefreshComplete();
					break;
				case 1:
					rAdapter2 = new RankAdapter<PriceBean>(RankActivity.this,
							list2);
					// The A/H grid header is inflated and added only on the first successful load
					// of page 1. Later loads reuse mGridView and only swap in a new GridAdapter,
					// so the header is never added twice.
					if (mGridView == null) {
						View header_ah = getLayoutInflater().inflate(
								R.layout.header_ah, null);
						mGridView = (MyGridView) header_ah
								.findViewById(R.id.mGridView);
						mGridView.setEnabled(false);
						lv_home2.addHeaderView(header_ah);
					}
					gAdapter = new GridAdapter(list_ah);

					mGridView.setAdapter(gAdapter);
					lv_home2.setAdapter(rAdapter2);
					mPullDownView2.onRefreshComplete();
					break;
				case 2:
					rAdapter3 = new RankAdapter<PriceBean>(RankActivity.this,
							list3);
					lv_home3.setAdapter(rAdapter3);
					mPullDownView3.onRefreshComplete();
					break;
				case 3:
					rAdapter4 = new RankAdapter<FlowBean>(RankActivity.this,
							list4);
					lv_home4.setAdapter(rAdapter4);
					mPullDownView4.onRefreshComplete();
					break;
				}
				break;
			}
		}
	};

	/**
	 * Inflates the same list layout four times, one per page. Each page's PullDownListView
	 * refreshes through this activity, and its inner ListView is kept for setting adapters and
	 * headers later.
	 */
	private void initUI() {
		vp = (ViewPager) findViewById(R.id.mViewPager);

		btn_ab = (Button) findViewById(R.id.btn_ab);
		btn_hk = (Button) findViewById(R.id.btn_hk);
		btn_us = (Button) findViewById(R.id.btn_us);
		btn_zjlx = (Button) findViewById(R.id.btn_zjlx);

		btn_ab.setOnClickListener(onclickListener);
		btn_hk.setOnClickListener(onclickListener);
		btn_us.setOnClickListener(onclickListener);
		btn_zjlx.setOnClickListener(onclickListener);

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

		mPullDownView1 = (PullDownListView) view1.findViewById(R.id.pulldownview);
		mPullDownView1.setRefreshListener(this);
		mPullDownView1.setMore(false);
		lv_home1 = mPullDownView1.mListView;
		mPullDownView2 = (PullDownListView) view2.findViewById(R.id.pulldownview);
		mPullDownView2.setRefreshListener(this);
		mPullDownView2.setMore(false);
		lv_home2 = mPullDownView2.mListView;
		mPullDownView3 = (PullDownListView) view3.findViewById(R.id.pulldownview);
		mPullDownView3.setRefreshListener(this);
		mPullDownView3.setMore(false);
		lv_home3 = mPullDownView3.mListView;
		mPullDownView4 = (PullDownListView) view4.findViewById(R.id.pulldownview);
		mPullDownView4.setRefreshListener(this);
		mPullDownView4.setMore(false);
		lv_home4 = mPullDownView4.mListView;

		// Only the first three pages get an index header. Each header stays GONE until fillIndex
		// has data, so an empty strip never shows.
		header_index1 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.header_index, null);
		header_index1.setVisibility(View.GONE);
		lv_home1.addHeaderView(header_index1);
		lv_home1.setHeaderDividersEnabled(false);

		header_index2 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.header_index, null);
		header_index2.setVisibility(View.GONE);
		lv_home2.addHeaderView(header_index2);
		lv_home2.setHeaderDividersEnabled(false);

		header_index3 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.header_index, null);
		header_index3.setVisibility(View.GONE);
		lv_home3.addHeaderView(header_index3);
		lv_home3.setHeaderDividersEnabled(false);
	}

	public void searchStock(View v) {
		Intent intent = new Intent(this, SearchStockActivity.class);
		startActivity(intent);
	}

	/**
	 * Only runs when list_index holds at most eight items. A longer list leaves the headers as
	 * they were. The headers are cleared first, so a repeated refresh replaces the items rather
	 * than adding to them.
	 */
	private void fillIndex() {
		if (list_index.size() <= 8) {
			header_index1.removeAllViews();
			header_index2.removeAllViews();
			header_index3.removeAllViews();

			for (int i = 0; i < list_index.size(); i++) {
				final IndexBean bean = list_index.get(i);

				View v = getLayoutInflater().inflate(
						R.layout.header_index_item, null);
				LinearLayout ll = (LinearLayout) v
						.findViewById(R.id.LinearLayout1);
				TextView tv_now_price = (TextView) v
						.findViewById(R.id.tv_now_price);
				TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
				TextView tv_rate = (TextView) v.findViewById(R.id.tv_rate);

				tv_now_price.setText(String.format("%.2f",
						NetWork.String2Float(bean.getNowPrice())));
				tv_name.setText(bean.getName());
				float rate = NetWork.String2Float(bean.getRate().trim());
				// The red_rise setting decides which colour means a rise, and a rate of exactly
				// zero counts as a rise. For example, with red_rise true, a rate of -0.5 gives a
				// green background and the text "-0.50%". A rate of 0 gives red and "0.00%", with
				// no plus sign.
				boolean red_rise = NetWork.red_rise(this);
				if (rate >= 0) {
					ll.setBackgroundColor(getResources().getColor(
							red_rise ? R.color.red : R.color.green));
				} else {
					ll.setBackgroundColor(getResources().getColor(
							red_rise ? R.color.green : R.color.red));
				}
				tv_rate.setText((rate > 0 ? "+" : "")
						+ String.format("%.2f", rate) + "%");

				// A width of 0 with weight 1 makes every item in a header share the row's width
				// equally.
				v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

				// This is a substring test against one literal string, so only codes found in it
				// get a click handler. The handler opens the detail screen with a full id prefixed
				// SH for 000001 and SZ for any other matching code.
				if (" 000001 , 399001 , 399006 ".contains(bean.getCode())) {
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							PriceBean priceBean = new PriceBean();
							String code = bean.getCode();
							priceBean.setCode(code);
							priceBean.setName(bean.getName());
							if (code.equals("000001")) {
								priceBean.setFullId("SH" + code);
							} else {
								priceBean.setFullId("SZ" + code);
							}
							Intent intent = new Intent(RankActivity.this,
									StockDetailActivity.class);
							intent.putExtra(StockDetailActivity.PRICE_BEAN, priceBean);
							startActivity(intent);
						}
					});
				}

				// Items are spread across the three pages' headers: items 0 to 2 go to page 0,
				// items 3 to 5 to page 1, and the rest to page 2. So each page shows a different
				// group of indexes.
				if (i < 3) {
					header_index1.addView(v);
				} else if (i < 6) {
					header_index2.addView(v);
				} else {
					header_index3.addView(v);
				}
			}

			// When page 2's header ends up with exactly two items, as with 8 indexes (split 3, 3,
			// 2), an invisible spacer of weight 0.5 goes between them. Each visible item then
			// takes 1/2.5 = 40% of the width, with a 20% gap in the middle.
			if (header_index3.getChildCount() == 2) {
				View v = getLayoutInflater().inflate(
						R.layout.header_index_item, null);
				v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
				v.setVisibility(View.INVISIBLE);
				header_index3.addView(v, 1);
			}

			header_index1.setVisibility(View.VISIBLE);
			header_index2.setVisibility(View.VISIBLE);
			header_index3.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		// Every refresh reloads the index quotes whatever tab is selected. With no active network,
		// only the toast is shown and no worker starts.
		if (NetWork.checkActiveNetwork(this)) {
			new Thread(indexTasks).start();
			SoapObject rpc;
			// The operation name picked here must match the SOAPAction used in ZdTasks for the
			// same select value. Each ZdTasks keeps the select and envelope of its own refresh.
			switch (select) {
			case 0:
				rpc = new SoapObject("http://stockDetail.service.quotes.example", "hszdfindex");

				// The envelope must be assigned before new ZdTasks() runs, because the task copies
				// both this field and select during construction.
				envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				new Thread(new ZdTasks()).start();
				break;
			case 1:
				rpc = new SoapObject("http://stockDetail.service.quotes.example", "hkzdfindex");

				envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				new Thread(new ZdTasks()).start();
				break;
			case 2:
				rpc = new SoapObject("http://stockDetail.service.quotes.example", "uszdfindex");

				envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				new Thread(new ZdTasks()).start();
				break;
			case 3:
				rpc = new SoapObject("http://stockDetail.service.quotes.example", "zjllzdfindex");

				envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				new Thread(new ZdTasks()).start();
				break;
			}
		} else {
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Runnable instance shared by every refresh: each onRefresh starts a new thread that runs
	 * it. On success it replaces list_index and posts -2. On failure nothing is posted, so the
	 * headers keep showing the last loaded values.
	 */
	private Runnable indexTasks = new Runnable() {
		@Override
		public void run() {
			// Each worker prepares its own Looper; loop() at the end returns once quitLooperLater
			// quits it, so the thread ends after the request, whether it succeeded or failed.
			Looper.prepare();
			try {

				// 指数
				SoapObject rpc = new SoapObject("http://stockDetail.service.quotes.example", "zhishuData");
				rpc.addProperty("in0", "");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc);

				HttpTransportSE ht = new HttpTransportSE("http://service.quotes.example/ws/StockDetailService");
				ht.debug = true;
				ht.call("http://stockDetail.service.quotes.example#zhishuData", envelope);
				// The reply's first property is the raw result text. PullSTCNService parses that
				// text into beans, and the same text is then logged.
				SoapObject so = (SoapObject) envelope.bodyIn;
				String strResult = so.getProperty(0).toString();

				list_index = PullSTCNService.readIndex(strResult);
				Log.i("rank index", strResult);

				Message msg = mHandler.obtainMessage();
				msg.arg1 = -2;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * Loads the ranking of the tab that select named when onRefresh made this task, with the
	 * envelope onRefresh built for that tab.
	 */
	private class ZdTasks implements Runnable {
		/**
		 * Both copies are taken on the UI thread inside onRefresh, so the task's tab and request
		 * stay fixed even if the user switches pages while it runs.
		 */
		private final int select = RankActivity.this.select;
		private final SoapSerializationEnvelope envelope = RankActivity.this.envelope;

		@Override
		public void run() {
			Looper.prepare();

			HttpTransportSE ht = new HttpTransportSE("http://service.quotes.example/ws/StockDetailService");
			ht.debug = true;

			try {
				// Starts empty so the log line has a value when select is outside 0 to 3. In that
				// case no list changes, and the success message reaches a handler switch with no
				// matching case.
				String strResult = "";
				// This uses the envelope onRefresh built for this task's tab. The SOAPAction for
				// each case must match the operation placed in that envelope.
				switch (select) {
				case 0:
					// A B股涨跌幅
					ht.call("http://stockDetail.service.quotes.example#hszdfindex", envelope);
					SoapObject object1 = (SoapObject) envelope.bodyIn;
					strResult = object1.getProperty(0).toString();

					list1 = PullSTCNService.readHSZDF(strResult);

					break;
				case 1:
					// 恒生涨跌幅
					ht.call("http://stockDetail.service.quotes.example#hkzdfindex", envelope);
					SoapObject object2 = (SoapObject) envelope.bodyIn;
					strResult = object2.getProperty(0).toString();

					list2 = PullSTCNService.readHKZDF(strResult);
					// The same response text is parsed twice: once for the page 1 ranking, and
					// once for the A/H pairs shown in the grid header.
					list_ah = PullSTCNService.readHKAH(strResult);

					break;
				case 2:
					// 美股涨跌幅
					ht.call("http://stockDetail.service.quotes.example#uszdfindex", envelope);
					SoapObject object3 = (SoapObject) envelope.bodyIn;
					strResult = object3.getProperty(0).toString();

					list3 = PullSTCNService.readUSZDF(strResult);
					
					break;
				case 3:
					// 资金流涨跌幅
					ht.call("http://stockDetail.service.quotes.example#zjllzdfindex", envelope);
					SoapObject object4 = (SoapObject) envelope.bodyIn;
					strResult = object4.getProperty(0).toString();
					
					list4 = PullSTCNService.readFlow(strResult);

					break;
				}
				
				Log.i("rank"+select, strResult);
				// arg1 0 is success; arg2 names the tab the lists were loaded for.
				mHandler.sendMessage(mHandler.obtainMessage(0, 0, select));
			} catch (Exception e) {
				e.printStackTrace();

				// On failure the handler only ends the refresh animation of that tab. The old list
				// and adapter stay on screen.
				Message msg = mHandler.obtainMessage();
				msg.arg1 = -1;
				msg.arg2 = select;
				mHandler.sendMessage(msg);
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	}

	/**
	 * Setting select here is followed by setCurrentItem. For a different page, that fires
	 * onPageSelected, which sets select again and starts the refresh. Clicking the button of the
	 * page already shown only re-sets select.
	 */
	private View.OnClickListener onclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ab:
				select = 0;
				break;
			case R.id.btn_hk:
				select = 1;
				break;
			case R.id.btn_us:
				select = 2;
				break;
			case R.id.btn_zjlx:
				select = 3;
				break;
			}
			vp.setCurrentItem(select, true);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is intercepted to ask for confirmation. OK kills the whole process, and Cancel
			// just closes the dialog with the activity still open.
			AlertDialog dialog = new AlertDialog.Builder(RankActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alert_dialog_exit)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create(); // 创建对话框
			dialog.show(); // 显示对话框
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		// Returning true consumes the Back key, so the default handling that would finish the
		// activity never runs.
		return true;
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Every time a page is selected it is reloaded as though pulled, so the data on screen
			// is refreshed on each visit.
			select = arg0;
			int left = 0;
			switch (arg0) {
			case 0:
				left = btn_ab.getLeft();
				mPullDownView1.scrollToUpdate(true);
				break;
			case 1:
				left = btn_hk.getLeft();
				mPullDownView2.scrollToUpdate(true);
				break;
			case 2:
				left = btn_us.getLeft();
				mPullDownView3.scrollToUpdate(true);
				break;
			case 3:
				left = btn_zjlx.getLeft();
				mPullDownView4.scrollToUpdate(true);
				break;
			}

			// coffset is the distance the highlight must travel. For example, if the highlight
			// sits at leftMargin 0 and btn_us.getLeft() is 240, then coffset is 240 and the new
			// margin is 240.
			int coffset = left - lp.leftMargin;
			lp.leftMargin = left;
			bg.setLP(lp);
			bg.requestLayout();

			// The animation starts from the old spot relative to the new margin that the layout
			// just requested applies, and ends at the new margin.
			TranslateAnimation ani = new TranslateAnimation(-coffset, 0, 0, 0);
			// Using the distance as the duration gives the same speed for every jump. In the
			// example above, the animation runs from -240 to 0 over 240 ms, about one pixel per
			// millisecond.
			ani.setDuration(Math.abs(coffset));

			bg.startAnimation(ani);
		}
	}

	/**
	 * Backs the A/H grid on page 1 with the list_ah reference that existed when it was built. The
	 * handler makes a new one after each successful page 1 load.
	 */
	class GridAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<AHBean> list;

		public GridAdapter(List<AHBean> list) {
			this.list = list;
			mInflater = getLayoutInflater();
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
			// Recycled views are reused, but their text views are still looked up on every call
			// before the row's name and two prices are written.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ah_price_item, null);
			}
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			TextView tv_stock_price_hk = (TextView) convertView
					.findViewById(R.id.tv_stock_price_hk);
			TextView tv_stock_price_ch = (TextView) convertView
					.findViewById(R.id.tv_stock_price_ch);

			tv_name.setText(list.get(position).getNameA());
			tv_stock_price_hk.setText(String.format("%.2f", NetWork.String2Float(list.get(position).getNowPriceH())));
			tv_stock_price_ch.setText(String.format("%.2f", NetWork.String2Float(list.get(position).getNowPriceA())));

			return convertView;
		}
	}

	/**
	 * Reloads the visible page by simulating a pull on its list, which ends in onRefresh for the
	 * current select.
	 */
	public class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (select) {
			case 0:
				mPullDownView1.scrollToUpdate(true);
				break;
			case 1:
				mPullDownView2.scrollToUpdate(true);
				break;
			case 2:
				mPullDownView3.scrollToUpdate(true);
				break;
			case 3:
				mPullDownView4.scrollToUpdate(true);
				break;
			}
		}
	}
}
