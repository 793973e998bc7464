/*
 * Runs one WeChat webpage share from parameters passed in the launching Intent, then closes
 * itself. onCreate reads the payload map from the "map" extra. onStart picks the share scene from
 * the map's "key" entry and builds a ShareContent from the fixed title and text in
 * WXManagerConstant plus the "url" entry. It hands that content to WXAPIManager. Every path
 * through onStart ends in finish(), so the activity lives only for a single attempt.
 */
package com.cc.chiChaoKeJi.ciche.wxapi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.ShareContent;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXAPIManager;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXShareWay;
import com.cc.chiChaoKeJi.ciche.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Map;

/**
 * 透明页面
 */
public class TransparentActivity extends AppCompatActivity {
    private WXAPIManager wxmamager;//分享对象

    private Map<Object, Object> payload;//分享参数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);

        wxmamager = new WXAPIManager(TransparentActivity.this);
        // The extra must be a SerializableMap. If it is absent, the payload stays null and onStart
        // finishes without showing any message.
        SerializableMap serializableMap = (SerializableMap)getIntent().getExtras().get("map");
        if (serializableMap!=null){
            payload=serializableMap.getMap();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (payload==null){
            finish();
            return;
        }

        //分享类型
        String wxkey=(payload.get("key")==null?null:payload.get("key").toString());

        //分享url
        String wxurl=(payload.get("url")==null?null:payload.get("url").toString());

        //分享支付时参数
        String pay_partnerid =(payload.get("pay_partnerid")==null?null:payload.get("pay_partnerid").toString());
        String pay_prepayid=(payload.get("pay_prepayid")==null?null:payload.get("pay_prepayid").toString());
        String pay_key=(payload.get("pay_key")==null?null:payload.get("pay_key").toString());

        // A missing key is mapped to the empty string, so the switch cannot throw on null and
        // falls through to the unknown-type toast instead.
        switch (wxkey==null?"":wxkey){
            case "WXSceneSession":{
                //微信好友
                if(CommonMethodHelper.IsEmptyOrWhite(wxurl)){
                    // A toast duration of 1 equals Toast.LENGTH_LONG. The break here leaves the
                    // whole switch, so a blank or missing url skips the share and goes straight to
                    // finish().
                    Toast.makeText(TransparentActivity.this, "分享页面参数为空，分享失败",1).show();
                    break;
                }
                // The last argument selects the WeChat scene. The three cases differ only in this
                // value and otherwise build identical content.
                ShareContent temp1=new ShareContent(WXManagerConstant.shareTitle,WXManagerConstant.shareContent,wxurl,
                        "/test.png",R.mipmap.ic_launcher,
                        WXShareWay.WECHAT_SHARE_WAY_WEBPAGE, SendMessageToWX.Req.WXSceneSession);
                wxmamager.shareMethod(temp1);
            }break;
            case "WXSceneFavorite":{
                //微信收藏
                if(CommonMethodHelper.IsEmptyOrWhite(wxurl)){
                    Toast.makeText(TransparentActivity.this, "分享页面参数为空，分享失败",1).show();
                    break;
                }
                ShareContent temp1=new ShareContent(WXManagerConstant.shareTitle,WXManagerConstant.shareContent,wxurl,
                        "/test.png",R.mipmap.ic_launcher,
                        WXShareWay.WECHAT_SHARE_WAY_WEBPAGE, SendMessageToWX.Req.WXSceneFavorite);
                wxmamager.shareMethod(temp1);
            }break;
            case "WXSceneTimeline":{
                //朋友圈
                if(CommonMethodHelper.IsEmptyOrWhite(wxurl)){
                    Toast.makeText(TransparentActivity.this, "分享页面参数为空，分享失败",1).show();
                    break;
                }
                ShareContent temp1=new ShareContent(WXManagerConstant.shareTitle,WXManagerConstant.shareContent,wxurl,
                        "/test.png",R.mipmap.ic_launcher,
                        WXShareWay.WECHAT_SHARE_WAY_WEBPAGE, SendMessageToWX.Req.WXSceneTimeline);
                wxmamager.shareMethod(temp1);
            }break;
            default:{
                Toast.makeText(TransparentActivity.this, "未知的分享类型，分享失败",1).show();
            }break;
        }
        // This runs after every case, including failures, so the activity never stays on screen
        // once the share has been handed off.
        finish();
    }
}
