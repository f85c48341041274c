package com.taldaro.android.stock.bean;

/**
 * 文章正文。content 含全部页，页与页之间以 PAGE_BREAK 分隔
 */
public class BulletinDetailBean {

	public static final String PAGE_BREAK = "<!--page-->";

	private String id;
	private String title;
	private String date;
	private String source;
	private String content = "";
	private int page = 1;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * 第page页的正文，page从1开始
	 */
	public String getContent(int page) {
		String[] pages = content.split(PAGE_BREAK);
		return page >= 1 && page <= pages.length ? pages[page - 1] : "";
	}

	/** 页数 */
	public int getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}
}
