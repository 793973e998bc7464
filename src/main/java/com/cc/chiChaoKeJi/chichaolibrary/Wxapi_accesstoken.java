/*
 * Getter-only result holding access_token and openid, or errcode and errmsg; errcode stays 0
 * unless set.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

/**
 * 
 * @描述说明 微信 access_token 与 auth 接口的返回
 * 
 */
public class Wxapi_accesstoken {
	private String access_token;
	private String openid;
	private int errcode;
	private String errmsg;

	public String getAccess_token() {
		return access_token;
	}

	public String getOpenid() {
		return openid;
	}

	public int getErrcode() {
		return errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
