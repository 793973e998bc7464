/*
 * Getter-only userinfo result: ids, nickname, avatar URL and sex, plus errcode and errmsg; errcode
 * stays 0, the int default, when it is not set.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

/**
 * 
 * @描述说明 微信 userinfo 接口的返回
 * 
 */
public class Wxapi_UserInfo {
	private String openid;
	private String unionid;
	private String nickname;
	private String headimgurl;
	private int sex;
	private int errcode;
	private String errmsg;

	public String getOpenid() {
		return openid;
	}

	public String getUnionid() {
		return unionid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public int getSex() {
		return sex;
	}

	public int getErrcode() {
		return errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
