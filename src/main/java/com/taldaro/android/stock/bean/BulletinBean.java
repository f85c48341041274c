package com.taldaro.android.stock.bean;

import java.io.Serializable;

/**
 * 新闻、公告、研报条目。bulletinType 为打开时所在列表的类型：1 公告，2 研报，其他为新闻
 */
public class BulletinBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String pubtime;
	private String timestamp;
	private String validate;
	private String month;
	private String day;
	private String from;
	private String url;
	private String stockAbbr;
	private String type;
	private String reply;
	private String page;
	private String image;
	private String abstractText;
	private String fromsource;
	private int bulletinType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPubtime() {
		return pubtime;
	}

	public void setPubtime(String pubtime) {
		this.pubtime = pubtime;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setValidate(String validate) {
		this.validate = validate;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStockAbbr() {
		return stockAbbr;
	}

	public void setStockAbbr(String stockAbbr) {
		this.stockAbbr = stockAbbr;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getAbstract() {
		return abstractText;
	}

	public void setAbstract(String abstractText) {
		this.abstractText = abstractText;
	}

	public void setFromsource(String fromsource) {
		this.fromsource = fromsource;
	}

	/** 发布时间，自1970年起的毫秒数 */
	public long getTimestamp() {
		return Long.parseLong(timestamp);
	}

	public void setBulletinType(int bulletinType) {
		this.bulletinType = bulletinType;
	}

	/** 公告 */
	public boolean isGonggao() {
		return bulletinType == 1;
	}

	/** 研报 */
	public boolean isYanbao() {
		return bulletinType == 2;
	}
}
