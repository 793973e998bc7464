/*
 * Exercises the player API under Robolectric with raw YUV4MPEG2 files written by the test. Frames
 * are drawn into a view subclass that records each frame's first data byte and its size. Tests
 * wait with `AppTestSupport.runUntil` and check brightness filtering, looping, playing several
 * URLs in turn, and an oversized stream that never plays. `tearDown` uninitialises the player
 * after each test.
 */
package com.netease.transcoding.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cc.chiChaoKeJi.ciche.AppTestSupport;
import com.netease.neliveplayer.NEMediaPlayer;
import com.netease.vcloud.video.render.NeteaseView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaPlayerAPI player = MediaPlayerAPI.getInstance();

    /** Keeps every frame drawn, with its size. */
    static class RecordingView extends NeteaseView {
        final List<int[]> frames = Collections.synchronizedList(new ArrayList<>());

        RecordingView(Context context) {
            super(context);
        }

        @Override
        public void draw(byte[] data, int width, int height) {
            super.draw(data, width, height);
            // `data[0]` is recorded so tests can compare it with the luma written into the file.
            frames.add(new int[]{data[0] & 0xff, width, height});
        }
    }

    /** A YUV4MPEG2 file of grey frames with the given luma, and a header comment. */
    private String y4m(String name, int width, int height, int frames, int luma, String comment) throws Exception {
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The header gives width, height, 25 fps, progressive frames, square pixels and 4:2:0
            // chroma; the X field carries the comment.
            out.write(("YUV4MPEG2 W" + width + " H" + height + " F25:1 Ip A1:1 C420jpeg X" + comment + "\n").getBytes("US-ASCII"));
            // A 4:2:0 frame is the luma plane plus half as much chroma, for example 64x48 gives
            // 3072 + 1536 = 4608 bytes.
            byte[] frame = new byte[width * height * 3 / 2];
            Arrays.fill(frame, 0, width * height, (byte) luma);
            // Chroma 128 is neutral, so the frames are plain grey at the given luma.
            Arrays.fill(frame, width * height, frame.length, (byte) 128);
            for (int i = 0; i < frames; i++) {
                out.write("FRAME\n".getBytes("US-ASCII"));
                out.write(frame);
            }
        }
        return file.getPath();
    }

    @After
    public void tearDown() {
        player.unInit();
    }

    @Test
    public void playsFilteredFramesAndLoopsASingleUrl() throws Exception {
        RecordingView view = new RecordingView(context);
        assertTrue(player.init(context, new String[]{y4m("a.y4m", 64, 48, 3, 100, "")}, view));
        // The test waits for the implementation's `effect` field to be set before changing
        // brightness.
        AppTestSupport.runUntil(() -> ((MediaPlayerImpl) player).effect != null);
        player.setBrightness(0.3f);
        assertTrue(player.start());
        AppTestSupport.runUntil(() -> view.frames.size() >= 7);
        // The first two frames keep the file's luma of 100, and from the third on the test expects
        // the raised brightness. Frame 6 falls in the file's third loop of 3 frames, so looping
        // keeps both filter and size.
        assertEquals(100, view.frames.get(0)[0]);
        assertEquals(100, view.frames.get(1)[0]);
        assertTrue(view.frames.get(2)[0] > 150);
        assertTrue(view.frames.get(6)[0] > 150);
        assertEquals(64, view.frames.get(6)[1]);
        assertEquals(48, view.frameHeight);
    }

    @Test
    public void severalUrlsPlayInTurn() throws Exception {
        RecordingView view = new RecordingView(context);
        assertTrue(player.init(context, new String[]{y4m("a.y4m", 64, 48, 2, 100, ""), y4m("b.y4m", 32, 24, 2, 60, "")}, view));
        assertTrue(player.start());
        AppTestSupport.runUntil(() -> view.frames.size() >= 6);
        List<Integer> widths = new ArrayList<>();
        for (int[] frame : view.frames.subList(0, 6)) {
            widths.add(frame[1]);
        }
        // Two frames from each file, then back to the first: 64, 64, 32, 32, 64, 64.
        assertEquals(Arrays.asList(64, 64, 32, 32, 64, 64), widths);
    }

    @Test
    public void anOversizedStreamCantStartAndNullArgumentsFail() throws Exception {
        RecordingView view = new RecordingView(context);
        // A null view makes `init` fail.
        assertFalse(player.init(context, new String[]{"x.y4m"}, null));
        // a header this long keeps the player preparing while start is called
        String longComment = new String(new char[1 << 20]).replace('\0', 'x');
        assertTrue(player.init(context, new String[]{y4m("big.y4m", 1920, 1080, 1, 100, longComment)}, view));
        assertTrue(player.start());
        // `runUntil` polls until `start` reports false for the 1920x1080 stream, and the next 200
        // ms must draw nothing.
        AppTestSupport.runUntil(() -> !player.start());
        Thread.sleep(200);
        assertTrue(view.frames.isEmpty());
        // a start that came before preparation doesn't play it either
        Field inner = MediaPlayerImpl.class.getDeclaredField("player");
        inner.setAccessible(true);
        Field playback = NEMediaPlayer.class.getDeclaredField("playback");
        playback.setAccessible(true);
        assertNull(playback.get(inner.get(player)));
    }
}
