/*
 * Robolectric tests for the WelcomeActivity splash flow: launch from a launcher intent, the
 * permission request, the banner fetched from the StandInServer, a one-second countdown, the
 * agreement dialog and the step on to MainActivity. The helpers share one pattern: tick the main
 * looper a second at a time through AppTestSupport until a dialog, a banner bitmap or finishing
 * shows up. Tests that need the banner start the server, and the others leave it off; tearDown
 * stops it after every test. ShadowDialog keeps the latest dialog across launches within a test,
 * so the test with several launches resets it between them.
 */
package com.cc.chiChaoKeJi.ciche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.ciche.utils.SPUtils;
import com.cc.chiChaoKeJi.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The splash test compares the requested count with this array's length, and grantAll sends
     * exactly four grant results, one for each entry.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    /**
     * setup drives the activity through create, start and resume, which is where the permission
     * request is made.
     */
    private static ActivityController<WelcomeActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
    }

    private static void untilDialog() throws InterruptedException {
        AppTestSupport.runUntil(() -> {
            AppTestSupport.tick();
            return ShadowDialog.getLatestDialog() != null;
        });
    }

    private static Bitmap banner(WelcomeActivity activity) {
        // The cast assumes the banner view holds a BitmapDrawable whenever it holds a drawable at
        // all; null means no banner has been shown.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.banner_image)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private static void grantAll(WelcomeActivity activity) {
        // Each 0 is PackageManager.PERMISSION_GRANTED, and code 100 is the same request code
        // StartApp sends.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0, 0, 0});
    }

    /** Counts down to 0 over the banner, then leaves through the agreement dialog. */
    private static Dialog countDown(WelcomeActivity activity, List<String> shown) throws Exception {
        TextView tvSecond = (TextView) activity.findViewById(R.id.tv_second);
        // Waiting for the banner first means every tick counted below happens with the banner on
        // screen.
        AppTestSupport.runUntil(() -> banner(activity) != null);
        // The cap of 5 ends the loop even if no dialog appears; for a countdown from 3, the ticks
        // record 2, 1 and 0, and the dialog is up after the third.
        while (ShadowDialog.getLatestDialog() == null && shown.size() < 5) {
            AppTestSupport.tick();
            shown.add(tvSecond.getText().toString());
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startUpReadsConstantsAndMakesFolders() {
        // No launch is needed here, because all of these checks are made at application startup.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CrashApplication);
        assertEquals("http://localhost:18080/", GlobleConstant.BannerInfoUrl);
        assertEquals("com.cc.chiChaoKeJi.ciche", GlobleConstant.APPID);
        assertEquals("1", GlobleConstant.OrgId);
        assertTrue(new File(GlobleConstant.ImagePath).isDirectory());
        assertTrue(new File(GlobleConstant.LogPath).isDirectory());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void splashShowsBannerCountsDownAndAsksForPermissionsOnce() throws Exception {
        AppTestSupport.startServer();
        WelcomeActivity activity = launch().get();
        // All four permissions are asked for in a single request.
        assertEquals(PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        grantAll(activity);
        List<String> shown = new ArrayList<>();
        assertNotNull(countDown(activity, shown));
        assertEquals("[2, 1, 0]", shown.toString());
        String url = "http://localhost:18080/img/banner.png";
        // The banner URL is remembered in shared preferences under adPictureUrl, and the image is
        // saved by its last path segment, banner.png.
        assertEquals(url, SPUtils.get(activity, "adPictureUrl", ""));
        assertTrue(new File(GlobleConstant.ImagePath, "banner.png").isFile());

        // the same URL again: read back from the image folder, not downloaded
        File saved = new File(GlobleConstant.ImagePath, "banner.png");
        // The file is stamped with a known modification time; a second download would overwrite
        // the file and change that time, so the time staying the same proves the saved copy was
        // reused.
        assertTrue(saved.setLastModified(1000000000L));
        ActivityController<WelcomeActivity> second = launch();
        AppTestSupport.runUntil(() -> banner(second.get()) != null);
        assertEquals(1000000000L, saved.lastModified());
    }

    @Test
    public void skipEndsTheCountdownEarly() throws Exception {
        AppTestSupport.startServer();
        WelcomeActivity activity = launch().get();
        grantAll(activity);
        View skip = activity.findViewById(R.id.layout_skip);
        // Clicks skip only after the skip control is shown or the banner has arrived, so the click
        // lands during the countdown.
        AppTestSupport.runUntil(() -> skip.getVisibility() == View.VISIBLE || banner(activity) != null);
        skip.performClick();
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        // After a skip the seconds text is cleared rather than left showing a number.
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_second)).getText().toString());
    }

    @Test
    public void withoutTheBannerServerTheCountdownStillEnds() throws Exception {
        // With no server started the banner request fails, yet the flow must still reach the
        // dialog and show no banner.
        WelcomeActivity activity = launch().get();
        grantAll(activity);
        untilDialog();
        assertNull(banner(activity));
    }

    @Test
    public void withoutANetworkTheCountdownEndsAfterItsFirstTick() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WelcomeActivity activity = launch().get();
        grantAll(activity);
        AppTestSupport.tick();
        // After one tick the text reads 2 and the dialog is already showing, so without a network
        // the flow does not wait out the countdown.
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_second)).getText().toString());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backDuringTheCountdownEndsTheSplash() {
        ActivityController<WelcomeActivity> controller = launch();
        grantAll(controller.get());
        AppTestSupport.tick();
        controller.get().onBackPressed();
        // The activity is torn down after back is pressed, and the five further ticks would have
        // been enough to end a normal countdown.
        controller.pause().stop().destroy();
        for (int i = 0; i < 5; i++) {
            AppTestSupport.tick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        // The first call discards at most one start made before back was pressed; the second call
        // must find that no further activity was started.
        shadowOf(controller.get()).getNextStartedActivity();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void acceptStoresVersionAndOpensMainScreenRejectCloses() throws Exception {
        WelcomeActivity first = launch().get();
        grantAll(first);
        untilDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.reject).performClick();
        assertTrue(first.isFinishing());
        // Rejecting finishes the activity and leaves versionCode at its default of 0.
        assertEquals(0, SPUtils.get(first, "versionCode", 0));

        ShadowDialog.reset();
        WelcomeActivity second = launch().get();
        grantAll(second);
        untilDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // Accepting stores versionCode 1 and starts MainActivity.
        assertEquals(1, SPUtils.get(second, "versionCode", 0));

        ShadowDialog.reset();
        WelcomeActivity third = launch().get();
        grantAll(third);
        // With versionCode already stored, the third launch goes to MainActivity by itself and
        // never shows the dialog.
        AppTestSupport.runUntil(() -> {
            AppTestSupport.tick();
            return third.isFinishing();
        });
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementSpansOpenTheirPages() throws Exception {
        WelcomeActivity activity = launch().get();
        grantAll(activity);
        untilDialog();
        TextView agreement = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.user_agreement);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The agreement text must carry exactly four clickable spans, and each one is checked in
        // order.
        assertEquals(4, spans.length);
        String[] actions = {"one", "two", "three", "four"};
        for (int i = 0; i < spans.length; i++) {
            // Span i starts an intent whose action names its position; the page built from it
            // loads the extra link(i+1). For example, the third span gives action three and the
            // URL stored under link3.
            spans[i].onClick(agreement);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], intent.getAction());
            UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
            WebView webView = (WebView) page.findViewById(R.id.web_view);
            assertEquals(intent.getStringExtra("link" + (i + 1)), shadowOf(webView).getLastLoadedUrl());
        }
    }
}
