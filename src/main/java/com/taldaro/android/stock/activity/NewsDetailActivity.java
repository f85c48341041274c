/*
 * Shows one bulletin passed in the launching intent. For an article, a worker thread fetches its
 * XML body and parses it into bean, then the main-thread mHandler renders it page by page as HTML
 * in a WebView. For an announcement, a hint is shown instead and the original PDF can be
 * downloaded and opened. Each worker Runnable prepares its own Looper and reports back through
 * mHandler, where msg.arg1 picks the branch: 0 for the body, 1 for the dig count, and 2 for the
 * PDF result, with that result carried in msg.what. The fields bean, dig_count, page and comment
 * carry data between click handlers, workers and the handler.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.android.stock.R;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.bean.BulletinDetailBean;
import com.taldaro.android.stock.util.HttpDownLoader;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.PullSTCNService;
import com.taldaro.android.stock.view.CustomScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.vudroid.pdfdroid.PdfViewerActivity;

/**
 * Implements OnGestureListener so the activity can serve as its own GestureDetector listener; only
 * onFling does anything.
 */
public class NewsDetailActivity extends Activity implements OnGestureListener {

	private WebView webView;
	private CustomScrollView scrollView;
	/**
	 * progressDialog1 is shared by the body fetch and the PDF download; progressDialog2 is built
	 * lazily in share.
	 */
	private ProgressDialog progressDialog1, progressDialog2;
	private GestureDetector mGestureDetector;
	private BulletinBean bulletinBean;
	/**
	 * Starts as a title-only copy and is replaced wholesale by the parse result in mTasks.
	 */
	private BulletinDetailBean bean;
	private LinearLayout layout_change_page;
	private TextView tv_title, tv_date, tv_dig;
	private ProgressBar progressBar;
	private ImageButton btn_previous, btn_next;
	/** 评论按钮 */
	private Button btn_comment, btn_select_page;
	/**
	 * These views are null until first use, so they double as "popup already built" flags.
	 */
	private View edit_comment, share_dialog;
	private PopupWindow popupWindow1, popupWindow2;
	private EditText et_comment;
	/** 评论确认、取消按钮 */
	private ImageButton edit_ok, edit_cancel;

