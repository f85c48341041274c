/*
 * Shows five news tabs in a ViewPager, each a pull-down list, with a sliding highlight under the
 * tab buttons and, on the first tab, a header pager of headline images. A refresh from any list's
 * pull-down view reaches onRefresh, which uses the shared select index to build a SOAP request
 * (or, for tab 4, an HTTP GET) and runs it on a new thread. That thread stores the parsed list in
 * a field and posts the tab number to mHandler, which installs a new adapter, adds the load-more
 * footer once and ends the refresh. Clicking a footer starts a GetMoreTask that fetches the next
 * page on an AsyncTask and appends it to the same list. Tab buttons, page swipes and the
 * NEWS_REFRESH broadcast all set or read select, and a tab whose list is still null is asked to
 * update when it is shown.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.taldaro.android.stock.R;
import com.taldaro.android.stock.adapter.BulletinAdapter;
import com.taldaro.android.stock.adapter.MyViewPagerAdapter;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.bean.HotTagBean;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.PullSTCNService;
import com.taldaro.android.stock.view.PullDownListView;
import com.taldaro.android.stock.view.TabView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * All five pull-down views report to this one onRefresh, so the tab to load is taken from select,
 * not from the view that fired.
 */
public class NewsActivity extends Activity implements PullDownListView.OnRefreshListener {

