/*
 * Static helpers shared by other classes: a blank-string test, which HttpHelper.sendGet uses, and
 * an init hook that does nothing.
 */
package com.cc.chiChaoKeJi.chichaolibrary;

/**
 * 
 * @描述说明 公用方法
 * 
 */
public class CommonMethodHelper {

	/**
	 * 字符串为null、空或只含空白时返回true
	 */
	public static boolean IsEmptyOrWhite(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 初始化公用数据；本类的方法不需要额外的初始化
	 */
	public static void InitData() {
	}
}
