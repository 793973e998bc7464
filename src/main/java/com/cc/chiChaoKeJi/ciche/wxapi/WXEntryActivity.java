/*
 * Receives WeChat callbacks for this app. The SDK is created with the app id and given each
 * incoming Intent, and it calls back onReq or onResp. onResp shows a toast for the result code and
 * forwards login authorization results to the app as a package-restricted broadcast. It then
 * finishes the activity.
 */
package com.cc.chiChaoKeJi.ciche.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.ciche.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxshare_entry);

        // handleIntent parses the launching Intent and calls back onReq or onResp on this object,
        // which is registered as the event handler.
        mwxapi = WXAPIFactory.createWXAPI(this, WXManagerConstant.APP_Id, false);
        mwxapi.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the Intent that the SDK is about to handle when
        // the activity is reused.
        setIntent(intent);
        mwxapi.handleIntent(intent, this);
    }

    private void goToGetMsg() {
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMsg = showReq.message;
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Only get-message and show-message requests are routed; any other request type is
        // ignored.
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) baseReq);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        int result = 0;
        // Each listed errCode maps to one string resource, and any code not listed falls to the
        // unknown-error message.
        switch (baseResp.errCode){
            case BaseResp.ErrCode.ERR_OK:
                result=R.string.errcode_success; // 成功
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result=R.string.errcode_cancel; // 取消
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result =R.string.errcode_deny; // 拒绝授权
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result= R.string.errcode_unsupported; // 不支持错误
                break;
            default:
                result=R.string.errcode_unknown; // 未知错误
                break;
        }
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();

        // Only responses of type 1 that are also SendAuth.Resp are forwarded. The broadcast
        // carries the auth code, state, lang, url and country, plus the error code under
        // "Errcode". setPackage limits delivery to receivers inside this app.
        if (baseResp.getType() == 1 && baseResp instanceof SendAuth.Resp) {
            final SendAuth.Resp newResp = (SendAuth.Resp) baseResp;
            Intent mintent=new Intent(GlobleConstant.BroadACTION);
            mintent.setPackage(getPackageName());
            mintent.putExtra("message", "COMMAND_SENDAUTH");
            mintent.putExtra("Errcode", newResp.errCode);
            mintent.putExtra("code", newResp.code);
            mintent.putExtra("state", newResp.state);
            mintent.putExtra("lang", newResp.lang);
            mintent.putExtra("url", newResp.url);
            mintent.putExtra("country",newResp.country);
            sendBroadcast(mintent);
        }
        // Finishing after every response returns the user to the previous screen, whether or not
        // the result was forwarded.
        finish();
    }
}
