/*
 * Getter-only holder for the six strings of a WeChat pay call. MainActivity.wxPay builds it from
 * the page's JSON with Gson and hands it to WXAPIManager.PayRequest.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

/**
 * 
 * @描述说明 第三方APP调起微信支付所需的数据（网页以JSON传入）
 * 
 */
public class WXPayRequest {
	private String partnerid;
	private String prepayid;
	private String packageStr;
	private String noncestr;
	private String timestamp;
	private String sign;

	public String getPartnerid() {
		return partnerid;
	}

	public String getPrepayid() {
		return prepayid;
	}

	public String getPackageStr() {
		return packageStr;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getSign() {
		return sign;
	}
}
