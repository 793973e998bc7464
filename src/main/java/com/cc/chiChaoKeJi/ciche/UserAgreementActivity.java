package com.cc.chiChaoKeJi.ciche;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one agreement page in a WebView; the intent's action (one..four) names the extra
 * (link1..link4) that holds its address.
 */
public class UserAgreementActivity extends Activity {

	private static final String[] ACTIONS = {"one", "two", "three", "four"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		Intent intent = getIntent();
		for (int i = 0; i < ACTIONS.length; i++) {
			// The constant comes first, so a null action matches nothing. Action "three" is index
			// 2 and reads extra "link3". An unknown action loads no page.
			if (ACTIONS[i].equals(intent.getAction())) {
				WebView webView = (WebView) findViewById(R.id.web_view);
				webView.loadUrl(intent.getStringExtra("link" + (i + 1)));
			}
		}
	}
}
