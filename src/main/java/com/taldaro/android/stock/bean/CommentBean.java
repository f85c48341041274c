package com.taldaro.android.stock.bean;

/**
 * 评论，bean为其引用的评论
 */
public class CommentBean {

	private String tid;
	private String uid;
	private String nickname;
	private String addtime;
	private String dateline;
	private String content;
	private String from_string;
	private CommentBean bean;

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setFrom_string(String from_string) {
		this.from_string = from_string;
	}

	public void setBean(CommentBean bean) {
		this.bean = bean;
	}
}
