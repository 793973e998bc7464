/*
 * Wraps a nested Secret_Info that holds one appSecret string; both classes expose getters only.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model;

/**
 * 
 * @描述说明 后台返回的微信AppSecret
 * 
 */
public class wxapp_secret_Info {
	private Secret_Info secret_Info;

	public Secret_Info getSecret_Info() {
		return secret_Info;
	}

	public static class Secret_Info {
		private String appSecret;

		public String getAppSecret() {
			return appSecret;
		}
	}
}
