/*
 * Static helpers for a stock app: they call a SOAP quote service and a form/query based web API,
 * keep login and display settings in one private SharedPreferences file, and hold a shared
 * in-memory watchlist plus text and image caches. API calls append the stored authcode; when a
 * reply contains "ret":23 the caller logs in again with the stored nickname and password, stores
 * the new authcode and retries. Watchlist operations use the local database when no authcode is
 * stored and the server otherwise. The static list and maps are shared by every caller without
 * synchronization, and the network methods block, so they are meant for worker threads.
 */
package com.taldaro.android.stock.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.taldaro.android.stock.bean.PriceBean;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NetWork {
	public static final String URL = "http://service.stocknews.example/ws/StockDetailService";// 地址
	public static final String URL2 = "http://service.stocknews.example/ws/priceCenterIndexData";// 地址
	public static final String NAMESPACE = "http://stockDetail.service.stocknews.example";// 命名空间“xmlns”后面括住的内容
	public static final String NAMESPACE2 = "http://priceCenterIndexData.service.stocknews.example";// 命名空间“xmlns”后面括住的内容

	public static final String METHOD_NAME1 = "stockNews";
	public static final String METHOD_NAME2 = "stockBulletin";
	public static final String METHOD_NAME3 = "classicBulletin";
	public static final String METHOD_NAME4 = "zhishuData";
	public static final String METHOD_NAME5 = "hszdfindex";
	public static final String METHOD_NAME6 = "hszdfmore";
	public static final String METHOD_NAME7 = "hkzdfindex";
	public static final String METHOD_NAME8 = "hkzdfmore";
	public static final String METHOD_NAME9 = "hkahzdfmore";
	public static final String METHOD_NAME10 = "uszdfindex";
	public static final String METHOD_NAME11 = "uscngngzdfmore";
	public static final String METHOD_NAME12 = "uszdfmore";
	public static final String METHOD_NAME13 = "zjllzdfindex";
	public static final String METHOD_NAME14 = "zjllzdfmore";
	public static final String METHOD_NAME15 = "ggcwzb";
	public static final String QQSCE_METHOD = "quanqiushichangextend";
	public static final String WS_USER_NAME = "stockAdvices";
	public static final String BULLETIN_ADD = "http://www.stocknews.example/common/finalpage/cms/";
	public static final String YANBAO_ADD = "http://www.stocknews.example/common/finalpage/yb/";
	public static final String GONGGAO_ADD = "http://xinpi.stocknews.example/finalpage/";
	public static final String STOCK_ZOUSHI = "http://stock.stocknews.example/common27/marketgif/";
	public static final String STOCK_DATA = "http://www.stocknews.example/common/aigushequ/aigustocks.js";
	/**
	 * In-memory watchlist; its order is what refreshStocksPx sends as the sequence and its codes
	 * are what uploadStocks2CY uploads, and addStock appends to it on success.
	 */
	public static List<PriceBean> MYSTOCKS = new ArrayList<PriceBean>();// 自选股列表
	public static final String CY_HOST = "http://cy.stocknews.example/stcn_api.php";// 正式地址
	public static final String CY_HOST_DEBUG = "http://172.22.222.2:91/stcn_api.php";
	/**
	 * Query fragments placed after CY_HOST + "?"; getResponse then adds "&authcode=...", so the
	 * final URL always has a query string.
	 */
	public static final String CY_HOT_STOCK = "mod=stock&code=hot_stock";// 默认自选股
	public static final String CY_STOCK_INFO = "mod=stock&code=info";// 单只股票信息
	public static final String CY_COMMENT_LIST = "mod=topic&code=comment_list";// 入口帖跟评论列表
	public static final String CY_LOGIN = "mod=login&code=login";// 登录
	public static final String CY_DIG_COUNT = "mod=topic&code=dig_counts";// 查询回复顶数
	public static final String CY_ADD_COMMENT = "mod=topic&code=comment";// 回复帖子入口
	public static final String CY_DIG = "mod=topic&code=dig";// 回复数顶或踩
	public static final String CY_STOCK_LIST = "mod=stock&code=stock_list";// 自选股列表
	public static final String CY_REGISTER = "mod=user&code=reg";// 注册
	public static final String CY_STOCK_SYNC = "mod=stock&code=multi_stock_add";//自选股同步
	public static final String CY_ADD_REPLY = "mod=topic&code=add";//自选股回复
	
	
	public static final String STOCK_ADD = "mod=stock&code=stock_add";//自选股添加列表
	public static final String STOCK_DEL = "mod=stock&code=stock_del";//自选股删除列表
	public static final String HOT_TAG = "mod=tag&code=hot_tag";//hot tag
	public static final String HOT_TAG_DETAIL = "mod=public&code=tag";//tag列表
	public static final String STOCK_TOPIC = "mod=stock&code=topic_list";//股吧
	public static final String TOPIC_ADD = "mod=topic&code=add";//发贴
	public static final String TOPIC_INFO = "mod=topic&code=topic_info";//帖子详情
	public static final String UPDATE_STOCK_SEQS = "mod=stock&code=update_stock_seqs";//自选股排序
	public static final String GET_PUSH_SETTINGS = "mod=stock&code=get_push_settings";//设置消息提醒关注的股票列表及信息
	public static final String PUSH_SET = "mod=stock&code=push_set";//设置提醒股票
	//sp参数
	public static final String USERSP = "com.taldaro.android.stock";
	public static final String USERID = "uid";
	public static final String NICKNAME = "nickname";
	public static final String USERPASSWORD = "password";
	public static final String AUTHCODE = "authcode";
	public static final String REDRISE = "redrise";//默认红涨绿跌
	public static final String REFRESH = "refresh";// 自动刷新时间
	public static final String ANNOUNCEMENT = "announcement";//公告
	public static final String REPORT = "report";//研报
	public static final String TEXTSIZE = "textsize";//默认文字大小
	
	/** 图文列表图片 */
	private static Map<String, Bitmap> imagesMap = new HashMap<String, Bitmap>();
	
	/** 图文列表全文 */
	private static Map<String, String> fullTextMap = new HashMap<String, String>();

	/**
	 * Sends a POST with no body and returns the reply decoded as UTF-8; the status code is not
	 * checked, and any exception gives null.
	 */
	public static String getData(String url) {
		HttpPost request;
		String result = null;
		try {
			request = new HttpPost(url);

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts the form plus the stored authcode and, on a "ret":23 reply, logs in again and retries,
	 * making at most three requests. If all three replies carry 23, count reaches 3 with result
	 * null, so null is returned.
	 */
	public static String getData(final Context context, String url, List<NameValuePair> params) {
		HttpPost request;
		String result = null;
		try {
			int count = 0;
			do {
				request = new HttpPost(url);
				// 每次请求带上当前的登录凭证，不改动调用者的参数列表
				List<NameValuePair> sent = new ArrayList<NameValuePair>(params);
				sent.add(new BasicNameValuePair("authcode", getAuthCode(context)));
				HttpEntity entity = new UrlEncodedFormEntity(sent, "UTF-8");
				request.setEntity(entity);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
				// Only the caller's own pairs are logged; the appended authcode is never in this
				// list.
				for (int i = 0; i < params.size(); i++) {
					// 不记录登录凭证
					if (!AUTHCODE.equals(params.get(i).getName()) && !USERPASSWORD.equals(params.get(i).getName())) {
						Log.i(params.get(i).getName(), params.get(i).getValue());
					}
				}
				// Matched as a raw substring of the body, not parsed JSON; clearing result is what
				// makes the loop condition run another attempt.
				if (result.contains("\"ret\":23")) {
					cy_login(context);
					count ++;
					result = null;
				}
			} while (count < 3 && result == null);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Any exception, including one during a retry, ends the loop and returns null.
			result = null;
		}
		return result;
	}

	/**
	 * Returns the body stream only for status 200, otherwise null; the caller owns the stream and
	 * must close it, as getBitmap does.
	 */
	public static InputStream getStream(String path) {

		HttpGet request = new HttpGet(path);
		InputStream inputStream = null;
		try {

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse httpResponse = httpclient.execute(request);
			// 判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获得响应信息
				inputStream = httpResponse.getEntity().getContent();

			}
		} catch (Exception e) {

			e.printStackTrace();

		}

		return inputStream;

	}
	
	/**
	 * True when any network the system reports is CONNECTED, not only the default one; false if
	 * none is.
	 */
	public static boolean checkActiveNetwork(Context context)
	{
		boolean activeNet = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] ni = cm.getAllNetworkInfo();
		for (NetworkInfo n : ni)
		{
			if (n.getState() == NetworkInfo.State.CONNECTED)
				activeNet = true;
		}
		return activeNet;
	}

	/**
	 * Called by a worker thread just before Looper.loop(): its Looper quits once the Toasts the thread showed have had
	 * time to show and hide, so loop() returns and the thread ends.
	 */
	public static void quitLooperLater() {
		// Looper.myLooper() is null on a thread that never called Looper.prepare(), so that call
		// must come first.
		final Looper looper = Looper.myLooper();
		new Handler(looper).postDelayed(new Runnable() {
			@Override
			public void run() {
				looper.quit();
			}
		}, 5000);
	}
	
	/**
	 * An empty result means no login; stockIsFav, addStock, deleteStock, refreshStocksPx and
	 * uploadStocks2CY choose local or server behaviour from this emptiness.
	 */
	public static String getAuthCode(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NetWork.USERSP, 
				Context.MODE_PRIVATE);
		
		return sp.getString(NetWork.AUTHCODE, "");
	}
	
	public static String getUSERNAME(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NetWork.USERSP, 
				Context.MODE_PRIVATE);		
		return sp.getString(NetWork.NICKNAME, "");
	}

	/**
	 * Logs out by blanking all four login keys and setting uid to 0; commit writes synchronously,
	 * so getAuthCode returns "" as soon as this returns.
	 */
	public static void cy_empty(Context context) {		
		SharedPreferences sp = context.getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putInt(NetWork.USERID, 0);
		editor.putString(NetWork.NICKNAME, "");
		editor.putString(NetWork.USERPASSWORD, "");
		editor.putString(NetWork.AUTHCODE, "");
		
		editor.commit();
	}
	
	public static boolean red_rise(Context context) {		
		SharedPreferences sp = context.getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE);
		// Defaults to true when the key was never written.
		return sp.getBoolean(NetWork.REDRISE, true);
	}

	public static int refresh(Context context) {		
		SharedPreferences sp = context.getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE);
		// Defaults to 0 when never written.
		return sp.getInt(NetWork.REFRESH, 0);
	}

	public static int textsize(Context context) {		
		SharedPreferences sp = context.getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE);
		// Defaults to 20 when never written.
		return sp.getInt(NetWork.TEXTSIZE, 20);
	}
	/**
	 * 登录
	 * @param context
	 * @return
	 */
	public static boolean cy_login(Context context, String name, String password) {
		// True only when the reply's ret is 0; a null or malformed reply throws inside the try and
		// leaves false.
		boolean loginOK = false;
		
		try {
			// The login form goes through getData, so it also carries whatever authcode is stored
			// at the moment, possibly an empty one.
			String s_json = postLogin(context, name, password);
			JSONObject root = new JSONObject(s_json);
			loginOK = root.getInt("ret") == 0;
			if (loginOK) {
				SharedPreferences sp = context.getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				JSONObject data = root.getJSONObject("data");
				
				editor.putInt(NetWork.USERID, data.getInt("uid"));
				editor.putString(NetWork.NICKNAME, data.getString("nickname"));
				// The plain password is kept so cy_login(Context) can log in again silently when
				// the server answers "ret":23.
				editor.putString(NetWork.USERPASSWORD, password);
				editor.putString(NetWork.AUTHCODE, data.getString("authcode"));
				
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return loginOK;
	}

	/** 登录请求：用户名和密码放在表单中提交（已编码），不出现在地址里 */
	private static String postLogin(Context context, String name, String password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appType", "1"));
		params.add(new BasicNameValuePair("username", name));
		params.add(new BasicNameValuePair("password", password));
		return getData(context, CY_HOST + "?" + CY_LOGIN, params);
	}

	/**
	 * Silent re-login used by getData and getResponse: it sends the stored nickname as the
	 * username and updates only the authcode. On failure the old authcode stays, so the caller's
	 * retry sends it again.
	 */
	public static void cy_login(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NetWork.USERSP, Context.MODE_PRIVATE);
		String name = sp.getString(NetWork.NICKNAME, "");
		String password = sp.getString(NetWork.USERPASSWORD, "");
		
		boolean loginOK = false;
		
		try {
			String s_json = postLogin(context, name, password);
			JSONObject root = new JSONObject(s_json);
			loginOK = root.getInt("ret") == 0;
			if (loginOK) {
				SharedPreferences.Editor editor = sp.edit();
				JSONObject data = root.getJSONObject("data");
				
				editor.putString(NetWork.AUTHCODE, data.getString("authcode"));
				
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 带重试的网络请求，请求失败或登录凭证过期（重新登录后）时最多再重试count次
	 * @param context
	 * @param url
	 * @param count 重试的次数
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String getResponse(Context context, String url, int count)
			throws IOException, InterruptedException {
		String body = null;
		int i = 0;

		do {
			HttpParams httpParameters = new BasicHttpParams();
			// Bounds only connecting to 30 s; reading the reply uses the client's default limits.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			// 每次请求带上当前的登录凭证，重新登录后的重试用新的凭证
			HttpGet request = new HttpGet(url + "&authcode=" + NetWork.getAuthCode(context));
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					body = EntityUtils.toString(response.getEntity());
					if (body.contains("\"ret\":23") && i < count) {
						cy_login(context);
						body = null;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// A new client is made for each attempt, and it is shut down here after the body
				// has been read into a string.
				client.getConnectionManager().shutdown();
			}

			if (body != null || count == i) {
				break;
			}

			i++;
		} while (true);
		return body;
	}
	
	/**
	 * Returns 16 lowercase hex characters, the middle of the 32-character MD5 of the text's bytes
	 * in the platform default charset. That is characters 8 to 23, or digest bytes 4 to 11.
	 */
	public static String Md5(String plainText) {
		MessageDigest md = null;
		StringBuffer buf = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			int i;
			buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Bytes are signed, so a byte of -1 becomes 255 and prints as "ff".
				if (i < 0)
					i += 256;
				// A leading zero keeps every byte two characters long, for example 10 becomes
				// "0a", so the substring offsets line up.
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return buf.toString().substring(8, 24);
	}
	
	/**
	 * 获得图文列表图片
	 * @param path
	 * @return
	 */
	public static Bitmap getBitmap(String path) {
		// Returns null when the request fails or the status is not 200, and also when closing the
		// stream throws, even if decoding had worked.
		InputStream inputStream = NetWork.getStream(path);
		if (inputStream != null) {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			try {
				inputStream.close();	
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		return null;
	}
	
	/**
	 * Process-wide caches keyed by URL and topic id; the maps are private and this class never
	 * removes entries, so they grow with each new key.
	 */
	public static Bitmap getLocalBitmap(String url) {		
		return imagesMap.get(url);
	}

	public static void setLocalBitmap(String url, Bitmap bitmap) {
		imagesMap.put(url, bitmap);
	}
	
	public static String getFullText(String tid) {		
		return fullTextMap.get(tid);
	}

	public static void setFullText(String tid, String fullText) {
		fullTextMap.put(tid, fullText);
		// Logs the whole text under the tag "full_text".
		Log.i("full_text", tid + "      " + fullText);
	}
	/**
	 * 是否包含在自选股
	 * @param code
	 * @param ctx
	 * @return
	 */
	public static boolean stockIsFav(String code, Context ctx) 
	{
		boolean isFav = false;
		if (TextUtils.isEmpty(NetWork.getAuthCode(ctx))) 
		{
			SqlService dbService = new SqlService(ctx);
			isFav = dbService.findStock(code);
		} 
		else 
		{
			try 
			{
				// A retry count of 3 allows up to four requests through getResponse.
				String s_json = NetWork.getResponse(ctx, NetWork.CY_HOST + "?" + NetWork.CY_STOCK_INFO + "&secuCode=" + code, 3);
				JSONObject root = new JSONObject(s_json);
				JSONObject data = (JSONObject) root.get("data");
				isFav = data.getInt("is_follow") == 1;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return isFav;
	}
	/**
	 * 添加选股
	 * @param priceBean
	 * @param ctx
	 * @return
	 */
	public static boolean addStock(PriceBean priceBean, Context ctx) 
	{
		boolean addSuccess = false;
		if (TextUtils.isEmpty(NetWork.getAuthCode(ctx))) 
		{
			try 
			{
				SqlService dbService = new SqlService(ctx);
				dbService.saveMyStock(priceBean);
				addSuccess = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
		else 
		{
			try 
			{
				String s_json = NetWork.getResponse(ctx, NetWork.CY_HOST + "?" + NetWork.STOCK_ADD + "&secuCode=" + priceBean.getFullId(), 3);
				JSONObject root = new JSONObject(s_json);
				addSuccess = root.getInt("ret") == 0;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		if (addSuccess) 
		{
			MYSTOCKS.add(priceBean);
		}
		return addSuccess;
	}
	/**
	 * 删除选股
	 * @param priceBean
	 * @param ctx
	 * @return
	 */
	public static boolean deleteStock(PriceBean priceBean, Context ctx) 
	{
		boolean deleteSuccess = false;
		if (TextUtils.isEmpty(NetWork.getAuthCode(ctx))) 
		{
			try 
			{
				// 和本地数据库同步
				SqlService dbService = new SqlService(ctx);
				dbService.delStock(priceBean.getFullId());
				deleteSuccess = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
		else 
		{
			try 
			{
				String s_json = NetWork.getResponse(ctx, NetWork.CY_HOST + "?" + NetWork.STOCK_DEL + "&secuCode=" + priceBean.getFullId(), 3);
				JSONObject root = new JSONObject(s_json);
				deleteSuccess = root.getInt("ret") == 0;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return deleteSuccess;
	}

	/**
	 * Fetches three index quotes over SOAP and maps each returned row, a JSON array, by position
	 * into a PriceBean. Rows parsed before an exception are kept, so the list can be partial or
	 * empty.
	 */
	public static List<PriceBean> getDaPanData() 
	{
		List<PriceBean> list = new ArrayList<PriceBean>();
		SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME4);
		rpc.addProperty("in0", "000001,399001,399006");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Both bodyOut and setOutputSoapObject set the same outgoing object.
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(rpc);
		HttpTransportSE ht = new HttpTransportSE(NetWork.URL);
		ht.debug = true;
		try 
		{
			// The SOAP action is the namespace and method name joined by "#".
			ht.call(NAMESPACE + "#" + METHOD_NAME4, envelope);
			// The first property of the reply holds JSON text: an array of rows.
			String strResult = ((SoapObject) envelope.bodyIn).getProperty(0).toString();
			JSONArray root = new JSONArray(strResult);
			if (root != null && root.length() > 0) 
			{
				for (int i = 0; i < root.length(); i++) 
				{
					JSONArray beanArray = root.getJSONArray(i);
					PriceBean priceBean = new PriceBean();
					String code = beanArray.getString(0);
					// Only "000001" gets the SH prefix and every other code gets SZ, e.g. "399001"
					// becomes "SZ399001".
					if ("000001".equals(code)) 
					{
						priceBean.setFullId("SH" + code);
					} 
					else 
					{
						priceBean.setFullId("SZ" + code);
					}
					priceBean.setCode(code);
					priceBean.setName(beanArray.getString(1));
					priceBean.setPrevClosePrice(beanArray.getString(2));
					priceBean.setOpenPrice(beanArray.getString(3));
					priceBean.setNowPrice(beanArray.getString(4));
					priceBean.setHighPrice(beanArray.getString(5));
					priceBean.setLowPrice(beanArray.getString(6));
					priceBean.setChange(beanArray.getString(7));
					priceBean.setRate(beanArray.getString(8));
					priceBean.setTradingTime(beanArray.getString(9));
					list.add(priceBean);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * 保存自选股排序：已登录时提交到服务器，否则保存到本地数据库
	 * @param cxt 传入Context

	 * @return 成功返回True
	 */
	public static boolean refreshStocksPx(Context cxt) 
	{
		boolean isUpdateSuccess = false;
		SqlService dbService = new SqlService(cxt);
		if (!TextUtils.isEmpty(NetWork.getAuthCode(cxt))) 
		{
			// Builds the order map by hand from positions starting at 1: a list [SH600000,
			// SZ000002] becomes {"SH600000":1,"SZ000002":2}, and an empty list becomes {}.
			StringBuilder seqs = new StringBuilder("{");
			for (int i = 0; i < NetWork.MYSTOCKS.size(); i++) 
			{
				String code = NetWork.MYSTOCKS.get(i).getFullId();
				seqs.append("\"").append(code).append("\":").append(i + 1);
				if (i < NetWork.MYSTOCKS.size() - 1) 
				{
					seqs.append(",");
				}
			}
			seqs.append("}");
			BasicNameValuePair seqs_pair = new BasicNameValuePair("seqs", seqs.toString());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(seqs_pair);
			// Posting through getData gives this call the same re-login and retry on "ret":23.
			String s_json = NetWork.getData(cxt, NetWork.CY_HOST + "?" + NetWork.UPDATE_STOCK_SEQS, params);
			try 
			{
				JSONObject root = new JSONObject(s_json);
				isUpdateSuccess = root.getInt("ret") == 0;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
		else 
		{
			try 
			{
				// When logged out, the whole current MYSTOCKS list is written to the local
				// database.
				dbService.saveMyStocks(NetWork.MYSTOCKS);
				isUpdateSuccess = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return isUpdateSuccess;
	}

	//上传本地自选股到畅言
	public static boolean uploadStocks2CY(Context cxt) 
	{
		boolean isSuccess = false;
		try 
		{
			SqlService dbService = new SqlService(cxt);
			if (!TextUtils.isEmpty(NetWork.getAuthCode(cxt))) 
			{
				if (NetWork.MYSTOCKS.size() > 0) 
				{
					StringBuilder stocks = new StringBuilder("");
					for (int i = 0; i < NetWork.MYSTOCKS.size(); i++) 
					{
						// Plain codes without the SH/SZ prefix are sent, comma separated, e.g.
						// "600000,000002".
						String code = NetWork.MYSTOCKS.get(i).getCode();
						stocks.append(code);
						if (i < NetWork.MYSTOCKS.size() - 1) 
						{
							stocks.append(",");
						}
					}
					String s_json = NetWork.getResponse(cxt, NetWork.CY_HOST + "?" + NetWork.CY_STOCK_SYNC + "&secuCode=" + stocks.toString(), 3);
					JSONObject root = new JSONObject(s_json);
					isSuccess = root.getInt("ret") == 0;
					// 上传成功后才删除本地自选股
					if (isSuccess) 
					{
						dbService.deleteAllStocks();
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return isSuccess;
	}
	/**
	 * The flags are passed into the query exactly as given; true only when the reply's ret is 0.
	 */
	public static boolean saveAlertSetting(String secuCode, String ggFlag, String ybFlag, Context cxt) 
	{
		boolean isSuccess = false;

		try 
		{
			String s_json = NetWork.getResponse(cxt, NetWork.CY_HOST + "?" + NetWork.PUSH_SET + "&secuCode=" + secuCode + "&ggFlag=" + ggFlag + "&ybFlag=" + ybFlag, 3);

			JSONObject root = new JSONObject(s_json);
			isSuccess = root.getInt("ret") == 0;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * Returns 0 for null, empty or unparsable text, e.g. "--" gives 0 and "1.5" gives 1.5, so a
	 * real "0" looks the same as a failure.
	 */
	public static float String2Float(String arg) {
		float result = 0;
		if (!TextUtils.isEmpty(arg)) {
			try {
				result = Float.valueOf(arg);
			}
			catch (Exception e) {
				
			}
		}
		return result;
	}
}
