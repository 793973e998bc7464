/*
 * Walks through a whole launch and reports what it sees rather than asserting anything. It starts
 * the StandInServer, builds WelcomeActivity from a launcher intent, reports that the permission
 * request has ended, ticks the countdown, accepts the agreement if it appears, and then builds
 * whichever activity was started next. For each screen, show prints the visible texts and renders
 * a 480x800 PNG under target/screens. NATIVE graphics mode is needed so that the drawing produces
 * real pixels.
 */
package com.cc.chiChaoKeJi.ciche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, with the stand-in servers running, lets the splash run its
 * course, accepts the agreement and prints each screen it reaches (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Request code 100 with empty arrays tells the activity that the request ended without
        // listing any grants.
        welcome.onRequestPermissionsResult(100, new String[0], new int[0]);
        TextView second = (TextView) welcome.findViewById(R.id.tv_second);
        String last = "";
        // This runs at most 30 one-second ticks and stops early once a dialog appears or the
        // splash finishes by itself.
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null && !welcome.isFinishing(); i++) {
            AppTestSupport.tick();
            // A screen is printed only when the seconds text changes, so each countdown value
            // gives one picture, for example countdown-2, countdown-1 and then countdown-0.
            if (!last.equals(second.getText().toString())) {
                last = second.getText().toString();
                show(welcome, welcome.getWindow().getDecorView(), "countdown-" + last);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            show(welcome, dialog.getWindow().getDecorView(), "agreement");
            dialog.findViewById(R.id.accept).performClick();
        }
        // next is null if the welcome screen started nothing, and then the next line throws.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(nextClass, next).setup().get();
        show(main, main.getWindow().getDecorView(), "main");
        AppTestSupport.stopServer();
    }

    /**
     * The texts are printed before any drawing is tried, so a screen still appears in the output
     * even when it cannot be rendered.
     */
    private static void show(Activity activity, View root, String name) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + " (" + name + "):" + texts);
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + name + ".png");
            // Creates target/screens on first use; mkdirs has no effect once the folder exists.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable cannotDraw) {
            System.out.println("  (no picture: " + cannotDraw + ")");
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // An invisible or gone view is skipped together with its whole subtree, even when its
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // A WebView shows no TextView text, so the last URL it was asked to load is printed
            // instead.
            texts.append("\n  [web page] ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
