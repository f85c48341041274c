package com.taldaro.android.stock.util;

import android.os.AsyncTask;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * 异步获取帖子全文，存入 NetWork 的全文缓存并显示在 WebView 中
 */
public class GetFullTextTask extends AsyncTask<Void, Void, String> {

	private String tid;
	private WeakReference<WebView> viewReference;

	public GetFullTextTask(String tid, WebView view) {
		this.tid = tid;
		this.viewReference = new WeakReference<WebView>(view);
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			String result = NetWork.getData(NetWork.CY_HOST + "?" + NetWork.TOPIC_INFO + "&tid=" + tid);
			String fullText = PullSTCNService.fullText(result);
			if (fullText != null) {
				NetWork.setFullText(tid, fullText);
			}
			return fullText;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String fullText) {
		WebView view = viewReference.get();
		if (fullText != null && view != null) {
			String html = "<html><head><style type='text/css'>@font-face{font-family:MSFont; src: url('file:///android_asset/MSYH.TTF')} body{font-family:MSFont}</style></head><body style='line-height:200%'>"
					+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
					+ fullText.replaceAll("\u00A0", "&nbsp;&nbsp;") + "</body></html>";
			view.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
			view.setBackgroundColor(0);
		}
	}

}
