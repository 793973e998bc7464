/*
 * The page calls the JsInterface methods on a WebView background thread, and each call moves to
 * the UI thread before it touches fields or starts a WeChat flow. Login takes two stages. First,
 * wxLogin stores the page's JSON as levelOneInfo and asks WeChat to authorise. Then the receiver
 * gets the auth broadcast and starts WxAuthThread, which reports back through processHandler. A
 * pay-result broadcast reloads the page.
 */
package com.cc.chiChaoKeJi.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model.wxapp_secret_levelOne_Info;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXAPIManager;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXPayRequest;
import com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.pullableview.PullableWebView;
import com.cc.chiChaoKeJi.ciche.R;
import com.cc.chiChaoKeJi.ciche.wxapi.SerializableMap;
import com.cc.chiChaoKeJi.ciche.wxapi.TransparentActivity;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Web main screen: shows home_url and lets the page ask for WeChat login, share and pay through
 * the JavaScript interface "app".
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The page reaches JsInterface as window.app; onDestroy uses the same name to remove the
     * interface.
     */
    static final String JS_NAME = "app";
    PullableWebView webView;
    private WXAPIManager wxapiManager;
    /**
     * Set by the latest wxLogin and read when the auth broadcast arrives, so a newer login request
     * replaces the info for one still pending.
     */
    private wxapp_secret_levelOne_Info levelOneInfo;
    private final Gson gson = new Gson();

    /** WxAuthThread's result: load the page it names or show its error. */
    private final Handler processHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // value chooses the action and msg carries its payload: a URL to load on success, or
            // error text to show on failure.
            String value = msg.getData().getString("value");
            String text = msg.getData().getString("msg");
            if ("wxAuthComplete".equals(value)) {
                webView.loadUrl(text);
            } else if ("wxAuthErr".equals(value)) {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
            }
        }
    };

    /** WeChat's answers, broadcast by the entry activities. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Only a successful auth with Errcode 0 starts WxAuthThread; a missing Errcode
            // defaults to -1 and is ignored like any other failure.
            if ("COMMAND_SENDAUTH".equals(message) && intent.getIntExtra("Errcode", -1) == 0) {
                WxAuthThread authThread = new WxAuthThread();
                authThread.setCode(intent.getStringExtra("code"));
                authThread.setState(intent.getStringExtra("state"));
                authThread.setLang(intent.getStringExtra("lang"));
                authThread.setCountry(intent.getStringExtra("country"));
                authThread.setUrl(intent.getStringExtra("url"));
                // Passes the info from the latest wxLogin, which is null if no wxLogin happened in
                // this activity.
                authThread.setLevelOneInfo(levelOneInfo);
                authThread.setProcessHandler(processHandler);
                // WxAuthThread runs on its own thread and answers through processHandler, which
                // was created on the main thread and so handles its messages there.
                new Thread(authThread).start();
            } else if ("支付返回".equals(message)) {
                // A pay-result broadcast reloads the page so it can refresh after payment.
                webView.reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        wxapiManager = new WXAPIManager(this);
        webView = (PullableWebView) findViewById(R.id.web_view);
        // JavaScript must be enabled for the page to reach the interface; a plain WebViewClient
        // keeps link navigation inside this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsInterface(), JS_NAME);
        // Registered here and unregistered in onDestroy, so the receiver hears broadcasts only
        // while this activity exists.
        registerReceiver(receiver, new IntentFilter(GlobleConstant.BroadACTION));
        webView.loadUrl(GlobleConstant.home_url);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // Removing the interface stops the page from calling back into an activity that is being
        // destroyed.
        webView.removeJavascriptInterface(JS_NAME);
        super.onDestroy();
    }

    /** Called by the page; each call is handed to the main thread. */
    class JsInterface {
        @JavascriptInterface
        public void wxLogin(final String levelOneInfoJson) {
            // Each call is moved to the UI thread so that levelOneInfo and the WeChat calls are
            // always touched from the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Gson fills fields by name; a key missing from the JSON leaves its getter
                    // returning null.
                    levelOneInfo = gson.fromJson(levelOneInfoJson, wxapp_secret_levelOne_Info.class);
                    wxapiManager.wxLogin();
                }
            });
        }

        @JavascriptInterface
        public void wxShare(final String key, final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<Object, Object> map = new HashMap<>();
                    map.put("key", key);
                    map.put("url", url);
                    SerializableMap serializableMap = new SerializableMap();
                    serializableMap.setMap(map);
                    // TransparentActivity receives key and url through the "map" extra.
                    Intent intent = new Intent(MainActivity.this, TransparentActivity.class);
                    intent.putExtra("map", serializableMap);
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void wxPay(final String payRequestJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When WeChat pay isn't supported, nothing happens and the page gets no
                    // answer.
                    if (wxapiManager.checkWXPaySupported()) {
                        wxapiManager.PayRequest(gson.fromJson(payRequestJson, WXPayRequest.class));
                    }
                }
            });
        }
    }
}
