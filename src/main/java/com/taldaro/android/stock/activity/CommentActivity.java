/*
 * Shows the comments for one item, picked by the "id" extra, or the posts for a topic when the
 * "tag" extra is set; that choice decides the endpoint and parameters of every request. Loading,
 * posting a comment and posting a reply each run on a new plain thread. Each thread reports back
 * to mHandler through msg.arg1: -1 ends a failed refresh, 0 binds a freshly loaded list, and 1
 * starts a new refresh after a successful post. Paging goes through GetMoreTask and uses the last
 * loaded entry as its cursor. One lazily built popup editor serves both new comments and replies,
 * steered by isReply and totid. A long rightward fling on the list closes the screen.
 */
package com.taldaro.android.stock.activity;

import android.app.Activity;
import android.content.Context;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taldaro.android.stock.bean.CommentBean;
import com.taldaro.android.stock.util.GetFullTextTask;
import com.taldaro.android.stock.util.NetWork;
import com.taldaro.android.stock.util.PullSTCNService;
import com.taldaro.android.stock.view.PullDownListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Also acts as its own gesture listener and refresh listener, so onFling and onRefresh below are
 * driven by the detector and the pull-down view.
 */
public class CommentActivity extends Activity implements GestureDetector.OnGestureListener,
		PullDownListView.OnRefreshListener {
	private PullDownListView mPullDownView;
	private ListView lv_home;
	/**
	 * Replaced as a whole by mTasks on each refresh and appended to by GetMoreTask; the adapter
	 * built in mHandler shares this same list object, so an addAll shows up after
	 * notifyDataSetChanged.
	 */
	private List<CommentBean> list;
	/**
	 * Kept so that a footer click starts no second task while one is still RUNNING.
	 */
	private GetMoreTask mGetMoreTask;
	private GestureDetector mGestureDetector;

	/**
	 * Stays null until a load first returns exactly 20 entries; once set, the footer is never
	 * added again.
	 */
	private View mListFooter;
	/**
	 * Keys of the Intent extras read in initUI.
	 */
	public static String ID = "id";
	public static String CONTENT = "content";
	public static String TAG = "tag";
	public static String TITLE = "title";
	private CommentAdapter cAdapter;
	private ProgressBar loadMoreGIF;
	/**
	 * When tag is non-null, all loads and posts use the tag form of the request; totid is written
	 * by a row's reply button just before the editor opens.
	 */
	private String id, content, tag, title, totid;
	private PopupWindow popupWindow;
	private View edit_comment;
	private EditText et_comment;
	private ImageButton edit_ok, edit_cancel;
	/** 弹出框是否用于回复 */
	private boolean isReply;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Asks the pull-down list to enter its update state 500 ms after creation instead of
		// loading here directly; case 1 of mHandler makes the same call after a post.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		initUI();
		// 首次加载显示加载提示
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownView.scrollToUpdate(true);
			}
		}, 500);
	}

	private void initUI() {
		// The extras bundle must be present; id, content and title feed the id form of the
		// requests, and tag switches to the tag form.
		Bundle bundle = this.getIntent().getExtras();
		id = bundle.getString(ID);
		content = bundle.getString(CONTENT);
		tag = bundle.getString(TAG);
		title = bundle.getString(TITLE);
		mPullDownView = (PullDownListView) findViewById(R.id.pulldownview);
		mPullDownView.setRefreshListener(this);
		mPullDownView.setMore(false);
		lv_home = mPullDownView.mListView;
		mGestureDetector = new GestureDetector(this, this);
		// Returns false so the list still receives every touch for scrolling and clicks; the
		// detector only watches the stream to catch flings.
		lv_home.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		Button btn_edit_comment = (Button) findViewById(R.id.btn_edit_comment);
		btn_edit_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editComment(v, false);
			}
		});
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		// The header shows the tag when one was passed, otherwise the title.
		if (tag == null) {
			tv_title.setText(title);
		} else {
			tv_title.setText(tag);
		}
	}

	public void goBack(View v) {
		finish();
	}

	/**
	 * Opens the comment editor, or, when NetWork.getAuthCode returns an empty string, only shows a
	 * login prompt; reply is stored in isReply, which the OK button reads at click time.
	 */
	public void editComment(View v, final boolean reply) {
		if (NetWork.getAuthCode(CommentActivity.this).equals("")) {
			Toast.makeText(CommentActivity.this, R.string.login_to_comment,
					Toast.LENGTH_SHORT).show();
		} else {
			isReply = reply;
			// The popup and its views are built on the first call and kept in fields, so later
			// calls only show it again and the listeners below always see the current isReply and
			// totid.
			if (edit_comment == null) {
				edit_comment = getLayoutInflater().inflate(
						R.layout.edit_comment, null);
				popupWindow = new PopupWindow(edit_comment,
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
						true);
				// A background drawable is set so that touches outside the popup and the back key
				// can dismiss it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(true);
				popupWindow.setAnimationStyle(R.style.PopupAnimation);
				// Lets the soft keyboard appear over the popup and resize it rather than cover the
				// input field.
				popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				et_comment = (EditText) edit_comment
						.findViewById(R.id.et_comment);
				edit_ok = (ImageButton) edit_comment.findViewById(R.id.edit_ok);
				edit_cancel = (ImageButton) edit_comment
						.findViewById(R.id.edit_cancel);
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
						// The OK button's selected state tracks whether any text is present, so
						// its look changes as soon as the field becomes empty or non-empty.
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
						// Empty text only shows a toast and keeps the popup open; otherwise the
						// worker thread reads et_comment itself, which is why the text is not
						// cleared here.
						if (!TextUtils.isEmpty(et_comment.getText())) {
							if (isReply) {
								new Thread(replyTasks).start();
							} else {
								new Thread(commentTasks).start();
							}
							if (popupWindow.isShowing()) {
								popupWindow.dismiss();
							}
						} else {
							Toast.makeText(CommentActivity.this,
									R.string.comment_null, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
				edit_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						// Cancel throws the draft away, while OK leaves clearing to the task that
						// posts it.
						et_comment.setText("");
					}
				});
			}
			popupWindow.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
			et_comment.setFocusable(true);
			// Requests the keyboard 100 ms after the popup is shown; the timer cancels itself
			// after its single run so its thread ends.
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
	}

	@Override
	public void onRefresh() {
		// Each refresh starts a new thread running mTasks, which answers through mHandler.
		new Thread(mTasks).start();
	}

	// ListView FootView
	private void setupListFooter() {
		// The footer is added as non-selectable; clicking it shows the spinner and starts paging
		// unless a GetMoreTask is still running.
		mListFooter = View.inflate(this, R.layout.listview_footer, null);
		lv_home.addFooterView(mListFooter, null, false);
		mListFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreGIF.setVisibility(View.VISIBLE);
				if (mGetMoreTask == null
						|| mGetMoreTask.getStatus() != GetMoreTask.Status.RUNNING) {
					mGetMoreTask = new GetMoreTask();
					mGetMoreTask.execute();
				}
			}
		});
		loadMoreGIF = (ProgressBar) findViewById(R.id.rectangleProgressBar);
	}

	/**
	 * 加载更多评论的线程操作
	 */
	class GetMoreTask extends AsyncTask<Void, Integer, List> {
		/**
		 * Pages from the last entry of list: its tid is sent as lastid, and in id mode its addtime
		 * is also sent as lasttimestamp. With 20 entries loaded, entry 19 supplies both. Any
		 * exception yields null.
		 */
		@Override
		protected List doInBackground(Void... parms) {
			try {
				if (tag == null) {
					String url = "http://cy.newsapp.example/app_api.php?mod=topic&code=comment_list";
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("fromsource", "CMSTOP"));
					paramList.add(new BasicNameValuePair("fromid", id));
					paramList.add(new BasicNameValuePair("lastid", list.get(
							list.size() - 1).getTid()));
					paramList.add(new BasicNameValuePair("lasttimestamp", list
							.get(list.size() - 1).getAddtime()));
					String strResult = NetWork.getData(CommentActivity.this,
							url, paramList);
					Log.i("comment", strResult);
					return PullSTCNService.readComment(strResult);
				} else {
					String url = "http://cy.newsapp.example/app_api.php?mod=public&code=tag";
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("tag", tag));
					paramList.add(new BasicNameValuePair("lastid", list.get(
							list.size() - 1).getTid()));
					String strResult = NetWork.getData(CommentActivity.this,
							url, paramList);
					Log.i("comment", strResult);
					return PullSTCNService.readComment(strResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List result) {
			// A null result means the request or parsing failed; an empty result appends nothing
			// and shows the "no more" toast, and the footer stays available in both cases.
			loadMoreGIF.setVisibility(View.GONE);
			if (result != null) {
				list.addAll(result);
				cAdapter.notifyDataSetChanged();
				if (result.isEmpty())
					Toast.makeText(CommentActivity.this, R.string.list_no_more,
							Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CommentActivity.this, "加载出错",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views; it branches on arg1.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case -1:
				mPullDownView.onRefreshComplete();
				break;
			case 0: // 加载完成
				// Checked on every load until the footer exists. A first load of 12 entries adds
				// none, while a later refresh that returns 20 adds it.
				if (mListFooter == null) {
					if (list.size() == 20) {
						setupListFooter();
					}
				}
				// A new adapter is bound to each freshly loaded list, which replaces whatever
				// GetMoreTask had appended before.
				cAdapter = new CommentAdapter(CommentActivity.this, list);
				lv_home.setAdapter(cAdapter);
				mPullDownView.onRefreshComplete();
				break;
			case 1: // 评论成功
				// After a successful post the list reloads, so the new entry appears.
				mPullDownView.scrollToUpdate(true);
				break;
			}
		}
	};

	/**
	 * 加载评论列表的线程操作
	 */
	private Runnable mTasks = new Runnable() {
		// Prepares a looper on this worker thread; Looper.loop() does not return until that looper
		// is quit, so NetWork.quitLooperLater is called just before it is entered.
		@Override
		public void run() {
			Looper.prepare();
			try {
				if (tag == null) {
					String url = "http://cy.newsapp.example/app_api.php?mod=topic&code=comment_list";
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("fromsource", "CMSTOP"));
					paramList.add(new BasicNameValuePair("fromid", id));
					String strResult = NetWork.getData(CommentActivity.this,
							url, paramList);
					Log.i("comment", strResult);
					// The list is swapped on this thread and the message is sent with arg1 left at
					// 0, which is the loaded case in mHandler.
					list = PullSTCNService.readComment(strResult);
					mHandler.sendMessage(mHandler.obtainMessage());
				} else {
					String url = "http://cy.newsapp.example/app_api.php?mod=public&code=tag";
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("tag", tag));
					String strResult = NetWork.getData(CommentActivity.this,
							url, paramList);
					Log.i("comment", strResult);
					list = PullSTCNService.readComment(strResult);
					mHandler.sendMessage(mHandler.obtainMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure only ends the refresh animation; the previous list and adapter stay as
				// they were.
				Message msg = mHandler.obtainMessage();
				msg.arg1 = -1;
				mHandler.sendMessage(msg);
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * 评论列表的适配器
	 */
	class CommentAdapter extends BaseAdapter {
		private Context context;
		private List<CommentBean> list;
		private LayoutInflater inflater;

		/**
		 * Keeps the list reference it is given rather than a copy, so appends to the activity's
		 * list reach getCount.
		 */
		public CommentAdapter(Context c, List<CommentBean> list) {
			context = c;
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
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (position < 0) {
				return null;
			}
			final CommentBean bean = list.get(position);
			ViewHolder holder;
			// Standard view-holder reuse: a new row looks up its child views once and stores them
			// in its tag.
			if (convertView == null) {
				// 装载布局loyout，并初始化其组件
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
				// 绑定标识符Data
				convertView.setTag(holder);
			}
			// 取得标识符Data
			else {
				holder = (ViewHolder) convertView.getTag();
				// Recycled rows start with the full-text link and the reply text hidden; the link
				// is shown again below only for long content.
				holder.tv_full_text.setVisibility(View.GONE);
				holder.tv_reply_content.setVisibility(View.GONE);
			}
			holder.tv_nickname.setText(bean.getNickname());
			holder.tv_date.setText(bean.getDateline());
			// 给TextView设置其描述内容
			String content = bean.getContent();
			// Content over 50 characters is cut to a preview, and a full-screen popup holding the
			// whole text is built for this bind. For example, 80 characters show the first 50
			// followed by "...".
			if (content.length() > 50) {
				View full_text = getLayoutInflater().inflate(
						R.layout.full_text, null, true);
				final PopupWindow popupWindow = new PopupWindow(full_text,
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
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
				// JavaScript is off, and shouldOverrideUrlLoading returns true, so a tapped link
				// inside the text does not navigate the WebView.
				wv_full_text.getSettings().setJavaScriptEnabled(false);// 禁用JavaScript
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
				// Uses the text from NetWork.getFullText when it returns non-null. Otherwise it
				// shows the list's own content and starts a GetFullTextTask for this tid with the
				// same WebView. Both branches indent with eight &nbsp; entities and turn each
				// U+00A0 into two &nbsp; entities.
				String full_content = NetWork.getFullText(bean.getTid());
				if (full_content != null) {
					full_content = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body{font-family:MSFont}</style></head><body style='line-height:200%'>"
							+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
							+ full_content.replaceAll("\u00A0", "&nbsp;&nbsp;")
							+ "</body></html>";
					wv_full_text.loadDataWithBaseURL("about:blank",
							full_content, "text/html", "utf-8", null);
					wv_full_text.setBackgroundColor(0);
				} else {
					full_content = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body{font-family:MSFont}</style></head><body style='line-height:200%'>"
							+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
							+ content.replaceAll("\u00A0", "&nbsp;&nbsp;")
							+ "</body></html>";
					wv_full_text.loadDataWithBaseURL("about:blank",
							full_content, "text/html", "utf-8", null);
					wv_full_text.setBackgroundColor(0);
					GetFullTextTask task = new GetFullTextTask(bean.getTid(),
							wv_full_text);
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
				// Truncation happens only after the popup was filled, so the popup keeps the
				// untruncated text.
				content = content.substring(0, 50) + "...";
			}
			holder.tv_content.setText(content);
			// The listener is replaced on every bind, so a recycled row replies to its current
			// bean; totid must be set before editComment opens the editor in reply mode.
			holder.btn_reply.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					totid = bean.getTid();
					editComment(v, true);
				}
			});
			return convertView;
		}

		/**
		 * 标识符类
		 * 
		 */
		class ViewHolder {
			TextView tv_nickname, tv_date, tv_content, tv_reply_content,
					tv_full_text;
			ImageButton btn_reply;
		}
	}

	/**
	 * 评论的线程操作
	 */
	private Runnable commentTasks = new Runnable() {
		// Posts a new comment. In id mode the activity's content extra is sent as content_source;
		// in tag mode the text is prefixed with the tag, so tag abc and text hi give "#abc#hi".
		@Override
		public void run() {
			Looper.prepare();
			try {
				if (tag == null) {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("content", et_comment
							.getEditableText().toString()));
					paramList.add(new BasicNameValuePair("fromid", id));
					paramList.add(new BasicNameValuePair("fromsource", "CMSTOP"));
					paramList.add(new BasicNameValuePair("fromtype", "1"));
					paramList.add(new BasicNameValuePair("type", "both"));
					paramList
							.add(new BasicNameValuePair("content_source", content));
					String strResult = NetWork.getData(CommentActivity.this,
							"http://cy.newsapp.example/app_api.php?mod=topic&code=comment", paramList);
					Log.i("add_comment", strResult);
					// Success is judged by the raw response containing the substring "ret":0, not
					// by parsing it; success sends arg1 1 so the list reloads.
					if (strResult.contains("\"ret\":0")) {
						Toast.makeText(CommentActivity.this,
								R.string.comment_success, Toast.LENGTH_SHORT)
								.show();
						Message msg = mHandler.obtainMessage();
						msg.arg1 = 1;
						mHandler.sendMessage(msg);
					} else {
						Toast.makeText(CommentActivity.this,
								R.string.comment_fail, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					// This local content shadows the field of the same name, which the id form
					// sends.
					String content = "#" + tag + "#"
							+ et_comment.getEditableText().toString();
					paramList.add(new BasicNameValuePair("content", content));
					paramList.add(new BasicNameValuePair("type", "first"));
					paramList.add(new BasicNameValuePair("from", "stockAdvices"));
					String strResult = NetWork.getData(CommentActivity.this,
							"http://cy.newsapp.example/app_api.php?mod=topic&code=add", paramList);
					Log.i("add_comment", strResult);
					if (strResult.contains("\"ret\":0")) {
						Toast.makeText(CommentActivity.this,
								R.string.comment_success, Toast.LENGTH_SHORT)
								.show();
						Message msg = mHandler.obtainMessage();
						msg.arg1 = 1;
						mHandler.sendMessage(msg);
					} else {
						Toast.makeText(CommentActivity.this,
								R.string.comment_fail, Toast.LENGTH_SHORT)
								.show();
					}
				}
				// 清空评论框
				et_comment.setText("");
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CommentActivity.this, R.string.comment_fail,
						Toast.LENGTH_SHORT).show();
				et_comment.setText("");
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * 回复的线程操作
	 */
	private Runnable replyTasks = new Runnable() {
		// Posts a reply to the comment recorded in totid; both modes use the add endpoint, but the
		// id form sends type "both" and the tag form sends type "reply".
		@Override
		public void run() {
			Looper.prepare();
			try {
				if (tag == null) {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("content", et_comment
							.getEditableText().toString()));
					paramList.add(new BasicNameValuePair("totid", totid));
					paramList.add(new BasicNameValuePair("from", "iphone"));
					paramList.add(new BasicNameValuePair("type", "both"));
					String strResult = NetWork.getData(CommentActivity.this,
							"http://cy.newsapp.example/app_api.php?mod=topic&code=add", paramList);
					Log.i("add_reply", strResult);
					if (strResult.contains("\"ret\":0")) {
						Toast.makeText(CommentActivity.this,
								R.string.comment_success, Toast.LENGTH_SHORT)
								.show();
						Message msg = mHandler.obtainMessage();
						msg.arg1 = 1;
						mHandler.sendMessage(msg);
					} else {
						Toast.makeText(CommentActivity.this,
								R.string.comment_fail, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("content", et_comment
							.getEditableText().toString()));
					paramList.add(new BasicNameValuePair("type", "reply"));
					paramList.add(new BasicNameValuePair("totid", totid));
					paramList.add(new BasicNameValuePair("from", "stockAdvices"));
					String strResult = NetWork.getData(CommentActivity.this,
							"http://cy.newsapp.example/app_api.php?mod=topic&code=add", paramList);
					Log.i("add_comment", strResult);
					// Uses the same substring check and reload message as commentTasks.
					if (strResult.contains("\"ret\":0")) {
						Toast.makeText(CommentActivity.this,
								R.string.comment_success, Toast.LENGTH_SHORT)
								.show();
						Message msg = mHandler.obtainMessage();
						msg.arg1 = 1;
						mHandler.sendMessage(msg);
					} else {
						Toast.makeText(CommentActivity.this,
								R.string.comment_fail, Toast.LENGTH_SHORT)
								.show();
					}
				}
				// 清空评论框
				et_comment.setText("");
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CommentActivity.this, R.string.comment_fail,
						Toast.LENGTH_SHORT).show();
				et_comment.setText("");
			}
			NetWork.quitLooperLater();
			Looper.loop();
		}
	};

	/**
	 * Closes the screen on a rightward swipe: more than 200 px to the right, less than 150 px
	 * vertical drift, and more than 100 px/s horizontal speed. A swipe from x 50 to 300 with 40 px
	 * drift at 800 px/s closes it. The return value has no effect, since onTouch ignores the
	 * detector's result.
	 */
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

	/**
	 * The remaining gesture callbacks do nothing; only flings are acted on.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
