/*
 * A WebView that tells a pull-to-refresh container whether it rests at its top or bottom edge, so
 * that a drag there can become a pull. Either check can be turned off through its setter, after
 * which it returns false at any scroll position.
 */
package com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * comment：可以判断是否滚到底部或顶部的WebView
 *
 */
public class PullableWebView extends WebView implements Pullable {

	//是否可以下拉，默认是都可以
	private boolean defaultcanPullDown = true;
	//是否可以上拉，默认是都可以
	private boolean defaultcanPullUp = true;

	public PullableWebView(Context context) {
		super(context);
	}

	public PullableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDefaultcanPullDown(boolean defaultcanPullDown) {
		this.defaultcanPullDown = defaultcanPullDown;
	}

	public void setDefaultcanPullUp(boolean defaultcanPullUp) {
		this.defaultcanPullUp = defaultcanPullUp;
	}

	@Override
	public boolean canPullDown() {

		if(defaultcanPullDown == true) {
			if (getScrollY() == 0)
				return true;
			else
				return false;
		}else {
			return false;
		}
	}

	@Override
	public boolean canPullUp() {

		if(defaultcanPullUp == true) {
			// The bottom is reached when scrollY meets contentHeight times scale minus the view's
			// height. For example, contentHeight 1000 at scale 2.0 in an 800 px view gives 1200,
			// so a scrollY of 1200 or more allows pulling up.
			if (getScrollY() >= (getContentHeight() * getScale() - getMeasuredHeight()))
				return true;
			else
				return false;
		}else {
			return false;
		}
	}

}