	private ViewPager vp, vp2;
	private ListView lv_home1, lv_home2, lv_home3, lv_home4, lv_home5;
	private List<View> pagers;
	private Button btn_handpick, btn_special, btn_market, btn_company, btn_hot;
	private TabView bg;
	/**
	 * Layout params of the tab highlight; leftMargin holds its current left edge, from which the
	 * next slide distance is measured.
	 */
	private FrameLayout.LayoutParams lp;
	private ViewFlipper vf;
	private ProgressBar loadMoreGIF1, loadMoreGIF2, loadMoreGIF3,
			loadMoreGIF4, loadMoreGIF5;
	private View mListFooter1, mListFooter2, mListFooter3, mListFooter4,
			mListFooter5;
	private PullDownListView mPullDownView1, mPullDownView2, mPullDownView3,
			mPullDownView4, mPullDownView5;
	private GetMoreTask mGetMoreTask1, mGetMoreTask2, mGetMoreTask3,
			mGetMoreTask4, mGetMoreTask5;
	private BulletinAdapter bAdapter1, bAdapter2, bAdapter3, bAdapter4,
			bAdapter5;
	/**
	 * Built by onRefresh just before a task is created and captured by that task; GetMoreTask
	 * builds its own and does not use this one.
	 */
	private SoapSerializationEnvelope envelope;
	/**
	 * Last page requested for tabs 0 to 3. A refresh sets it to 1, a load-more click raises it
	 * before the request and a failed load-more lowers it again; tab 4 has none and pages by the
	 * last hot tag's id.
	 */
	private int page1, page2, page3, page4;
	/**
	 * list1a backs tab 0's list and list1b its headline pager; list2 to list4 back tabs 1 to 3.
	 * Worker threads replace them, and each stays null until its tab's first successful load.
	 */
	private List<BulletinBean> list1a, list1b, list2, list3, list4;
	private List<HotTagBean> list5;
	private RefreshReceiver receiver;
	/**
	 * Inflated once when headlines first arrive and set back to null when they run out, so its
	 * null state tells whether lv_home1 carries the header.
	 */
	private View header_handpick;
	private LinearLayout layout_dots;
	private TextView tv_title;
	private List<View> pagers2;
	private Timer timer;
	/**
	 * Index of the current tab, 0 to 4, in page order: written by the tab buttons and page
	 * changes, read by onRefresh, the receiver and the task constructors.
	 */
	private int select = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		initUI();
		// The highlight is sized from btn_handpick's measured size, which is still 0 during
		// onCreate because layout has not run yet; the 100 ms delay lets it be measured first.
		// Adding it at index 0 draws it under the frame's other children.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				FrameLayout fLayout = (FrameLayout) findViewById(R.id.FrameLayout1);
				bg = new TabView(NewsActivity.this);
				lp = new FrameLayout.LayoutParams(
						btn_handpick.getMeasuredWidth(),
						btn_handpick.getMeasuredHeight());
				bg.setLayoutParams(lp);
				fLayout.addView(bg, 0);
			}
		}, 100);

		// select is still 0 here, so the first tab is asked to update as soon as the screen opens.
		mPullDownView1.scrollToUpdate(true);
		receiver = new RefreshReceiver();
		// Any broadcast with this action makes RefreshReceiver refresh whichever tab is current;
		// onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.NEWS_REFRESH");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate, so the receiver does not stay registered for a
		// destroyed activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Five pages are inflated from the same layout and added in button order, so page index,
	 * button and select value all agree. Each page's PullDownListView reports to this activity,
	 * and lv_homeN is the ListView inside it.
	 */
	private void initUI() {
		vp = (ViewPager) findViewById(R.id.mViewPager);

		btn_handpick = (Button) findViewById(R.id.btn_handpick);
		btn_special = (Button) findViewById(R.id.btn_special);
		btn_market = (Button) findViewById(R.id.btn_market);
		btn_company = (Button) findViewById(R.id.btn_company);
		btn_hot = (Button) findViewById(R.id.btn_hot);

		btn_handpick.setOnClickListener(onclickListener);
		btn_special.setOnClickListener(onclickListener);
		btn_market.setOnClickListener(onclickListener);
		btn_company.setOnClickListener(onclickListener);
		btn_hot.setOnClickListener(onclickListener);

		pagers = new ArrayList<View>();
		LayoutInflater inflater = this.getLayoutInflater();
		View view1 = inflater.inflate(R.layout.list, null);
		View view2 = inflater.inflate(R.layout.list, null);
		View view3 = inflater.inflate(R.layout.list, null);
		View view4 = inflater.inflate(R.layout.list, null);
		View view5 = inflater.inflate(R.layout.list, null);
		pagers.add(view1);
		pagers.add(view2);
		pagers.add(view3);
		pagers.add(view4);
		pagers.add(view5);
		vp.setAdapter(new MyViewPagerAdapter(pagers));
		vp.setOnPageChangeListener(new MyOnPageChangeListener());

		mPullDownView1 = (PullDownListView) view1
				.findViewById(R.id.pulldownview);
		mPullDownView1.setRefreshListener(this);
		mPullDownView1.setMore(false);
		lv_home1 = mPullDownView1.mListView;

		mPullDownView2 = (PullDownListView) view2
				.findViewById(R.id.pulldownview);
		mPullDownView2.setRefreshListener(this);
		mPullDownView2.setMore(false);
		lv_home2 = mPullDownView2.mListView;

		mPullDownView3 = (PullDownListView) view3
				.findViewById(R.id.pulldownview);
		mPullDownView3.setRefreshListener(this);
		mPullDownView3.setMore(false);
		lv_home3 = mPullDownView3.mListView;

		mPullDownView4 = (PullDownListView) view4
				.findViewById(R.id.pulldownview);
		mPullDownView4.setRefreshListener(this);
		mPullDownView4.setMore(false);
		lv_home4 = mPullDownView4.mListView;

		mPullDownView5 = (PullDownListView) view5
				.findViewById(R.id.pulldownview);
		mPullDownView5.setRefreshListener(this);
		mPullDownView5.setMore(false);
		lv_home5 = mPullDownView5.mListView;
	}

	public void searchStock(View v) {
		Intent intent = new Intent(this, SearchStockActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		if (NetWork.checkActiveNetwork(this)) {
			// select picks the request. Each task takes select and the envelope field when it is
			// created, so envelope must be assigned before the task is created.
			switch (select) {
			// A refresh starts the tab over at page 1, so the first load-more click then asks for
			// page 2.
			case 0:
				page1 = 1;
				SoapObject rpc0 = new SoapObject(
						"http://stockDetail.service.taldaro.com", "classicBulletin");
				rpc0.addProperty("in0", "20");
				rpc0.addProperty("in1", "1");
				envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc0;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc0);
				new Thread(new HandpickTask()).start();
				break;
			// Tabs 1 to 3 send the same stockBulletin request and differ only in in0 (4, 5 or 6);
			// the page goes in in2.
			case 1:
				page2 = 1;
				SoapObject rpc1 = new SoapObject(
						"http://stockDetail.service.taldaro.com", "stockBulletin");
				rpc1.addProperty("in0", "4");
				rpc1.addProperty("in1", "20");
				rpc1.addProperty("in2", "1");
				envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc1;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc1);
				new Thread(new BulletinTask()).start();
				break;
			case 2:
				page3 = 1;
				SoapObject rpc2 = new SoapObject(
						"http://stockDetail.service.taldaro.com", "stockBulletin");
				rpc2.addProperty("in0", "5");
				rpc2.addProperty("in1", "20");
				rpc2.addProperty("in2", "1");
				envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc2;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc2);
				new Thread(new BulletinTask()).start();
				break;
			case 3:
				page4 = 1;
				SoapObject rpc3 = new SoapObject(
						"http://stockDetail.service.taldaro.com", "stockBulletin");
				rpc3.addProperty("in0", "6");
				rpc3.addProperty("in1", "20");
				rpc3.addProperty("in2", "1");
				envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.bodyOut = rpc3;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(rpc3);
				new Thread(new BulletinTask()).start();
				break;
			// Tab 4 uses a plain HTTP fetch, so it needs no envelope and no page reset.
			case 4:
				new Thread(hotTasks).start();
				break;
			}
		} else {
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_LONG).show();
		}
	}

	// 设置头条图片轮播
	private void addViewFlipper() {
		// 设置头条滚动
		if (list1b.size() != 0) {
			// The header is inflated and added to lv_home1 only once; later refreshes reuse it and
			// only rebuild its pages and dots. The handler calls this before setting tab 0's
			// adapter, so a new header is in place when the adapter is set.
			if (header_handpick == null) {
				header_handpick = this.getLayoutInflater().inflate(
						R.layout.header_handpick, null);
				vp2 = (ViewPager) header_handpick.findViewById(R.id.vp);
				tv_title = (TextView) header_handpick
						.findViewById(R.id.tv_title);
				layout_dots = (LinearLayout) header_handpick
						.findViewById(R.id.LinearLayout_dots);
				lv_home1.addHeaderView(header_handpick);
				// 设置高度
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getMetrics(dm);
				// Gives the pager a 640:360 shape from the screen width; multiplying before
				// dividing keeps integer math from turning 360 / 640 into 0. A 1080-pixel-wide
				// screen gives 1080 * 360 / 640 = 607.
				vp2.setMinimumHeight(dm.widthPixels * 360 / 640);
			}
			// A refresh shows the first headline again, so its title too. Clears the old dots so
			// that a refresh does not append a second set.
			tv_title.setText(list1b.get(0).getTitle());
			layout_dots.removeAllViews();

			pagers2 = new ArrayList<View>();

			// Each headline gets one image page and one dot, so pagers2 and layout_dots have the
			// same count and order as list1b.
			for (final BulletinBean bean : list1b) {
				ImageView imageview = new ImageView(this);
				imageview.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageview.setImageResource(R.drawable.loading_placeholder_big);
				// The tag holds the image's URL; DownloadImageTask checks it before and after
				// downloading and only sets the bitmap if the view still carries that URL.
				imageview.setTag("http://upload.taldaro.com/" + bean.getImage());
				// A bitmap already in the local store is shown at once; otherwise the placeholder
				// stays until the download finishes.
				Bitmap bitmap = NetWork.getLocalBitmap("http://upload.taldaro.com/"
						+ bean.getImage());
				if (bitmap == null) {
					DownloadImageTask task = new DownloadImageTask(imageview,
							"http://upload.taldaro.com/" + bean.getImage());
					task.execute();
				} else {
					imageview.setImageBitmap(bitmap);
				}
				imageview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NewsActivity.this,
								NewsDetailActivity.class);
						intent.putExtra(NewsDetailActivity.BULLETIN, bean);
						startActivity(intent);
					}
				});
				pagers2.add(imageview);

				ImageView btn = new ImageView(this);
				btn.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				btn.setImageResource(R.drawable.page_indicator_bg);
				btn.setPadding(5, 0, 5, 0);
				layout_dots.addView(btn);
			}

			if (pagers2.size() > 0) {
				vp2.setAdapter(new MyViewPagerAdapter(pagers2));
				// 滑动图片时禁止下拉刷新和列表拦截触摸事件
				vp2.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// While a finger is on the headline pager, the pull-down view may not
						// scroll and the list may not take over the touch; up or cancel gives both
						// back. Returning false lets the pager still handle the swipe.
						if (event.getAction() == MotionEvent.ACTION_CANCEL
								|| event.getAction() == MotionEvent.ACTION_UP) {
							mPullDownView1.canScroll = true;
							lv_home1.requestDisallowInterceptTouchEvent(false);
						} else {
							mPullDownView1.canScroll = false;
							lv_home1.requestDisallowInterceptTouchEvent(true);
						}
						return false;
					}
				});
				// The first dot is marked to match page 0, which the new adapter shows first.
				layout_dots.getChildAt(0).setSelected(true);
				vp2.setOnPageChangeListener(new MyOnPageChangeListener2());
			}
		} else if (list1b.size() == 0) { // 当头条推荐的列表为空时
			// With no headlines the header is removed and forgotten, so the next nonempty refresh
			// inflates a fresh one.
			if (header_handpick != null) {
				lv_home1.removeHeaderView(header_handpick);
				header_handpick = null;
			}
		}
	}

	/**
	 * Reached through handler message -2: shows the flipper's next child, then takes the title
	 * from list1b at that child's index and lights only that dot, so the flipper's children are
	 * expected in list1b order.
	 */
	private void paging() { // 实现循环翻页效果
		vf.showNext();
		int current = vf.getDisplayedChild();
		tv_title.setText(list1b.get(current).getTitle());
		for (int i = 0; i < layout_dots.getChildCount(); i++) { // 圆点指示器
			layout_dots.getChildAt(i).setSelected(i == current);
		}
	}

	/**
	 * Adds the load-more footer for tab select; the handler calls it only while that tab's footer
	 * field is null, so each list gets one footer. The footer is added as not selectable, and its
	 * spinner is shown on click and hidden in GetMoreTask.onPostExecute.
	 */
	private void setupListFooter(int select) {
		switch (select) {
		case 0:
			mListFooter1 = View.inflate(this, R.layout.listview_footer, null);
			lv_home1.addFooterView(mListFooter1, null, false);
			mListFooter1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadMoreGIF1.setVisibility(View.VISIBLE);
					// Only one load-more task runs per tab. A click while one is running starts
					// nothing and leaves the page as it is.
					if (mGetMoreTask1 == null
							|| mGetMoreTask1.getStatus() != AsyncTask.Status.RUNNING) {
						// The page is bumped before the task starts, because doInBackground
						// reads page1 when it builds the request. A failed load takes it back.
						page1++;
						mGetMoreTask1 = new GetMoreTask();
						mGetMoreTask1.execute(0);
					}
				}
			});
			loadMoreGIF1 = (ProgressBar) mListFooter1.findViewById(R.id.rectangleProgressBar);
			break;
		case 1:
			mListFooter2 = View.inflate(this, R.layout.listview_footer, null);
			lv_home2.addFooterView(mListFooter2, null, false);
			mListFooter2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadMoreGIF2.setVisibility(View.VISIBLE);
					if (mGetMoreTask2 == null
							|| mGetMoreTask2.getStatus() != AsyncTask.Status.RUNNING) {
						page2++;
						mGetMoreTask2 = new GetMoreTask();
						mGetMoreTask2.execute(1);
					}
				}
			});
			loadMoreGIF2 = (ProgressBar) mListFooter2.findViewById(R.id.rectangleProgressBar);
			break;
		case 2:
			mListFooter3 = View.inflate(this, R.layout.listview_footer, null);
			lv_home3.addFooterView(mListFooter3, null, false);
			mListFooter3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadMoreGIF3.setVisibility(View.VISIBLE);
					if (mGetMoreTask3 == null
							|| mGetMoreTask3.getStatus() != AsyncTask.Status.RUNNING) {
						page3++;
						mGetMoreTask3 = new GetMoreTask();
						mGetMoreTask3.execute(2);
					}
				}
			});
			loadMoreGIF3 = (ProgressBar) mListFooter3.findViewById(R.id.rectangleProgressBar);
			break;
		case 3:
			mListFooter4 = View.inflate(this, R.layout.listview_footer, null);
			lv_home4.addFooterView(mListFooter4, null, false);
			mListFooter4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadMoreGIF4.setVisibility(View.VISIBLE);
					if (mGetMoreTask4 == null
							|| mGetMoreTask4.getStatus() != AsyncTask.Status.RUNNING) {
						page4++;
						mGetMoreTask4 = new GetMoreTask();
						mGetMoreTask4.execute(3);
					}
				}
			});
			loadMoreGIF4 = (ProgressBar) mListFooter4.findViewById(R.id.rectangleProgressBar);
			break;
		case 4:
			mListFooter5 = View.inflate(this, R.layout.listview_footer, null);
			lv_home5.addFooterView(mListFooter5, null, false);
			mListFooter5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadMoreGIF5.setVisibility(View.VISIBLE);
					// Tab 4 has no page counter; GetMoreTask reads the id of the last hot tag
					// already in list5 instead.
					if (mGetMoreTask5 == null
							|| mGetMoreTask5.getStatus() != AsyncTask.Status.RUNNING) {
						mGetMoreTask5 = new GetMoreTask();
						mGetMoreTask5.execute(4);
					}
				}
			});
			loadMoreGIF5 = (ProgressBar) mListFooter5.findViewById(R.id.rectangleProgressBar);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back opens an exit prompt instead of finishing: OK kills the whole process and
			// Cancel only closes the dialog.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alert_dialog_exit)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									android.os.Process
											.killProcess(android.os.Process
													.myPid()); // 结束进程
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
		// Back is consumed here. Other keys go on to the default handling above.
		return true;
	}

	/**
	 * Created with no looper argument while the activity is built, so it runs on the main thread;
	 * worker threads send their results here because only this thread may touch the views.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the outcome: -2 pages the flipper, -1 means a load of tab arg2 failed,
			// and 0 to 4 mean that tab's data is ready.
			switch (msg.arg1) {
			case -2:
				paging();
				break;
			case -1: // 异常
				// A failure ends the refresh indicator of the tab that failed, which arg2 holds,
				// whichever tab is current now.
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
				case 4:
					mPullDownView5.onRefreshComplete();
					break;
				}
				break;
			case 0:
				// The header comes before setAdapter so a newly inflated header is present when
				// the list gets its adapter.
				addViewFlipper();
				if (mListFooter1 == null) { // 当刷新有数据时再添加FooterView
					setupListFooter(0);
				}
				// Each refresh builds a new adapter on the freshly parsed list; later load-mores
				// append to that same list and call notifyDataSetChanged on this adapter.
				bAdapter1 = new BulletinAdapter(NewsActivity.this, list1a, true,
						-1);
				lv_home1.setAdapter(bAdapter1);
				mPullDownView1.onRefreshComplete();
				break;
			case 1:
				if (mListFooter2 == null) {
					setupListFooter(1);
				}
				bAdapter2 = new BulletinAdapter(NewsActivity.this, list2, false,
						-1);
				lv_home2.setAdapter(bAdapter2);
				mPullDownView2.onRefreshComplete();
				break;
			case 2:
				if (mListFooter3 == null) {
					setupListFooter(2);
				}
				bAdapter3 = new BulletinAdapter(NewsActivity.this, list3, false,
						-1);
				lv_home3.setAdapter(bAdapter3);
				mPullDownView3.onRefreshComplete();
				break;
			case 3:
				if (mListFooter4 == null) {
					setupListFooter(3);
				}
				bAdapter4 = new BulletinAdapter(NewsActivity.this, list4, false,
						-1);
				lv_home4.setAdapter(bAdapter4);
				mPullDownView4.onRefreshComplete();
				break;
			case 4:
				if (mListFooter5 == null) {
					setupListFooter(4);
				}
				bAdapter5 = new BulletinAdapter(NewsActivity.this, list5, false,
						-1);
				lv_home5.setAdapter(bAdapter5);
				mPullDownView5.onRefreshComplete();
				break;
			}
		};
	};

	/**
	 * Loads tab which (1 to 3) with the request that onRefresh has just built. Both are taken when
	 * the task is created, so a tab switched to, or a request built, before the reply arrives
	 * changes neither.
	 */
	private class BulletinTask implements Runnable {
		private final int which = select;
		private final SoapSerializationEnvelope envelope = NewsActivity.this.envelope;

		@Override
		public void run() {
			// Each worker thread prepares its own Looper. Looper.loop() then keeps the thread
			// waiting after the result has been posted to mHandler, until quitLooperLater ends it.
			Looper.prepare();
			HttpTransportSE ht = new HttpTransportSE(
					"http://service.taldaro.com/ws/StockDetailService");
			ht.debug = true;
			try {
				ht.call("http://stockDetail.service.taldaro.com#stockBulletin",
						envelope);
				String strResult = ((SoapObject) envelope.bodyIn)
						.getProperty(0).toString();
				Log.i("bulletin" + which, strResult);
				// Tab 1 fills list2, tab 2 list3 and tab 3 list4; the field is written here on the
				// worker thread and read by the handler after the message arrives.
				switch (which) {
				case 1:
					list2 = PullSTCNService.stockBulletin(strResult);
					break;
				case 2:
					list3 = PullSTCNService.stockBulletin(strResult);
					break;
				case 3:
					list4 = PullSTCNService.stockBulletin(strResult);
					break;
				}
				Message msg = mHandler.obtainMessage();
				// Reports the tab that asked, which also chose the list filled above.
				msg.arg1 = which;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = mHandler.obtainMessage();
				msg.arg1 = -1;
				msg.arg2 = which;
				mHandler.sendMessage(msg);
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	}

	/** Loads tab 0 with the request that onRefresh has just built, taken when the task is created. */
	private class HandpickTask implements Runnable {
		private final SoapSerializationEnvelope envelope = NewsActivity.this.envelope;

		@Override
		public void run() {
			Looper.prepare();
			HttpTransportSE ht = new HttpTransportSE(
					"http://service.taldaro.com/ws/StockDetailService");
			ht.debug = true;
			try {
				ht.call("http://stockDetail.service.taldaro.com#classicBulletin",
						envelope);
				String strResult = ((SoapObject) envelope.bodyIn)
						.getProperty(0).toString();
				Log.i("bulletin", strResult);
				// The same reply is parsed twice: with 1 it gives list1a for the list, with 0 it
				// gives list1b for the headline pager.
				list1a = PullSTCNService.classicBulletin(strResult, 1);
				list1b = PullSTCNService.classicBulletin(strResult, 0);
				Message msg = mHandler.obtainMessage();
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = mHandler.obtainMessage();
				// arg2 is not set here; an obtained Message starts with it at 0, which is tab 0's
				// case in the handler.
				msg.arg1 = -1;
				mHandler.sendMessage(msg);
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	}

	/**
	 * One shared instance fetches the first batch of hot tags by HTTP GET with no lastid; it
	 * captures nothing from onRefresh, and a success posts 4 so the handler rebuilds tab 4.
	 */
	private Runnable hotTasks = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			try {
				String strResult = NetWork
						.getData("http://cy.taldaro.com/stcn_api.php?mod=tag&code=hot_tag"); // 取最新的数据数组
				Log.i("bulletin4", strResult);
				list5 = PullSTCNService.hotTag(strResult);
				Message msg = mHandler.obtainMessage();
				msg.arg1 = 4;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = mHandler.obtainMessage();
				msg.arg1 = -1;
				msg.arg2 = 4;
				mHandler.sendMessage(msg);
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * Keeps select, the highlight position and first loads in step with the main pager's current
	 * page.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		// 当滑动状态改变时调用
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		// 当前页面被滑动时调用
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		// 当新的页面被选中时调用
		@Override
		public void onPageSelected(int arg0) {
			// Later refreshes and the broadcast now target this page.
			select = arg0;
			int left = 0;
			switch (arg0) {
			case 0:
				left = btn_handpick.getLeft();
				// A tab is asked to update only while its list is null, that is until its first
				// successful load; after a failed load the next visit tries again.
				if (list1a == null) {
					mPullDownView1.scrollToUpdate(true);
				}
				break;
			case 1:
				left = btn_special.getLeft();
				if (list2 == null) {
					mPullDownView2.scrollToUpdate(true);
				}
				break;
			case 2:
				left = btn_market.getLeft();
				if (list3 == null) {
					mPullDownView3.scrollToUpdate(true);
				}
				break;
			case 3:
				left = btn_company.getLeft();
				if (list4 == null) {
					mPullDownView4.scrollToUpdate(true);
				}
				break;
			case 4:
				left = btn_hot.getLeft();
				if (list5 == null) {
					mPullDownView5.scrollToUpdate(true);
				}
				break;
			}
			// des is the distance from the old left edge to the new one, and the duration equals
			// it in milliseconds, so the highlight moves at a constant rate. Going from left 0 to
			// left 240 gives des 240 and a 240 ms slide; going back gives -240 and the same 240
			// ms.
			int des = left - lp.leftMargin;
			lp.leftMargin = left;
			bg.setLP(lp);
			TranslateAnimation ani = new TranslateAnimation(0, des, 0, 0);
			ani.setDuration(Math.abs(des));
			bg.startAnimation(ani);
		}
	}

	/**
	 * Drives the headline pager: page arg0 indexes list1b and the dots alike, since addViewFlipper
	 * built both from list1b in order.
	 */
	public class MyOnPageChangeListener2 implements ViewPager.OnPageChangeListener {
		// 当滑动状态改变时调用
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		// 当前页面被滑动时调用
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		// 当新的页面被选中时调用
		@Override
		public void onPageSelected(int arg0) {
			tv_title.setText(list1b.get(arg0).getTitle());
			for (int i = 0; i < layout_dots.getChildCount(); i++) { // 圆点指示器
				layout_dots.getChildAt(i).setSelected(i == arg0);
			}
		}
	}

	/**
	 * Refreshes only the tab that select names when the broadcast arrives.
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
			case 4:
				mPullDownView5.scrollToUpdate(true);
				break;
			}
		}
	}

	/**
	 * Sets select from the button and smoothly moves the pager there; the pager's page change then
	 * moves the highlight and starts a first load if needed.
	 */
	private View.OnClickListener onclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_handpick:
				select = 0;
				break;
			case R.id.btn_special:
				select = 1;
				break;
			case R.id.btn_market:
				select = 2;
				break;
			case R.id.btn_company:
				select = 3;
				break;
			case R.id.btn_hot:
				select = 4;
				break;
			}
			vp.setCurrentItem(select, true);
		}
	};

	/**
	 * Loads one headline image off the main thread. The view is held weakly so a pending download
	 * does not keep it alive, and the URL tag is checked twice so a view that now shows another
	 * URL is left alone.
	 */
	class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private WeakReference<ImageView> viewReference;
		private String url;

		public DownloadImageTask(final ImageView view, final String url) {
			viewReference = new WeakReference<ImageView>(view);
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			ImageView view = viewReference.get();
			Bitmap bitmap = null;
			if (view != null && ((String) view.getTag()).equals(url)) {
				// The local store is checked again here because another task may have saved the
				// same image meanwhile.
				bitmap = NetWork.getLocalBitmap(url);
				if (bitmap == null) {
					Log.i("pic", url);
					bitmap = NetWork.getBitmap(url);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ImageView view = viewReference.get();
				// The bitmap is saved locally even when the view is gone, so the next refresh
				// shows it without downloading.
				NetWork.setLocalBitmap(url, result); // 保存到本地
				if (view != null && ((String) view.getTag()).equals(url)) {
					view.setImageBitmap(result);
				} else {
					this.cancel(true);
				}
			} else {
				this.cancel(true);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the next page of one tab. which is stored in doInBackground and read in
	 * onPostExecute, which AsyncTask runs after it on the main thread.
	 */
	class GetMoreTask extends AsyncTask<Integer, Integer, List> {
		private int which;

		@SuppressWarnings("unchecked")
		@Override
		protected List doInBackground(Integer... params) {
			which = params[0];
			try {
				// An envelope of its own: onRefresh may build the next refresh in the field meanwhile.
				SoapSerializationEnvelope envelope;
				HttpTransportSE ht = new HttpTransportSE(
						"http://service.taldaro.com/ws/StockDetailService");
				ht.debug = true;
				switch (which) {
				case 0:
					SoapObject rpc0 = new SoapObject(
							"http://stockDetail.service.taldaro.com",
							"classicBulletin");
					rpc0.addProperty("in0", "20");
					// page1 was raised by the footer click, so after a refresh this asks for page
					// 2, then 3, and so on.
					rpc0.addProperty("in1", page1 + "");
					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.bodyOut = rpc0;
					envelope.dotNet = true;
					envelope.setOutputSoapObject(rpc0);
					ht.call("http://stockDetail.service.taldaro.com#classicBulletin",
							envelope);
					String strResult0 = ((SoapObject) envelope.bodyIn)
							.getProperty(0).toString();
					Log.i("bulletin", strResult0);
					return PullSTCNService.classicBulletin(strResult0, 1); // 头条滚动的数据不在此返回
				case 1:
					SoapObject rpc1 = new SoapObject(
							"http://stockDetail.service.taldaro.com",
							"stockBulletin");
					rpc1.addProperty("in0", "4");
					rpc1.addProperty("in1", "20");
					rpc1.addProperty("in2", page2 + "");
					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.bodyOut = rpc1;
					envelope.dotNet = true;
					envelope.setOutputSoapObject(rpc1);
					ht.call("http://stockDetail.service.taldaro.com#stockBulletin",
							envelope);
					String strResult1 = ((SoapObject) envelope.bodyIn)
							.getProperty(0).toString();
					Log.i("bulletin" + select, strResult1);
					return PullSTCNService.stockBulletin(strResult1);
				case 2:
					SoapObject rpc2 = new SoapObject(
							"http://stockDetail.service.taldaro.com",
							"stockBulletin");
					rpc2.addProperty("in0", "5");
					rpc2.addProperty("in1", "20");
					rpc2.addProperty("in2", page3 + "");
					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.bodyOut = rpc2;
					envelope.dotNet = true;
					envelope.setOutputSoapObject(rpc2);
					ht.call("http://stockDetail.service.taldaro.com#stockBulletin",
							envelope);
					String strResult2 = ((SoapObject) envelope.bodyIn)
							.getProperty(0).toString();
					Log.i("bulletin" + select, strResult2);
					return PullSTCNService.stockBulletin(strResult2);
				case 3:
					SoapObject rpc3 = new SoapObject(
							"http://stockDetail.service.taldaro.com",
							"stockBulletin");
					rpc3.addProperty("in0", "6");
					rpc3.addProperty("in1", "20");
					rpc3.addProperty("in2", page4 + "");
					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.bodyOut = rpc3;
					envelope.dotNet = true;
					envelope.setOutputSoapObject(rpc3);
					ht.call("http://stockDetail.service.taldaro.com#stockBulletin",
							envelope);
					String strResult3 = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
					Log.i("bulletin" + select, strResult3);
					return PullSTCNService.stockBulletin(strResult3);
				case 4:
					// Asks for the hot tags after the last one already shown. With an empty list5
					// the index is -1, the exception is caught and null comes back, as for any
					// failure.
					String strResult4 = NetWork
							.getData("http://cy.taldaro.com/stcn_api.php?mod=tag&code=hot_tag&lastid="
									+ list5.get(list5.size() - 1).getId()); // 取最后一条数据后面的所有数据
					Log.i("bulletin4", strResult4);
					return PullSTCNService.hotTag(strResult4);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null is the failure signal for onPostExecute; it also comes back for a which outside
			// 0 to 4.
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(List result) {
			// Each case hides its footer spinner before looking at the result, so the spinner
			// stops on success and failure alike.
			switch (which) {
			case 0:
				loadMoreGIF1.setVisibility(View.GONE);
				// null means the call failed (the end of the data gives an empty list). The page
				// asked for is taken back, the network toast is shown and the list left unchanged.
				if (result != null) {
					list1a.addAll(result);
					bAdapter1.notifyDataSetChanged();
				} else {
					page1--;
					Toast.makeText(NewsActivity.this, R.string.setNetwork,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				loadMoreGIF2.setVisibility(View.GONE);
				if (result != null) {
					list2.addAll(result);
					bAdapter2.notifyDataSetChanged();
				} else {
					page2--;
					Toast.makeText(NewsActivity.this, R.string.setNetwork,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				loadMoreGIF3.setVisibility(View.GONE);
				if (result != null) {
					list3.addAll(result);
					bAdapter3.notifyDataSetChanged();
				} else {
					page3--;
					Toast.makeText(NewsActivity.this, R.string.setNetwork,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				loadMoreGIF4.setVisibility(View.GONE);
				if (result != null) {
					list4.addAll(result);
					bAdapter4.notifyDataSetChanged();
				} else {
					page4--;
					Toast.makeText(NewsActivity.this, R.string.setNetwork,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				loadMoreGIF5.setVisibility(View.GONE);
				if (result != null) {
					list5.addAll(result);
					bAdapter5.notifyDataSetChanged();
				} else {
					// Tab 4 has no page to take back; the next click reads the last id again.
					Toast.makeText(NewsActivity.this, R.string.setNetwork,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
}
