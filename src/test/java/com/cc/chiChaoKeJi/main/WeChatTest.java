/*
 * Robolectric tests for the WeChat bridge in MainActivity. They cover login, share and pay
 * requests made through the page's JavaScript interface, the intents the open SDK sends to WeChat,
 * and the answers returned through the wxapi entry activities. setUp installs a package that the
 * SDK accepts as WeChat, then builds MainActivity. sentToWeChat drains started intents until it
 * finds one aimed at that package, and each test rebuilds the SDK request type from its extras to
 * inspect what was packed. The StandInServer supplies the login's user data, from which the
 * expected URL parameters are derived.
 */
package com.cc.chiChaoKeJi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.ShareContent;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXAPIManager;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXManagerConstant;
import com.cc.chiChaoKeJi.chichaolibrary.WXManager.WXShareWay;
import com.cc.chiChaoKeJi.ciche.R;
import com.cc.chiChaoKeJi.ciche.AppTestSupport;
import com.cc.chiChaoKeJi.ciche.wxapi.TransparentActivity;
import com.cc.chiChaoKeJi.ciche.wxapi.WXEntryActivity;
import com.cc.chiChaoKeJi.ciche.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private static final String WECHAT = "com.tencent.mm";
    /**
     * This is the JSON the page passes to wxLogin: sendUrl1 points at the test server, sendUrl2 is
     * the page loaded after login, and the last four fields come back unchanged as query
     * parameters.
     */
    private static final String LEVEL_ONE = "{\"sendUrl1\":\"http://localhost:18080/appSecret\","
            + "\"sendUrl2\":\"http://localhost:18080/index.html?from=wx\",\"orgId\":\"1\",\"code\":\"c\",\"navbarId\":\"n\",\"webIndexId\":\"w\"}";
    private MainActivity main;

    /** WeChat as the SDK finds it: its signature, its open-SDK level and its pay entry. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // Reads, by reflection, the signature string the SDK checks installed packages against, so
        // the installed package passes that check without this test holding its own copy.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        // Declares the SDK's own Build.SDK_INT as the installed open-SDK level, so level-gated
        // features such as timeline sharing report as supported.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        // Names a pay entry class in the metadata the SDK reads for WeChat's pay support.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    private MainActivity.JsInterface page() {
        // This is the bridge object the page's JavaScript sees under JS_NAME; the tests call it
        // directly, as the page would.
        return (MainActivity.JsInterface) shadowOf(main.webView).getJavascriptInterface(MainActivity.JS_NAME);
    }

    /** The next request the app sent to WeChat, as the SDK packed it. */
    private Bundle sentToWeChat() {
        Intent intent;
        // Started intents form a queue, and any not addressed to WeChat are consumed and skipped
        // here; null means nothing was sent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && WECHAT.equals(intent.getComponent().getPackageName())) {
                return intent.getExtras();
            }
        }
        return null;
    }

    private void answerLogin(String code) throws Exception {
        page().wxLogin(LEVEL_ONE);
        AppTestSupport.runUntil(() -> true);
        // Rebuilds the auth request from the sent extras, and its scope must ask for user info.
        SendAuth.Req req = new SendAuth.Req(sentToWeChat());
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        // The answer goes in through WXEntryActivity.onResp, as WeChat would deliver it, and the
        // last broadcast must be limited to this app's package.
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(main.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void mainScreenShowsTheSite() {
        assertEquals(GlobleConstant.home_url, shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(main.webView.canPullDown());
        main.webView.scrollTo(0, 40);
        assertFalse(main.webView.canPullDown());
        main.webView.setDefaultcanPullUp(false);
        assertFalse(main.webView.canPullUp());
    }

    @Test
    public void loginLoadsSendUrl2WithTheUser() throws Exception {
        answerLogin("code-1");
        AppTestSupport.runUntil(() -> shadowOf(main.webView).getLastLoadedUrl().startsWith("http://localhost:18080/index.html?from=wx"));
        String url = shadowOf(main.webView).getLastLoadedUrl();
        // The server's openid for a code is o followed by the hex of the code string's hashCode.
        // unionid, nickname and headimgurl are built from that openid and URL-encoded, with a
        // space as %20 and ':' and '/' as %3A and %2F.
        String openId = "o" + Integer.toHexString("code-1".hashCode());
        assertTrue(url, url.contains("&openid=" + openId + "&unionid=u" + openId + "&nickname=user%20" + openId
                + "&headimgurl=http%3A%2F%2Flocalhost%2F" + openId + ".png&"));
        assertTrue(url, url.contains("&orgId=1&code=c&navbarId=n&webIndexId=w"));
    }

    @Test
    public void loginTokenErrorShowsItsMessage() throws Exception {
        // An empty code makes the token step fail; its error text appears as a toast and the page
        // stays on home_url.
        answerLogin("");
        AppTestSupport.runUntil(() -> "invalid code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(GlobleConstant.home_url, shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void shareSendsTheWebPageOrShowsTheMessage() {
        page().wxShare("WXSceneTimeline", "http://localhost:18080/item/7");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), open.getComponent().getClassName());
        // wxShare first opens TransparentActivity, which sends the request and finishes itself.
        assertTrue(Robolectric.buildActivity(TransparentActivity.class, open).setup().get().isFinishing());
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The web page object carries the shared URL, while the title and description are fixed
        // strings.
        assertEquals("http://localhost:18080/item/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("此车", req.message.title);
        assertEquals(WXManagerConstant.shareContent, req.message.description);

        // An empty URL produces a toast and no intent to WeChat.
        page().wxShare("WXSceneSession", "");
        Robolectric.buildActivity(TransparentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("分享页面参数为空，分享失败", ShadowToast.getTextOfLatestToast());
        assertNull(sentToWeChat());

        // An unknown scene, here null, also produces a toast, and TransparentActivity still
        // finishes.
        page().wxShare(null, "http://localhost:18080/item/7");
        assertTrue(Robolectric.buildActivity(TransparentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().isFinishing());
        assertEquals("未知的分享类型，分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherCallsSendWhatTheyBuild() throws Exception {
        WXAPIManager manager = new WXAPIManager(main);
        assertTrue(manager.isWXAppInstalled());
        assertTrue(manager.checkWXTimelineSupported());
        // In a text share, the second ShareContent argument arrives as the WXTextObject text.
        assertTrue(manager.shareMethod(new ShareContent("t", "hello", null, null, 0,
                WXShareWay.WECHAT_SHARE_WAY_TEXT, SendMessageToWX.Req.WXSceneSession)));
        SendMessageToWX.Req text = new SendMessageToWX.Req(sentToWeChat());
        assertEquals("hello", ((WXTextObject) text.message.mediaObject).text);
        // A picture share is built from a resource id, and a non-empty thumbnail is made from that
        // image.
        assertTrue(manager.shareMethod(new ShareContent("t", "c", null, null, R.mipmap.ic_launcher,
                WXShareWay.WECHAT_SHARE_WAY_PICTURE, SendMessageToWX.Req.WXSceneFavorite)));
        SendMessageToWX.Req picture = new SendMessageToWX.Req(sentToWeChat());
        assertTrue(picture.message.mediaObject instanceof WXImageObject);
        assertTrue(picture.message.thumbData.length > 0);

        // Thumbnails and emoji are read from the image folder
        File png = new File(GlobleConstant.ImagePath, "thumb.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The thumbnail is named only by its file name and read from ImagePath, which is why
        // thumb.png is written there first.
        assertTrue(manager.shareMethod(new ShareContent("t", "c", "http://localhost:18080/", "thumb.png", 0,
                WXShareWay.WECHAT_SHARE_WAY_WEBPAGE, SendMessageToWX.Req.WXSceneSession)));
        assertTrue(new SendMessageToWX.Req(sentToWeChat()).message.thumbData.length > 0);
        assertTrue(manager.shareMethod(new ShareContent("t", "c", null, "thumb.png", 0,
                WXShareWay.WECHAT_SHARE_WAY_EMOJI, SendMessageToWX.Req.WXSceneSession)));
        // For an emoji, the full path in ImagePath is sent, not the image bytes.
        assertEquals(png.getPath(), ((WXEmojiObject) new SendMessageToWX.Req(sentToWeChat()).message.mediaObject).emojiPath);

        shadowOf(main.getPackageManager()).removePackage(WECHAT);
        // Once WeChat is removed, the check returns false and also shows a toast itself.
        assertFalse(manager.isWXAppInstalled());
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payIsSentAndItsAnswerReloadsThePage() throws Exception {
        // The page's JSON uses packageStr, which ends up in PayReq.packageValue.
        page().wxPay("{\"partnerid\":\"p1\",\"prepayid\":\"wx1\",\"packageStr\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}");
        AppTestSupport.runUntil(() -> true);
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat());
        assertEquals("p1", req.partnerId);
        assertEquals("wx1", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("s1", req.sign);

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
        // A successful pay answer must reload the page exactly once and then show a success toast.
        AppTestSupport.runUntil(() -> shadowOf(main.webView).getReloadInvocations() == 1);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
    }
}
