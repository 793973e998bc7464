/*
 * Getter-only holder for the six strings a page passes when it starts WeChat login. MainActivity
 * builds it from JSON with Gson and hands it to WxAuthThread.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model;

/**
 * 
 * @描述说明 网页发起微信登录时传入的信息（JSON）
 * 
 */
public class wxapp_secret_levelOne_Info {
	private String sendUrl1;
	private String sendUrl2;
	private String orgId;
	private String code;
	private String navbarId;
	private String webIndexId;

	public String getSendUrl1() {
		return sendUrl1;
	}

	public String getSendUrl2() {
		return sendUrl2;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getCode() {
		return code;
	}

	public String getNavbarId() {
		return navbarId;
	}

	public String getWebIndexId() {
		return webIndexId;
	}
}
