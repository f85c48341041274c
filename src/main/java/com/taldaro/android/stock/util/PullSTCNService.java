/*
 * Static parsers that turn server response strings into beans or single values for the stock
 * screens, with no shared state, so each method can be called on its own. Most responses are JSON
 * arrays of rows, and each row is a positional array read with optString, so a missing column
 * becomes an empty string. Grouped responses carry several sections at fixed outer positions, and
 * each bean is tagged with a section code so one flat list can be split again by the caller. Most
 * methods catch JSONException, print it and return whatever was collected before the failure.
 * readContent reads XML with the platform pull parser instead.
 */
package com.taldaro.android.stock.util;

import android.util.Xml;

import com.taldaro.android.stock.bean.AHBean;
import com.taldaro.android.stock.bean.BulletinBean;
import com.taldaro.android.stock.bean.BulletinDetailBean;
import com.taldaro.android.stock.bean.CommentBean;
import com.taldaro.android.stock.bean.FlowBean;
import com.taldaro.android.stock.bean.HotTagBean;
import com.taldaro.android.stock.bean.IndexBean;
import com.taldaro.android.stock.bean.PriceBean;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析数据
 */
public class PullSTCNService {

	/**
	 * Takes the outer array, keeps only the group at position, and maps each row in it to a
	 * bulletin; columns 3, 8 to 10 and 13 are not read. For example, position 1 on
	 * [[...],[[id,title,pubtime,...]]] reads the rows of the second group.
	 */
	public static List<BulletinBean> classicBulletin(String result,int position) throws Exception {
		List<BulletinBean> list = new ArrayList<BulletinBean>();
		JSONArray jsonarray;
		try {
			jsonarray = new JSONArray(result);
			// opt returns null when position is past the end, and the length call below then
			// throws NullPointerException, which the JSONException handler does not catch.
			jsonarray = (JSONArray) jsonarray.opt(position);
			for (int i = 0; i < jsonarray.length(); i++) {
				// A row that is not an array makes this cast throw ClassCastException, which also
				// escapes the handler.
				JSONArray mJSONArray = (JSONArray) jsonarray.opt(i);
				BulletinBean bean = new BulletinBean();
				bean.setId(mJSONArray.optString(0));
				bean.setTitle(mJSONArray.optString(1));
				bean.setPubtime(mJSONArray.optString(2));
				bean.setTimestamp(mJSONArray.optString(4));
				bean.setValidate(mJSONArray.optString(5));
				bean.setMonth(mJSONArray.optString(6));
				bean.setDay(mJSONArray.optString(7));
				bean.setFrom(mJSONArray.optString(11));
				bean.setUrl(mJSONArray.optString(12));
				bean.setType(mJSONArray.optString(14));
				bean.setReply(mJSONArray.optString(15));
				bean.setPage(mJSONArray.optString(16));
				bean.setImage(mJSONArray.optString(17));
				bean.setAbstract(mJSONArray.optString(18));
				bean.setFromsource(mJSONArray.optString(19));
				list.add(bean);
			}
		} catch (JSONException e) {
			// Rows parsed before the bad one stay in the returned list, so a caller can receive a
			// partial result instead of an exception.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Expects an object of the form {"ret":0,"data":{"info":[...]}}. Any ret other than 0 gives an
	 * empty list. There is no outer catch, so bad JSON or a missing required key is thrown to the
	 * caller rather than swallowed.
	 */
	public static List<CommentBean> readComment(String result) throws Exception {
		List<CommentBean> list = new ArrayList<CommentBean>();
		JSONObject jsonObj = null;
		JSONObject mJSONObject = null;
		JSONArray jsonarray = null;
		JSONTokener jsonParser = new JSONTokener(result);
		// The cast assumes the top-level value is an object; a top-level array throws
		// ClassCastException here.
		jsonObj = (JSONObject) jsonParser.nextValue();
		int ret = jsonObj.getInt("ret");
		if (ret == 0) {
			jsonObj = jsonObj.getJSONObject("data");
			jsonarray = jsonObj.getJSONArray("info");
			for (int i = 0; i < jsonarray.length(); i++) {
				mJSONObject = (JSONObject) jsonarray.opt(i);
				CommentBean bean = new CommentBean();
				// getString is used, unlike the positional parsers, so a comment missing any of
				// these keys throws and aborts the whole list.
				bean.setTid(mJSONObject.getString("tid"));
				bean.setAddtime(mJSONObject.getString("addtime"));
				bean.setUid(mJSONObject.getString("uid"));
				bean.setNickname(mJSONObject.getString("nickname"));
				bean.setDateline(mJSONObject.getString("dateline"));
				bean.setContent(mJSONObject.getString("content"));
				bean.setFrom_string(mJSONObject.getString("from_string"));
				// A comment that quotes another comment carries a "source" object, which becomes a
				// child bean for the quoted text.
				try {
					JSONObject source = mJSONObject
							.getJSONObject("source");
					CommentBean childBean = new CommentBean();
					childBean.setTid(source.getString("tid"));
					childBean.setUid(source.getString("uid"));
					childBean.setContent(source.getString("content"));
					childBean.setNickname(source.getString("nickname"));
					childBean.setDateline(source.getString("dateline"));
					childBean.setFrom_string(source
							.getString("from_string"));
					// The child is attached only after every field has been read, so a source
					// missing one key leaves the comment with no child at all.
					bean.setBean(childBean);
				} catch (JSONException e) {
					// 没有引用的评论，照常加入列表
				}
				// Comments with or without a usable quote are both added, because the inner catch
				// only skips the child.
				list.add(bean);
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * 读取AH股
	 */
	public static List<AHBean> readHKAH(String result) throws Exception {
		List<AHBean> list = new ArrayList<AHBean>();
		JSONArray jsonarray;
		try {
			jsonarray = new JSONArray(result);
			// Only the first group is read. Each row pairs two listings of one company: columns 0
			// to 3 describe the A-share quote and columns 4 to 7 the H-share quote.
			jsonarray = jsonarray.getJSONArray(0);
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray.opt(i);
				AHBean bean = new AHBean();
				bean.setCodeA(mJSONArray.optString(0));
				bean.setNameA(mJSONArray.optString(1));
				bean.setNowPriceA(mJSONArray.optString(2));
				bean.setRateA(mJSONArray.optString(3));
				bean.setCodeH(mJSONArray.optString(4));
				bean.setNameH(mJSONArray.optString(5));
				bean.setNowPriceH(mJSONArray.optString(6));
				bean.setRateH(mJSONArray.optString(7));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取港股涨幅
	 */
	public static List<PriceBean> readHKZDF(String result) throws Exception {
		List<PriceBean> list = new ArrayList<PriceBean>();
		JSONArray jsonarray;
		try {
			jsonarray = new JSONArray(result);
			// Group 0 is skipped; groups 1 to 4 are read in order and tagged lcg, gqg, hcg and
			// cyb, so the list holds the sections back to back in that order.
			JSONArray jsonarray2 = jsonarray.getJSONArray(1);
			for (int i = 0; i < jsonarray2.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray2.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("lcg");
				list.add(bean);
			}
			// If this group is missing, getJSONArray throws and the catch returns only the lcg
			// beans already added; later sections are lost the same way when earlier ones parse
			// but a later one is absent.
			JSONArray jsonarray3 = jsonarray.getJSONArray(2);
			for (int i = 0; i < jsonarray3.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray3.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("gqg");
				list.add(bean);
			}
			JSONArray jsonarray4 = jsonarray.getJSONArray(3);
			for (int i = 0; i < jsonarray4.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray4.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("hcg");
				list.add(bean);
			}
			JSONArray jsonarray5 = jsonarray.getJSONArray(4);
			for (int i = 0; i < jsonarray5.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray5.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("cyb");
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取港股更多
	 */
	public static List<PriceBean> readHKZDFMore(String result)
			throws Exception {
		List<PriceBean> list = new ArrayList<PriceBean>();
		JSONObject jsonObj = null;
		JSONArray jsonarray = null;
		// The response is an object whose "result" key holds the row arrays; no market code is set
		// on these beans.
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			jsonObj = (JSONObject) jsonParser.nextValue();
			jsonarray = jsonObj.getJSONArray("result");
			for (int i = 0; i < jsonarray.length(); i++) {
				// optJSONArray yields null for an element that is not an array, and the optString
				// call below then throws NullPointerException.
				JSONArray mJSONArray = jsonarray.optJSONArray(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取指数
	 */
	public static List<IndexBean> readIndex(String result) throws Exception {
		List<IndexBean> list = new ArrayList<IndexBean>();
		JSONArray jsonarray;
		try {
			// Fixed set and order of index codes shown by the screen; their positions decide where
			// each parsed index appears.
			String[] useindex = { "000001", "399001", "399006", "HSI", "CEI",
					"CCI", "I:DJI", "I:COMP" };
			List<String> indexCodes = Arrays.asList(useindex);
			// One placeholder bean per code is added before parsing, so the list still has eight
			// entries, with only codes set, when the response is empty or not valid JSON.
			for (int i = 0; i < indexCodes.size(); i++) {
				IndexBean bean = new IndexBean();
				bean.setCode(indexCodes.get(i));
				list.add(bean);
			}
			jsonarray = new JSONArray(result);
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray.opt(i);
				// Rows with codes outside the set are ignored. A match replaces the placeholder at
				// the code's position: a row starting "HSI" goes to index 3 whatever its place in
				// the response, and a later duplicate row overwrites an earlier one.
				if (indexCodes.contains(mJSONArray.optString(0))) {
					int index = indexCodes.indexOf(mJSONArray.optString(0));
					IndexBean bean = new IndexBean();
					bean.setCode(mJSONArray.optString(0));
					bean.setName(mJSONArray.optString(1));
					// Columns 2, 3, 5 and 6 are not read; price, change and rate come from columns
					// 4, 7 and 8.
					bean.setNowPrice(mJSONArray.optString(4));
					bean.setChange(mJSONArray.optString(7));
					bean.setRate(mJSONArray.optString(8));
					list.set(index, bean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取美股涨幅
	 */
	public static List<PriceBean> readUSZDF(String result) throws Exception {
		List<PriceBean> list = new ArrayList<PriceBean>();
		JSONArray jsonarray;
		try {
			jsonarray = new JSONArray(result);
			// Unlike the Hong Kong parser, reading starts at group 0; groups 0 to 3 are tagged
			// zggng, njs, mjs and nsdk in that order.
			JSONArray jsonarray2 = jsonarray.getJSONArray(0);
			for (int i = 0; i < jsonarray2.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray2.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("zggng");
				list.add(bean);
			}
			JSONArray jsonarray3 = jsonarray.getJSONArray(1);
			for (int i = 0; i < jsonarray3.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray3.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("njs");
				list.add(bean);
			}
			JSONArray jsonarray4 = jsonarray.getJSONArray(2);
			for (int i = 0; i < jsonarray4.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray4.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("mjs");
				list.add(bean);
			}
			JSONArray jsonarray5 = jsonarray.getJSONArray(3);
			for (int i = 0; i < jsonarray5.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray5.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("nsdk");
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取美股涨幅更多
	 */
	public static List<PriceBean> readUSZDFMore(String result)
			throws Exception {
		// Keeps only the text from the first "{" to the last "}", which strips any wrapper around
		// the object; "cb({...});" becomes "{...}". With no "{" in the text the substring call
		// throws StringIndexOutOfBoundsException, and it runs outside the try.
		int first = result.indexOf("{");
		int last = result.lastIndexOf("}");
		result = result.substring(first, last + 1);
		List<PriceBean> list = new ArrayList<PriceBean>();
		JSONObject jsonObj = null;
		JSONArray jsonarray = null;
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			jsonObj = (JSONObject) jsonParser.nextValue();
			jsonarray = jsonObj.getJSONArray("result");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONArray mJSONArray = jsonarray.optJSONArray(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取美股中国概念股涨幅更多
	 */
	public static List<PriceBean> readUSCNGNGZDFMore(
			String result) throws Exception {
		List<PriceBean> list = new ArrayList<PriceBean>();
		JSONArray jsonarray = null;
		try {
			// The response is an array whose first group holds the rows; other groups are ignored
			// and no market code is set.
			jsonarray = new JSONArray(result);
			jsonarray = jsonarray.getJSONArray(0);
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONArray mJSONArray = jsonarray.optJSONArray(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取A股资金流入流出
	 */
	public static List<FlowBean> readFlow(String result) throws Exception {
		List<FlowBean> list = new ArrayList<FlowBean>();
		JSONArray jsonarray;
		try {
			jsonarray = new JSONArray(result);
			// Group 0 rows have no code and a different column order: name at 0, price at 1, flow
			// at 2.
			JSONArray jsonarray2 = jsonarray.getJSONArray(0);
			for (int i = 0; i < jsonarray2.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray2.opt(i);
				FlowBean bean = new FlowBean();
				bean.setType("sczjlx");
				bean.setName(mJSONArray.optString(0));
				bean.setFlow(mJSONArray.optString(2));
				bean.setNowPrice(mJSONArray.optString(1));
				list.add(bean);
			}
			// Groups 1 to 4 share one layout of code, name, flow, price and differ only in the
			// type tag, ggzjlr, ggzjlc, gglryd and gglcyd.
			JSONArray jsonarray3 = jsonarray.getJSONArray(1);
			for (int i = 0; i < jsonarray3.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray3.opt(i);
				FlowBean bean = new FlowBean();
				bean.setType("ggzjlr");
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setFlow(mJSONArray.optString(2));
				bean.setNowPrice(mJSONArray.optString(3));
				list.add(bean);
			}
			JSONArray jsonarray4 = jsonarray.getJSONArray(2);
			for (int i = 0; i < jsonarray4.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray4.opt(i);
				FlowBean bean = new FlowBean();
				bean.setType("ggzjlc");
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setFlow(mJSONArray.optString(2));
				bean.setNowPrice(mJSONArray.optString(3));
				list.add(bean);
			}
			JSONArray jsonarray5 = jsonarray.getJSONArray(3);
			for (int i = 0; i < jsonarray5.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray5.opt(i);
				FlowBean bean = new FlowBean();
				bean.setType("gglryd");
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setFlow(mJSONArray.optString(2));
				bean.setNowPrice(mJSONArray.optString(3));
				list.add(bean);
			}
			JSONArray jsonarray6 = jsonarray.getJSONArray(4);
			for (int i = 0; i < jsonarray6.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray6.opt(i);
				FlowBean bean = new FlowBean();
				bean.setType("gglcyd");
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setFlow(mJSONArray.optString(2));
				bean.setNowPrice(mJSONArray.optString(3));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取A股资金流入流出 更多
	 */
	public static List<FlowBean> readFlowMore(String result) throws Exception {
		List<FlowBean> list = new ArrayList<FlowBean>();
		JSONArray jsonarray;
		try {
			jsonarray = (new JSONArray(result)).getJSONArray(0);
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray.opt(i);
				FlowBean bean = new FlowBean();
				// Row length picks the layout, so one list can mix both kinds. A three-column row
				// such as [name, flow, price] has no code; any other length is read as code, name,
				// flow, price, and a shorter row just gets empty strings for the missing columns.
				if (mJSONArray.length() == 3) {
					bean.setName(mJSONArray.optString(0));
					bean.setFlow(mJSONArray.optString(1));
					bean.setNowPrice(mJSONArray.optString(2));
					list.add(bean);
				} else {
					bean.setCode(mJSONArray.optString(0));
					bean.setName(mJSONArray.optString(1));
					bean.setFlow(mJSONArray.optString(2));
					bean.setNowPrice(mJSONArray.optString(3));
					list.add(bean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取沪深涨幅
	 */
	public static List<PriceBean> readHSZDF(String result) throws Exception {
		List<PriceBean> list = new ArrayList<PriceBean>();
		JSONArray jsonarray;
		try {
			jsonarray = new JSONArray(result);
			// Group 0 rows have no code and store rate before price: name at 0, rate at 1, price
			// at 2.
			JSONArray jsonarray2 = jsonarray.getJSONArray(0);
			for (int i = 0; i < jsonarray2.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray2.opt(i);
				PriceBean bean = new PriceBean();
				bean.setName(mJSONArray.optString(0));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(1));
				bean.setMarketCode("gnzfb");
				list.add(bean);
			}
			// Groups 1 to 6 share the code, name, price, rate layout and are tagged zfb, dfb,
			// hslb, zhenfb, lxsz and cjtz in that order.
			JSONArray jsonarray3 = jsonarray.getJSONArray(1);
			for (int i = 0; i < jsonarray3.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray3.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("zfb");
				list.add(bean);
			}
			JSONArray jsonarray4 = jsonarray.getJSONArray(2);
			for (int i = 0; i < jsonarray4.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray4.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("dfb");
				list.add(bean);
			}
			JSONArray jsonarray5 = jsonarray.getJSONArray(3);
			for (int i = 0; i < jsonarray5.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray5.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("hslb");
				list.add(bean);
			}
			JSONArray jsonarray6 = jsonarray.getJSONArray(4);
			for (int i = 0; i < jsonarray6.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray6.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("zhenfb");
				list.add(bean);
			}
			JSONArray jsonarray7 = jsonarray.getJSONArray(5);
			for (int i = 0; i < jsonarray7.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray7.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("lxsz");
				list.add(bean);
			}
			JSONArray jsonarray8 = jsonarray.getJSONArray(6);
			for (int i = 0; i < jsonarray8.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray8.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				bean.setMarketCode("cjtz");
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取沪深涨幅更多
	 */
	public static List<PriceBean> readHSZDFMore(String result) throws Exception {
		List<PriceBean> list = new ArrayList<PriceBean>();
		JSONArray jsonarray;
		try {
			// Only the first group of the outer array is read, and beans carry no market code.
			jsonarray = (new JSONArray(result)).getJSONArray(0);
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray.opt(i);
				PriceBean bean = new PriceBean();
				bean.setCode(mJSONArray.optString(0));
				bean.setName(mJSONArray.optString(1));
				bean.setNowPrice(mJSONArray.optString(2));
				bean.setRate(mJSONArray.optString(3));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取公告
	 */
	public static List<BulletinBean> stockBulletin(String result)
			throws Exception {
		List<BulletinBean> list = new ArrayList<BulletinBean>();
		JSONArray jsonarray;
		try {
			// Unlike classicBulletin there is no group level: each top-level element is a row.
			// Column 13 is read as the stock abbreviation, while columns 17 and 19 are not read.
			jsonarray = new JSONArray(result);
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONArray mJSONArray = (JSONArray) jsonarray.opt(i);
				BulletinBean bean = new BulletinBean();
				bean.setId(mJSONArray.optString(0));
				bean.setTitle(mJSONArray.optString(1));
				bean.setPubtime(mJSONArray.optString(2));
				bean.setTimestamp(mJSONArray.optString(4));
				bean.setValidate(mJSONArray.optString(5));
				bean.setMonth(mJSONArray.optString(6));
				bean.setDay(mJSONArray.optString(7));
				bean.setFrom(mJSONArray.optString(11));
				bean.setUrl(mJSONArray.optString(12));
				bean.setStockAbbr(mJSONArray.optString(13));
				bean.setType(mJSONArray.optString(14));
				bean.setReply(mJSONArray.optString(15));
				bean.setPage(mJSONArray.optString(16));
				bean.setAbstract(mJSONArray.optString(18));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取热点
	 */
	public static List<HotTagBean> hotTag(String result) throws Exception {
		List<HotTagBean> list = new ArrayList<HotTagBean>();
		JSONObject jsonObj = null;
		JSONObject jsonObj2 = null;
		JSONArray jsonarray = null;
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			// Expects {"data":{"info":[...]}} with no ret check. Each entry needs all five keys,
			// including "Memo" with that capital letter, or getString throws and the loop stops
			// with the tags read so far.
			jsonObj = (JSONObject) jsonParser.nextValue();
			jsonObj = jsonObj.getJSONObject("data");
			jsonarray = jsonObj.getJSONArray("info");
			for (int i = 0; i < jsonarray.length(); i++) {
				jsonObj2 = (JSONObject) jsonarray.opt(i);
				HotTagBean bean = new HotTagBean();
				bean.setId(jsonObj2.getString("id"));
				bean.setTopic_count(jsonObj2.getString("topic_count"));
				bean.setName(jsonObj2.getString("name"));
				bean.setSubTitle(jsonObj2.getString("subTitle"));
				bean.setMemo(jsonObj2.getString("Memo"));
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取点击
	 */
	public static String dig(String result) throws Exception {
		// Stays null when the response fails to parse or lacks data.digcounts, so callers get null
		// rather than an exception for bad JSON.
		String digcounts = null;
		JSONObject jsonObj = null;
		JSONObject jsonObj2 = null;
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			jsonObj = (JSONObject) jsonParser.nextValue();
			jsonObj2 = jsonObj.getJSONObject("data");
			digcounts = jsonObj2.getString("digcounts");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return digcounts;
	}

	/**
	 * 读取全文
	 */
	public static String fullText(String result) throws Exception {
		JSONObject jsonObj = null;
		JSONObject jsonObj2 = null;
		// Null is returned when parsing fails or data.content is missing.
		String content = null;
		JSONTokener jsonParser = new JSONTokener(result);
		try {
			jsonObj = (JSONObject) jsonParser.nextValue();
			jsonObj2 = jsonObj.getJSONObject("data");
			content = jsonObj2.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * 读取新闻内容
	 */
	public static BulletinDetailBean readContent(String result)
			throws Exception {
		// The parser reads the whole XML string; XmlPullParserException and IO errors from it are
		// thrown to the caller.
		XmlPullParser xmlPull = Xml.newPullParser();
		xmlPull.setInput(new StringReader(result));
		int eventCode = xmlPull.getEventType();
		BulletinDetailBean mDetail = null;
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				// START_DOCUMENT is the initial event, so the bean exists before any tag is
				// handled below.
				mDetail = new BulletinDetailBean();
				break;
			case XmlPullParser.START_TAG:
				// Tags are matched by name at any depth, and a repeated tag overwrites the earlier
				// value; nextText reads the element's text and leaves the parser on its end tag.
				if ("textid".equals(xmlPull.getName())) {
					mDetail.setId(xmlPull.nextText());
				} else if ("title".equals(xmlPull.getName())) {
					mDetail.setTitle(xmlPull.nextText());
				} else if ("date".equals(xmlPull.getName())) {
					mDetail.setDate(xmlPull.nextText());
				} else if ("content".equals(xmlPull.getName())) {
					mDetail.setContent(xmlPull.nextText());
				} else if ("source".equals(xmlPull.getName())) {
					mDetail.setSource(xmlPull.nextText());
				} else if ("pagecount".equals(xmlPull.getName())) {
					// A non-numeric page count makes Integer.valueOf throw NumberFormatException,
					// which is not caught here.
					mDetail.setPage(Integer.valueOf(xmlPull.nextText()));
				}
				break;
			}
			// Advances from the current event, which after nextText is the end tag of the element
			// just read.
			eventCode = xmlPull.next();
		}
		return mDetail;
	}

}
