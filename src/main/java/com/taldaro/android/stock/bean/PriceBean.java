package com.taldaro.android.stock.bean;

import java.io.Serializable;

/**
 * 股票行情
 */
public class PriceBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String fullId;
	private String name;
	private String abbr;
	private String marketCode;
	private String nowPrice;
	private String rate;
	private String change;
	private String prevClosePrice;
	private String openPrice;
	private String highPrice;
	private String lowPrice;
	private String turnoverVolume;
	private String turnover;
	private String turnoverValue;
	private String PERatio;
	private String deviation;
	private String circulateMarketValue;
	private String committee;
	private String marketValue;
	private String tradingTime;
	private int px;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFullId() {
		return fullId;
	}

	public void setFullId(String fullId) {
		this.fullId = fullId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAbbr(String abbr) {
		this.abbr = abbr;
	}

	public String getMarketCode() {
		return marketCode;
	}

	public void setMarketCode(String marketCode) {
		this.marketCode = marketCode;
	}

	public String getNowPrice() {
		return nowPrice;
	}

	public void setNowPrice(String nowPrice) {
		this.nowPrice = nowPrice;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getChange() {
		return change;
	}

	public void setChange(String change) {
		this.change = change;
	}

	public String getPrevClosePrice() {
		return prevClosePrice;
	}

	public void setPrevClosePrice(String prevClosePrice) {
		this.prevClosePrice = prevClosePrice;
	}

	public String getOpenPrice() {
		return openPrice;
	}

	public void setOpenPrice(String openPrice) {
		this.openPrice = openPrice;
	}

	public String getHighPrice() {
		return highPrice;
	}

	public void setHighPrice(String highPrice) {
		this.highPrice = highPrice;
	}

	public String getLowPrice() {
		return lowPrice;
	}

	public void setLowPrice(String lowPrice) {
		this.lowPrice = lowPrice;
	}

	public String getTurnoverVolume() {
		return turnoverVolume;
	}

	public void setTurnoverVolume(String turnoverVolume) {
		this.turnoverVolume = turnoverVolume;
	}

	public String getTurnover() {
		return turnover;
	}

	public void setTurnover(String turnover) {
		this.turnover = turnover;
	}

	public String getTurnoverValue() {
		return turnoverValue;
	}

	public void setTurnoverValue(String turnoverValue) {
		this.turnoverValue = turnoverValue;
	}

	public String getPERatio() {
		return PERatio;
	}

	public void setPERatio(String PERatio) {
		this.PERatio = PERatio;
	}

	public String getDeviation() {
		return deviation;
	}

	public void setDeviation(String deviation) {
		this.deviation = deviation;
	}

	public String getCirculateMarketValue() {
		return circulateMarketValue;
	}

	public void setCirculateMarketValue(String circulateMarketValue) {
		this.circulateMarketValue = circulateMarketValue;
	}

	public String getCommittee() {
		return committee;
	}

	public void setCommittee(String committee) {
		this.committee = committee;
	}

	public String getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(String marketValue) {
		this.marketValue = marketValue;
	}

	public String getTradingTime() {
		return tradingTime;
	}

	public void setTradingTime(String tradingTime) {
		this.tradingTime = tradingTime;
	}

	public int getPx() {
		return px;
	}

	public void setPx(int px) {
		this.px = px;
	}
}
