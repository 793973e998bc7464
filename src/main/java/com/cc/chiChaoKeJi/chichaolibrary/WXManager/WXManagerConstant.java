/*
 * Holds WeChat settings as mutable statics; WXAPIManager reads APP_Id at construction and
 * authRequestContent at login.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

/**
 * 
 * @描述说明 微信 相关常量配置
 * 
 */
public class WXManagerConstant {
	public static String APP_Id = "YOUR_WX_APP_ID";
	public static String shareTitle = "此车";
	public static String shareContent = "国内首家集汽保设备、车品与配件三方工厂资源于一体的网络销售平台。";
	public static String authRequestContent = "";

}
