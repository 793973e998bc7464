/*
 * Completes a WeChat login on a background thread and reports the outcome through a Handler.
 * Before run() starts, callers set the auth code, the Handler and levelOneInfo, which supplies two
 * server URLs and the ids to forward. run() fetches the app secret from the first URL, exchanges
 * the code for an access token, checks that token and fetches the user profile. It finally sends
 * the second URL with the profile appended as query parameters. Any step that fails stops the
 * chain with a single message, so once a Handler is set, each run sends exactly one message.
 */
package com.cc.chiChaoKeJi.main;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cc.chiChaoKeJi.chichaolibrary.CommonMethodHelper;
import com.cc.chiChaoKeJi.chichaolibrary.CustomLogManager;
import com.cc.chiChaoKeJi.chichaolibrary.HttpHelper;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model.wxapp_secret_Info;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model.wxapp_secret_levelOne_Info;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.chichaolibrary.Wxapi_UserInfo;
import com.cc.chiChaoKeJi.chichaolibrary.Wxapi_accesstoken;
import com.google.gson.Gson;

public class WxAuthThread implements Runnable {
    private String code;
    private String state;
    private String lang;
    private String country;
    private String url;
    /**
     * Receives every result. Each Message's Bundle holds "value", set to "wxAuthErr" or
     * "wxAuthComplete", and "msg", holding either an error text or the final URL.
     */
    private Handler processHandler;//线程对应的进度处理handler
    private wxapp_secret_levelOne_Info levelOneInfo;//微信授权调用返回信息分析实体类
    private Gson gson=new Gson();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        // Without a Handler there is nowhere to report to, so the run ends silently.
        if(processHandler==null){
            return;
        }
        // A missing levelOneInfo or either blank URL is reported before any network request is
        // made.
        if(levelOneInfo==null
                ||CommonMethodHelper.IsEmptyOrWhite(this.levelOneInfo.getSendUrl1())
                ||CommonMethodHelper.IsEmptyOrWhite(this.levelOneInfo.getSendUrl2())){
            Message message =new Message();
            Bundle bundle=new Bundle();
            bundle.putString("value","wxAuthErr");
            bundle.putString("msg","获取url失败！");
            message.setData(bundle);
            processHandler.sendMessage(message);
            return;
        }
        //获取AppSecret
        String secretRet= HttpHelper.sendPost(this.levelOneInfo.getSendUrl1(),
                "appid="+ WXManagerConstant.APP_Id,"utf8");
        // The secret comes back as JSON from sendUrl1. A blank reply and a parse exception, which
        // is only logged, both leave secretInfo null and lead to the AppSecret error below.
        wxapp_secret_Info secretInfo=null;
        if(!CommonMethodHelper.IsEmptyOrWhite(secretRet)){
            try {
                secretInfo=gson.fromJson(secretRet,wxapp_secret_Info.class);
            }
            catch (Exception exp){
                CustomLogManager.LogWrite(exp);
            }
        }
        if(secretInfo==null||secretInfo.getSecret_Info()==null
                ||CommonMethodHelper.IsEmptyOrWhite(secretInfo.getSecret_Info().getAppSecret())){
            Message message =new Message();
            Bundle bundle=new Bundle();
            bundle.putString("value","wxAuthErr");
            bundle.putString("msg","获取AppSecret失败！");
            message.setData(bundle);
            processHandler.sendMessage(message);
            return;
        }
        //通过code换取access_token
        String strRet= HttpHelper.sendGet("https://api.weixin.qq.com/sns/oauth2/access_token",
                "appid="+ WXManagerConstant.APP_Id+
                        "&secret="+secretInfo.getSecret_Info().getAppSecret() +
                        "&code="+this.code+
                       "&grant_type=authorization_code","utf8");
        // The code exchange sends the app id, the fetched secret and this.code as query
        // parameters, and its reply is parsed the same way as the secret reply.
        Wxapi_accesstoken info=null;
        if(!CommonMethodHelper.IsEmptyOrWhite(strRet)){
            try {
                info=gson.fromJson(strRet,Wxapi_accesstoken.class);
            }
            catch (Exception exp){
                CustomLogManager.LogWrite(exp);
            }
        }
        // A null info means there was no usable reply at all. A parsed reply can still carry a
        // non-zero errcode, which is checked next and reported with the service's own errmsg.
        if(info==null){
            Message message =new Message();
            Bundle bundle=new Bundle();
            bundle.putString("value","wxAuthErr");
            bundle.putString("msg","获取token信息失败！");
            message.setData(bundle);
            processHandler.sendMessage(message);
            return;
        }
        if(info.getErrcode()!=0){
            Message message =new Message();
            Bundle bundle=new Bundle();
            bundle.putString("value","wxAuthErr");
            bundle.putString("msg",info.getErrmsg());
            message.setData(bundle);
            processHandler.sendMessage(message);
            return;
        }
        //检验授权凭证（access_token）是否有效
        strRet=HttpHelper.sendGet("https://api.weixin.qq.com/sns/auth",
                "access_token="+info.getAccess_token()+
                        "&openid="+info.getOpenid(),"utf8");
        // The check reply is parsed into the same token class only for its errcode and errmsg. The
        // token and openid used afterwards still come from info.
        Wxapi_accesstoken authInfo=null;
        if(!CommonMethodHelper.IsEmptyOrWhite(strRet)){
            try {
                authInfo=gson.fromJson(strRet,Wxapi_accesstoken.class);
            }
            catch (Exception exp){
                CustomLogManager.LogWrite(exp);
            }
        }
        if(authInfo==null){
            Message message =new Message();
            Bundle bundle=new Bundle();
            bundle.putString("value","wxAuthErr");
            bundle.putString("msg","检验授权凭证失败！");
            message.setData(bundle);
            processHandler.sendMessage(message);
            return;
        }
        if(authInfo.getErrcode()!=0){
            Message message =new Message();
            Bundle bundle=new Bundle();
            bundle.putString("value","wxAuthErr");
            bundle.putString("msg",authInfo.getErrmsg());
            message.setData(bundle);
            processHandler.sendMessage(message);
            return;
        }
        //获取用户个人信息（UnionID机制）
        strRet=HttpHelper.sendGet("https://api.weixin.qq.com/sns/userinfo",
                "access_token="+info.getAccess_token()+
                        "&openid="+info.getOpenid(),"utf8");
        // The profile request reuses the access token and openid from the code exchange.
        Wxapi_UserInfo userInfor=null;
        if(!CommonMethodHelper.IsEmptyOrWhite(strRet)){
            try {
                userInfor=gson.fromJson(strRet,Wxapi_UserInfo.class);
            }
            catch (Exception exp){
                CustomLogManager.LogWrite(exp);
            }
        }
        if(userInfor==null){
            Message message =new Message();
            Bundle bundle=new Bundle();
            bundle.putString("value","wxAuthErr");
            bundle.putString("msg","获取微信会员信息失败！");
            message.setData(bundle);
            processHandler.sendMessage(message);
            return;
        }
        if(userInfor.getErrcode()!=0){
            Message message =new Message();
            Bundle bundle=new Bundle();
            bundle.putString("value","wxAuthErr");
            bundle.putString("msg",userInfor.getErrmsg());
            message.setData(bundle);
            processHandler.sendMessage(message);
            return;
        }
        // The string starts with "&", so getSendUrl2 is expected to already end in a query. For
        // example, a sendUrl2 of "S?a=1" yields "S?a=1&orgId=…". Only nickname and headimgurl go
        // through Uri.encode, since they may contain spaces, non-ASCII text or reserved
        // characters. The other values are appended as they are.
        String submitStr="&orgId="+this.levelOneInfo.getOrgId()+
                "&code="+this.levelOneInfo.getCode()+
                "&navbarId="+this.levelOneInfo.getNavbarId()+
                "&webIndexId="+this.levelOneInfo.getWebIndexId()+
                "&openid="+userInfor.getOpenid()+
                "&unionid="+userInfor.getUnionid()+
                "&nickname="+Uri.encode(userInfor.getNickname())+
                "&headimgurl="+Uri.encode(userInfor.getHeadimgurl())+
                "&sex="+userInfor.getSex()+
                "&appid="+ WXManagerConstant.APP_Id;
        Message message =new Message();
        Bundle bundle=new Bundle();
        bundle.putString("value","wxAuthComplete");
        // On success, msg carries the complete URL rather than display text, so the Handler must
        // tell the two cases apart by "value".
        bundle.putString("msg",this.levelOneInfo.getSendUrl2()+submitStr);
        message.setData(bundle);
        processHandler.sendMessage(message);
    }

    public Handler getProcessHandler() {
        return processHandler;
    }

    public void setProcessHandler(Handler processHandler) {
        this.processHandler = processHandler;
    }

    public wxapp_secret_levelOne_Info getLevelOneInfo() {
        return levelOneInfo;
    }

    public void setLevelOneInfo(wxapp_secret_levelOne_Info levelOneInfo) {
        this.levelOneInfo = levelOneInfo;
    }
}
