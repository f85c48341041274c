package com.taldaro.android.stock.bean;

/**
 * A+H股
 */
public class AHBean {

	private String codeA;
	private String nameA;
	private String nowPriceA;
	private String rateA;
	private String codeH;
	private String nameH;
	private String nowPriceH;
	private String rateH;

	public void setCodeA(String codeA) {
		this.codeA = codeA;
	}

	public String getNameA() {
		return nameA;
	}

	public void setNameA(String nameA) {
		this.nameA = nameA;
	}

	public String getNowPriceA() {
		return nowPriceA;
	}

	public void setNowPriceA(String nowPriceA) {
		this.nowPriceA = nowPriceA;
	}

	public void setRateA(String rateA) {
		this.rateA = rateA;
	}

	public void setCodeH(String codeH) {
		this.codeH = codeH;
	}

	public void setNameH(String nameH) {
		this.nameH = nameH;
	}

	public String getNowPriceH() {
		return nowPriceH;
	}

	public void setNowPriceH(String nowPriceH) {
		this.nowPriceH = nowPriceH;
	}

	public void setRateH(String rateH) {
		this.rateH = rateH;
	}
}
