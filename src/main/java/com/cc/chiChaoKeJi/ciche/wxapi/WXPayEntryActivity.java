/*
 * Receives WeChat payment callbacks. onCreate and onNewIntent pass the Intent to the SDK, which
 * calls onReq or onResp on this activity. For a pay response, onResp broadcasts the result code.
 * For any response, it then shows a toast for that code and finishes.
 */
package com.cc.chiChaoKeJi.ciche.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.ciche.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler{

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_entry);

        api = WXAPIFactory.createWXAPI(this, WXManagerConstant.APP_Id, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored Intent means later getIntent() calls see the newest callback rather
        // than the one that first launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    private void goToGetMsg() {
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Request types other than the two routed here are dropped.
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
        // The broadcast goes out before the toast and finish. The result sits under the lowercase
        // "errcode" key, which differs from the "Errcode" key used by the auth broadcast, so
        // receivers must read the key that matches the message text.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent mintent=new Intent(GlobleConstant.BroadACTION);
            mintent.putExtra("message", "支付返回");
            mintent.putExtra("errcode", baseResp.errCode);
            sendBroadcast(mintent);
        }
        int result = 0;
        // Unlisted error codes show the unknown-error string. The toast is shown for pay and
        // non-pay responses alike.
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
        finish();
    }
}