	/**
	 * Current page, counted from 1; the navigation methods keep it between 1 and bean.getPage().
	 */
	private int page = 1;
	/**
	 * Written by digTasks or dcTasks before they send an arg1 = 1 message, then shown by the
	 * handler.
	 */
	private String dig_count = "0";
	/** 发送中的评论内容 */
	private String comment;
	/**
	 * Key of the BulletinBean extra in the launching intent; also used as a log tag.
	 */
	public static final String BULLETIN = "bulletin";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because a window feature cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news_detail);
		// initUI must come first, since initAPP uses the views and the bulletinBean it sets.
		initUI();
		initAPP();
	}

	/**
	 * Each touch goes to the detector before normal dispatch, so a fling is seen even over
	 * children that consume it; the detector's result is ignored and never blocks dispatch.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		this.mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	private void initUI() {
		progressDialog1 = new ProgressDialog(this);
		progressDialog1.setTitle(R.string.dialog_proc_title);
		progressDialog1.setMessage(getString(R.string.dialog_proc_body));
		getIntent().getExtras();
		// Precondition: the launching intent carries extras with a BulletinBean under BULLETIN, or
		// this line throws.
		bulletinBean = (BulletinBean) getIntent().getExtras().get(BULLETIN);
		webView = (WebView) this.findViewById(R.id.wv_news);
		// The page is static HTML built in this class, so no scripts are run.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// The CSS body background has alpha 0, so this grey is the colour that actually shows.
		webView.setBackgroundColor(0xffdbdbdb);
		webView.getSettings().setDefaultFontSize(NetWork.textsize(this));
		progressBar = (ProgressBar) findViewById(R.id.rectangleProgressBar);

		scrollView = (CustomScrollView) findViewById(R.id.scrollView);
		layout_change_page = (LinearLayout) findViewById(R.id.layout_change_page);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_dig = (TextView) findViewById(R.id.tv_dig);
		btn_previous = (ImageButton) findViewById(R.id.btn_previous);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		btn_select_page = (Button) findViewById(R.id.btn_select_page);
		btn_comment = (Button) findViewById(R.id.btn_comment);
		// The reply count comes from the list entry and is not refreshed here.
		btn_comment.setText(bulletinBean.getReply() + " 评论");
		btn_comment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the comment list with the bulletin id, a share text built the same way as
				// in digTasks, and the title.
				Intent it = new Intent(NewsDetailActivity.this, CommentActivity.class);
				it.putExtra(CommentActivity.ID, bulletinBean.getId());
				StringBuilder msg = new StringBuilder();
				msg.append("【" + bean.getTitle() + "】 ");

				String content = bean.getContent(1);
				// Text longer than 100 chars is cut to its first 99 chars plus "...". A 150-char
				// body becomes 102 chars, while one of exactly 100 chars is kept whole. This uses
				// bean, which holds the title only until mTasks has parsed the body (always for an
				// announcement, and when the body did not load).
				if (content.length() > 100)
					content = content.substring(0, 99) + "...";
				msg.append(content);
				msg.append(" " + bulletinBean.getUrl());
				it.putExtra(CommentActivity.CONTENT, msg.toString());
				it.putExtra(CommentActivity.TITLE, bean.getTitle());
				startActivity(it);
			}
		});
		// dispatchTouchEvent dereferences this detector, so it is created during onCreate, before
		// any touch can arrive.
		mGestureDetector = new GestureDetector(this, this);
	}

	private void initAPP() {
		// Dig, comment and share quote bean: it holds the title only until a body is parsed, which
		// an announcement never gets, and a failed fetch or a missing network leaves it so too.
		bean = new BulletinDetailBean();
		// Copying the title lets dig, share and comment quote a title before any body arrives.
		bean.setTitle(bulletinBean.getTitle());
		// With no active network nothing is fetched, the progress bar stays hidden and tv_dig
		// keeps its layout value.
		if (NetWork.checkActiveNetwork(this)) {
			// Announcements skip the body fetch and get a fixed hint instead.
			if (bulletinBean.isGonggao()) {
				tv_title.setText(bulletinBean.getTitle());
				try {
					// The timestamp is read as milliseconds since the epoch and formatted in local
					// time; a failure only logs, leaving the date blank.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dt = new Date(bulletinBean.getTimestamp());
					tv_date.setText(formatter.format(dt));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only announcements reach this line, so only they make RelativeLayout1 visible.
				RelativeLayout layout_yuanwen = (RelativeLayout) findViewById(R.id.RelativeLayout1);
				layout_yuanwen.setVisibility(View.VISIBLE);
				// Uses the same font and colour wrapper and eight-space indent as loadPage,
				// applied here to the hint string.
				String html = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body"
						+ "{font-family:MSFont; color:#2E2E2E; background-color:rgba(221, 221, 221, 0);}</style></head>"
						+ "<body style='line-height:150%'>" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
						+ getResources().getString(R.string.yuanwen_hint) + "</body></html>";
				webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
				webView.setBackgroundColor(0xffdbdbdb);
			} else {
				progressDialog1.show();
				// progressDialog1 is dismissed in the worker's finally block, whether or not the
				// fetch succeeds.
				new Thread(mTasks).start();
			}

			// Runs for both kinds of bulletin; dcTasks sends an arg1 = 1 message on every path,
			// and that message hides the progress bar again.
			new Thread(dcTasks).start();
			progressBar.setVisibility(View.VISIBLE);
		} else
			Toast.makeText(this, R.string.setNetwork, Toast.LENGTH_LONG).show();
	}

	/** 获取正文 */
	private Runnable mTasks = new Runnable() {
		public void run() {
			// Looper.prepare lets this worker show Toasts and build Handlers. Looper.loop at the
			// end runs until quitLooperLater quits it, once the Toasts have shown, and the thread ends.
			Looper.prepare();
			try {
				String url;
				// isYanbao bulletins are read from the yb folder and all others from cms; both
				// paths are built from month, day and id.
				if (bulletinBean.isYanbao())
					url = "http://www.news-portal.example/common/finalpage/yb/" + bulletinBean.getMonth() + "/" + bulletinBean.getDay() + "/" + bulletinBean.getId() + ".xml";
				else
					url = "http://www.news-portal.example/common/finalpage/cms/" + bulletinBean.getMonth() + "/" + bulletinBean.getDay() + "/" + bulletinBean.getId() + ".xml";
				String strResult = NetWork.getData(url);
				Log.i(BULLETIN, strResult);
				// Replaces the title-only bean, so from here on the title comes from the parsed
				// XML.
				bean = PullSTCNService.readContent(strResult);
				// A fresh message has arg1 = 0, which routes it to the rendering branch of
				// mHandler.
				mHandler.sendMessage(mHandler.obtainMessage());
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(NewsDetailActivity.this, "加载出错", Toast.LENGTH_SHORT).show();
			} finally {
				// The dialog is dismissed even when the fetch or the parse throws. In that case no
				// message is sent, and the page stays empty but for the Toast.
				progressDialog1.dismiss();
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * Builds one page of the article. Every <p> gets eight non-breaking spaces as a first-line
	 * indent, and each raw U+00A0 character is widened to two &nbsp; entities. The font and colour
	 * wrapper matches the one in initAPP, so both kinds of bulletin look the same.
	 */
	private void loadPage(int page) {
		// replaceAll takes a regex, but "<p>" has no metacharacters and so matches literally; only
		// a bare <p> is indented, never a tag with attributes.
		String html = bean.getContent(page).replaceAll("<p>", "<p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		html = html.replaceAll("" + (char) 160, "&nbsp;&nbsp;");
		html = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body"
				+ "{font-family:MSFont; color:#2E2E2E; background-color:rgba(221, 221, 221, 0);}</style></head>" + "<body style='line-height:150%'>" + html + "</body></html>";

		webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
		webView.setBackgroundColor(0xffdbdbdb);
		// For example, page 2 of a 5-page article shows "2 / 5".
		btn_select_page.setText(page + " / " + bean.getPage());
		// Scrolls back to the top of the WebView so each new page starts in view.
		scrollView.smoothScrollTo(0, webView.getTop());
	}

	/** 点赞 */
	public void dig(View v) {
		// The worker's arg1 = 1 message hides the progress bar again, whether the dig succeeded or
		// not.
		new Thread(digTasks).start();
		progressBar.setVisibility(View.VISIBLE);
	}

	/** 关闭返回 */
	public void goBack(View v) {
		finish();
	}

	/** 原始公告 */
	public void adobe(View v) {
		// The negative button carries the download action and the positive button only closes the
		// dialog.
		new AlertDialog.Builder(this).setTitle(R.string.check_download).setNegativeButton(R.string.alert_download_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progressDialog1.show();
				// Handler case 2 dismisses progressDialog1 once the download reports back.
				new Thread(pdfTasks).start();
			}
		}).setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/** 上一页 */
	public void previousPage(View v) {
		// Example: on page 2 of 3 this loads page 1, deselects previous and selects next. On page
		// 1 no page is loaded, but the button states are still refreshed.
		if (page > 1)
			loadPage(--page);
		if (page == 1)
			btn_previous.setSelected(false);
		if (page < bean.getPage())
			btn_next.setSelected(true);
	}

	/** 下一页 */
	public void nextPage(View v) {
		// Example: on page 2 of 3 this loads page 3, deselects next and selects previous. On the
		// last page only the states are refreshed.
		if (page < bean.getPage())
			loadPage(++page);
		if (page == bean.getPage())
			btn_next.setSelected(false);
		if (page > 1)
			btn_previous.setSelected(true);
	}

	/** 点赞 */
	private Runnable digTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The three "from" parameters identify the bulletin; content_source carries the
				// same share text that the comment button builds.
				params.add(new BasicNameValuePair("fromsource", "CMSTOP"));
				params.add(new BasicNameValuePair("fromid", bulletinBean.getId()));
				params.add(new BasicNameValuePair("fromtype", "1"));
				StringBuilder str = new StringBuilder();
				str.append("【" + bean.getTitle() + "】 ");
				String content = bean.getContent(1);
				if (content.length() > 100)
					content = content.substring(0, 99) + "...";
				str.append(content);
				str.append(" " + bulletinBean.getUrl());
				params.add(new BasicNameValuePair("content_source", str.toString()));
				String strResult = NetWork.getData(NewsDetailActivity.this, "http://community.news-portal.example/portal_api.php?mod=topic&code=dig", params);
				Log.i("dig_count", strResult);
				// Success is detected by finding the substring "ret":0 in the raw response. Both
				// branches send arg1 = 1 so the progress bar always hides, and on failure
				// dig_count keeps its earlier value.
				if (strResult.contains("\"ret\":0")) {
					dig_count = PullSTCNService.dig(strResult);
					Message message = mHandler.obtainMessage();
					message.arg1 = 1;
					mHandler.sendMessage(message);
				} else {
					Message message = mHandler.obtainMessage();
					message.arg1 = 1;
					mHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception path also sends arg1 = 1, so the progress bar hides even when the
				// request throws.
				Message message = mHandler.obtainMessage();
				message.arg1 = 1;
				mHandler.sendMessage(message);
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/** 点赞次数 */
	private Runnable dcTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("fromsource", "CMSTOP"));
				params.add(new BasicNameValuePair("fromid", bulletinBean.getId()));
				// Uses the dig_counts code, which only reads the count; digTasks posts to the dig
				// code with extra fields.
				String strResult = NetWork.getData(NewsDetailActivity.this, "http://community.news-portal.example/portal_api.php?mod=topic&code=dig_counts", params);
				Log.i("dig_count", strResult);
				if (strResult.contains("\"ret\":0")) {
					dig_count = PullSTCNService.dig(strResult);
					Message message = mHandler.obtainMessage();
					message.arg1 = 1;
					mHandler.sendMessage(message);
				} else {
					Message message = mHandler.obtainMessage();
					message.arg1 = 1;
					mHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message message = mHandler.obtainMessage();
				message.arg1 = 1;
				mHandler.sendMessage(message);
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * Built during construction on the main thread, so it binds to that thread's Looper and every
	 * handleMessage branch can touch views.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 2:
				// Must match the folder and file name that pdfTasks passes to downFile: storage
				// root, then "stcn/", then id + ".PDF".
				String SDPATH = Environment.getExternalStorageDirectory() + "/";
				File mData = new File(SDPATH + "stcn/" + bulletinBean.getId() + ".PDF");
				// what holds the downFile result: 0 or 1 opens the file, -1 shows an error and
				// deletes any file left, and any other value only dismisses the dialog.
				switch (msg.what) {
				case 0:
					// 转去本地显示
					showPDF(mData);
					break;
				case 1:
					showPDF(mData);
					break;
				case -1:
					Toast.makeText(NewsDetailActivity.this, "下载出错", Toast.LENGTH_SHORT).show();
					if (mData.exists())
						mData.delete();
					break;
				}
				progressDialog1.dismiss();
				mHandler.removeCallbacks(pdfTasks);
				break;
			case 0:
				tv_title.setText(bean.getTitle());
				// The date line for articles uses from and pubtime from the list entry, not the
				// parsed detail.
				tv_date.setText(bulletinBean.getFrom() + "    " + bulletinBean.getPubtime());
				loadPage(1);

				// Page controls are set up only for multi-page articles; a single page leaves
				// layout_change_page as the layout defines it.
				if (bean.getPage() > 1) {
					layout_change_page.setVisibility(View.VISIBLE);
					btn_select_page.setText(page + " / " + bean.getPage());
					btn_previous.setSelected(false);
					if (bean.getPage() > 1)
						btn_next.setSelected(true);

					// Item index i is labelled page i + 1, so a 3-page article lists 第1页 to 第3页
					// and picking index 2 loads page 3.
					final String[] choices = new String[bean.getPage()];
					for (int i = 0; i < bean.getPage(); i++)
						choices[i] = "第" + (i + 1) + "页";

					btn_select_page.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							AlertDialog dialog = new AlertDialog.Builder(NewsDetailActivity.this).setItems(choices, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Picking the page already shown skips the reload, but the
									// button states below are still set.
									if (which != page - 1) {
										page = which + 1;
										loadPage(page);
									}

									btn_previous.setSelected(page != 1 ? true : false);
									btn_next.setSelected(page != bean.getPage() ? true : false);
									dialog.dismiss();
								}
							}).create();
							dialog.show();
						}
					});
				}
				break;
			case 1:
				// Shows dig_count whether or not the last request changed it.
				tv_dig.setText(dig_count);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	/** 分享 */
	public void share(View v) {
		// TextUtils.isEmpty treats both null and "" as empty, so either one asks the user to log
		// in.
		if (TextUtils.isEmpty(NetWork.getAuthCode(NewsDetailActivity.this))) {
			Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
		}
		else {
			// The popup and its listeners are built on the first tap only; later taps reuse them.
			if (share_dialog == null) {
				share_dialog = getLayoutInflater().inflate(R.layout.share, null);
				// The last argument makes the popup focusable, so it takes touches and the back
				// key while shown.
				popupWindow2 = new PopupWindow(share_dialog, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
				popupWindow2.setBackgroundDrawable(new BitmapDrawable()); // 要为popWindow设置一个背景才有效 设置弹出和关闭的动画
				popupWindow2.setAnimationStyle(R.style.PopupAnimation);

				progressDialog2 = new ProgressDialog(this);
				progressDialog2.setMessage(getString(R.string.sharing));

				Button btn_share = (Button) share_dialog.findViewById(R.id.btn_share);
				btn_share.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						progressDialog2.show();
						// progressDialog2 is dismissed in the worker's finally block; the popup
						// closes at once.
						new Thread(shareTasks).start();
						popupWindow2.dismiss();
					}
				});

				Button btn_cancel = (Button) share_dialog.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						popupWindow2.dismiss();
					}
				});
			}
			// Anchored at the bottom of the window that holds the tapped view.
			popupWindow2.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
		}
	}

	private Runnable shareTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Shares only the title and URL, with no body text.
				params.add(new BasicNameValuePair("content", bean.getTitle() + " " + bulletinBean.getUrl()));
				params.add(new BasicNameValuePair("from", "stockadvices"));
				String strResult = NetWork.getData(NewsDetailActivity.this, "http://community.news-portal.example/portal_api.php?mod=topic&code=add", params);
				Log.i("share", strResult);
				if (strResult.contains("\"ret\":0"))
					Toast.makeText(NewsDetailActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(NewsDetailActivity.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(NewsDetailActivity.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
			} finally {
				progressDialog2.dismiss();
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/** 快速评论 */
	public void editComment(View v) {
		if (TextUtils.isEmpty(NetWork.getAuthCode(NewsDetailActivity.this))) {
			Toast.makeText(this, R.string.login_to_comment, Toast.LENGTH_SHORT).show();
		}
		else {
			// Built once, like the share popup; the same EditText and buttons are reused on later
			// taps.
			if (edit_comment == null) {
				edit_comment = getLayoutInflater().inflate(R.layout.edit_comment, null);
				popupWindow1 = new PopupWindow(edit_comment, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
				popupWindow1.setBackgroundDrawable(new BitmapDrawable()); // 要为popWindow设置一个背景才有效
				// 允许点击窗口外部
				popupWindow1.setOutsideTouchable(true);
				// 设置弹出和关闭的动画
				popupWindow1.setAnimationStyle(R.style.PopupAnimation);
				// 需要输入法，键盘弹出时调整大小
				popupWindow1.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				popupWindow1.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				et_comment = (EditText) edit_comment.findViewById(R.id.et_comment);
				edit_ok = (ImageButton) edit_comment.findViewById(R.id.edit_ok);
				edit_cancel = (ImageButton) edit_comment.findViewById(R.id.edit_cancel);

				// 评论框检测
				et_comment.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					public void afterTextChanged(Editable s) {
						// edit_ok is selected exactly when the box holds text, which gives visual
						// feedback before sending.
						if (s.length() == 0)
							edit_ok.setSelected(false);
						else
							edit_ok.setSelected(true);
					}
				});

				// 评论
				edit_ok.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Empty input gets a Toast and no request; the box is cleared in both
						// cases.
						if (!TextUtils.isEmpty(et_comment.getText())) {
							// Read here: the box is cleared below while the worker may not have read it yet.
							comment = et_comment.getText().toString();
							new Thread(commentTasks).start();

							if (popupWindow1.isShowing())
								popupWindow1.dismiss();
						} else
							Toast.makeText(NewsDetailActivity.this, R.string.comment_null, Toast.LENGTH_SHORT).show();
						et_comment.setText("");
					}
				});

				// 取消
				edit_cancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (popupWindow1.isShowing())
							popupWindow1.dismiss();
						et_comment.setText("");
					}
				});
			}

			popupWindow1.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
			et_comment.setFocusable(true);
			// The keyboard is requested 100 ms later on the Timer's thread, after the popup is
			// attached; the task then cancels the Timer so its thread ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) et_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(et_comment, 0);
					timer.cancel();
				}
			}, 100);
		}
	}

	private Runnable commentTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Reads the comment field set by the edit_ok handler, not the EditText, which may
				// already be cleared.
				params.add(new BasicNameValuePair("content", comment));
				params.add(new BasicNameValuePair("fromid", bulletinBean.getId()));
				params.add(new BasicNameValuePair("fromsource", "CMSTOP"));
				params.add(new BasicNameValuePair("fromtype", "1"));
				params.add(new BasicNameValuePair("type", "both"));
				StringBuilder str = new StringBuilder();
				str.append("【" + bean.getTitle() + "】 ");
				String content = bean.getContent(1);
				if (content.length() > 100)
					content = content.substring(0, 99) + "...";
				str.append(content);
				str.append(" " + bulletinBean.getUrl());
				params.add(new BasicNameValuePair("content_source", str.toString()));
				String strResult = NetWork.getData(NewsDetailActivity.this, "http://community.news-portal.example/portal_api.php?mod=topic&code=comment", params);
				Log.i("add_comment", strResult);
				// Same substring test for success as in digTasks; the result is reported only by a
				// Toast, with no message to mHandler.
				if (strResult.contains("\"ret\":0"))
					Toast.makeText(NewsDetailActivity.this, R.string.comment_success, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(NewsDetailActivity.this, R.string.comment_fail, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(NewsDetailActivity.this, R.string.comment_fail, Toast.LENGTH_SHORT).show();
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/** 下载显示原PDF */
	private Runnable pdfTasks = new Runnable() {
		public void run() {
			Looper.prepare();
			HttpDownLoader httpDownLoader = new HttpDownLoader();
			String url = "http://files.news-portal.example/finalpage/" + bulletinBean.getMonth() + "/" + bulletinBean.getDay() + "/" + bulletinBean.getId() + ".PDF";
			// Saves under "stcn/" with the name id + ".PDF", the same path that handler case 2
			// opens.
			int result = httpDownLoader.downFile(url, "stcn/", bulletinBean.getId() + ".PDF");
			Message message = mHandler.obtainMessage();
			// arg1 = 2 routes to the PDF branch, and what carries downFile's int result.
			message.arg1 = 2;
			message.what = result;
			mHandler.sendMessage(message);
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/** 显示原PDF */
	private void showPDF(File mData) {
		Uri uri = Uri.fromFile(mData);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// setClass makes the intent explicit, so the file always opens in PdfViewerActivity and no
		// app chooser appears.
		it.setClass(getApplication(), PdfViewerActivity.class);
		startActivity(it);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Closes the screen only on a rightward fling: more than 200 px to the right, less than
		// 150 px of vertical drift and over 100 px/s. Example: x from 50 to 300, 40 px of drift
		// and 800 px/s closes it; the same motion to the left fails the sign test.
		if ((e2.getX() - e1.getX()) > 200 && (Math.abs(e2.getY() - e1.getY()) < 150) && (Math.abs(velocityX) > 100)) {
			finish();
			// Called right after finish so the closing uses these animations instead of the
			// default ones.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		// Returns true every time, but dispatchTouchEvent ignores the detector's result, so this
		// never blocks other handling.
		return true;
	}

	public void onLongPress(MotionEvent e) {}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
