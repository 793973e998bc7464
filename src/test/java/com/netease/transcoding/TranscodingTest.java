/*
 * Runs the transcoding API end to end under Robolectric against media made with the `ffmpeg`
 * command-line tool, which has to be on the path. Each test builds its inputs in a temporary
 * folder and fills a `Job` with parameter objects. It then runs `VODProcess` or `snapShot` and
 * checks the return code. The output is checked through the native input-info call or through raw
 * pixels decoded by `ffmpeg`. The licence flag is set before each test and cleared after it, and
 * without the flag the calls return -1.
 */
package com.netease.transcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.license.LicenseVerifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TranscodingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final TranscodingAPI api = TranscodingAPI.getInstance();

    /** What a passed licence check would have set. */
    @Before
    public void passGate() {
        LicenseVerifier.Holder.INSTANCE.verified = true;
    }

    @After
    public void closeGate() {
        // The flag is cleared after every test, so it is true only between `passGate` and here.
        LicenseVerifier.Holder.INSTANCE.verified = false;
    }

    /**
     * Prepends quiet and overwrite options to the given arguments and returns whatever `ffmpeg`
     * writes to standard output. That is empty when it writes to a file, and raw pixels when the
     * output is "-".
     */
    static byte[] ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error", "-y"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is drained fully before `waitFor`, because a process that fills the pipe
        // would otherwise block and never exit.
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        // A failed `ffmpeg` run fails the test here instead of handing back partial bytes.
        assertEquals(0, process.waitFor());
        return out.toByteArray();
    }

    private String video(String name, String colour, int width, int height, int seconds) throws Exception {
        String path = new File(folder.getRoot(), name).getPath();
        // Encodes a solid colour at 10 fps plus a sine tone of the same length as H.264/yuv420p
        // with AAC. For example, gray 64x48 for 1 s gives 10 frames and 1 s of audio; `-shortest`
        // ends the file with the shorter stream.
        ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":s=" + width + "x" + height + ":r=10:d=" + seconds,
                "-f", "lavfi", "-i", "sine=d=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", path);
        return path;
    }

    /**
     * An output path relative to the working directory: TranscodingImpl makes the folders of an
     * absolute path from the working directory, which is the root on a device.
     */
    private String out(String name) {
        // The temporary folder's name keeps each test's outputs apart, for example
        // `target/transcoding/junit123/result.mp4`.
        return "target/transcoding/" + folder.getRoot().getName() + "/" + name;
    }

    private static TranscodingImpl.SInputFileInfo info(String file) {
        TranscodingImpl.SInputFileInfo info = new TranscodingImpl.SInputFileInfo();
        // The native call fills `info` and returns 0 on success, so an unreadable output fails
        // here.
        assertEquals(0, TranscodingNative.FfmpegTranscodingGetInputInfo(file, info));
        return info;
    }

    /** The first frame as rgb24. */
    private static byte[] firstFrame(String file) throws Exception {
        // rgb24 stores 3 bytes per pixel row by row, so the red byte of row r, column c is at `(r
        // * width + c) * 3`.
        return ffmpeg("-i", file, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    /** One job's parameters, "not used" until a test sets them. */
    private class Job {
        final TranscodingAPI.InputFilePara input = new TranscodingAPI.InputFilePara();
        final TranscodingAPI.WaterMarkPara waterMark = new TranscodingAPI.WaterMarkPara();
        final TranscodingAPI.CropPara crop = new TranscodingAPI.CropPara();
        final TranscodingAPI.ScalePara scale = new TranscodingAPI.ScalePara();
        final TranscodingAPI.FileCutPara cut = new TranscodingAPI.FileCutPara();
        final TranscodingAPI.ColourAdjustPara colour = new TranscodingAPI.ColourAdjustPara();
        final TranscodingAPI.TranscodePara transcode = new TranscodingAPI.TranscodePara();
        final TranscodingAPI.OutputFilePara output = new TranscodingAPI.OutputFilePara();

        /**
         * Every job gets a 400000 bit/s target and writes `result.mp4`, so a second job in the
         * same test must change the output path or it overwrites the first.
         */
        Job(String... inputs) {
            input.setInputMainFileArray(inputs);
            transcode.setOutBitrate(400000);
            output.setOutputFile(out("result.mp4"));
        }

        int run() {
            // Chartlet and mix-audio parameters are fresh defaults on each run; a test that needs
            // a mix calls `VODProcess` itself.
            return api.VODProcess(input, waterMark, new TranscodingAPI.ChartletPara(), crop, scale, cut,
                    new TranscodingAPI.MixAudioPara(), colour, transcode, output, RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void withoutTheLicenceNothingRuns() throws Exception {
        LicenseVerifier.Holder.INSTANCE.verified = false;
        // With the flag false, `init` fails, and both calls below return -1 without writing the
        // output.
        assertFalse(api.init(RuntimeEnvironment.getApplication(), "any-key"));
        Job job = new Job(video("a.mp4", "gray", 64, 48, 1));
        assertEquals(-1, job.run());
        assertEquals(-1, api.snapShot(new TranscodingAPI.SnapshotPara()));
        assertFalse(new File(job.output.getOutputFile()).exists());
    }

    @Test
    public void cropAndScaleGiveTheAskedSize() throws Exception {
        Job job = new Job(video("a.mp4", "gray", 160, 120, 1));
        // An 80x60 crop from x = 40 fits the 160x120 source, since 40 + 80 = 120 is at most 160;
        // the crop is then scaled to 40x30, and the audio must survive.
        job.crop.setCropTargetWidth(80);
        job.crop.setCropTargetHeight(60);
        job.crop.setxPos(40);
        job.scale.setScaleTargetWidth(40);
        job.scale.setScaleTargetHeight(30);
        assertEquals(0, job.run());
        TranscodingImpl.SInputFileInfo out = info(job.output.getOutputFile());
        assertEquals(40, out.iVideoWidth);
        assertEquals(30, out.iVideoHeight);
        assertEquals(1, out.iHaveAudio);
    }

    @Test
    public void cutGivesTheAskedLength() throws Exception {
        Job job = new Job(video("a.mp4", "gray", 64, 48, 4));
        // From a 4 s input, offset 1 and duration 2 should leave about 2000 ms, allowing 150 ms
        // for frame and audio-packet edges.
        job.cut.setOffset(1);
        job.cut.setDuration(2);
        assertEquals(0, job.run());
        assertEquals(2000, info(job.output.getOutputFile()).iDurationMS, 150);
    }

    @Test
    public void twoInputsConcatenate() throws Exception {
        // A 1 s 64x48 clip followed by a 2 s 96x48 clip should give about 3 s at the first input's
        // width of 64.
        Job job = new Job(video("a.mp4", "red", 64, 48, 1), video("b.mp4", "blue", 96, 48, 2));
        assertEquals(0, job.run());
        TranscodingImpl.SInputFileInfo out = info(job.output.getOutputFile());
        assertEquals(3000, out.iDurationMS, 200);
        assertEquals(64, out.iVideoWidth);

        // a crop of the whole frame after the concat
        Job cropped = new Job(job.input.getInputMainFileArray());
        cropped.crop.setCropTargetWidth(64);
        cropped.crop.setCropTargetHeight(48);
        cropped.output.setOutputFile(out("cropped.mp4"));
        assertEquals(0, cropped.run());
        assertEquals(64, info(cropped.output.getOutputFile()).iVideoWidth);
    }

    @Test
    public void waterMarkShowsInItsCorner() throws Exception {
        Job job = new Job(video("a.mp4", "black", 64, 48, 1));
        String mark = new File(folder.getRoot(), "mark.png").getPath();
        ffmpeg("-f", "lavfi", "-i", "color=c=white:s=16x16", "-frames:v", "1", mark);
        job.waterMark.setWaterMarkFile(mark);
        // The test expects mode 2 to put the 16x16 white mark at the bottom right. Pixel (row 40,
        // column 56) lies in the last 16 rows and columns of 64x48, at byte (40 * 64 + 56) * 3 =
        // 7848, while (row 8, column 8) stays black.
        job.waterMark.setWaterMarkMode(2);
        job.waterMark.setWaterMarkOffset(0);
        job.waterMark.setWaterMarkDuration(1);
        assertEquals(0, job.run());
        byte[] frame = firstFrame(job.output.getOutputFile());
        assertTrue((frame[(40 * 64 + 56) * 3] & 0xff) > 200);
        assertTrue((frame[(8 * 64 + 8) * 3] & 0xff) < 50);

        // after a crop the corner is the cropped frame's
        job.crop.setCropTargetWidth(32);
        job.crop.setCropTargetHeight(24);
        job.output.setOutputFile(out("cropped.mp4"));
        assertEquals(0, job.run());
        frame = firstFrame(job.output.getOutputFile());
        // In the 32x24 cropped frame, the bottom-right 16x16 spans rows 8 to 23 and columns 16 to
        // 31, so (row 20, column 28) is byte (20 * 32 + 28) * 3 = 2004.
        assertTrue((frame[(20 * 32 + 28) * 3] & 0xff) > 200);
    }

    @Test
    public void aShortSecondaryTrackIsMixedInRepeated() throws Exception {
        Job job = new Job(video("a.mp4", "gray", 64, 48, 2));
        String music = new File(folder.getRoot(), "music.m4a").getPath();
        ffmpeg("-f", "lavfi", "-i", "sine=f=880:d=0.5", "-c:a", "aac", music);
        TranscodingAPI.MixAudioPara mix = new TranscodingAPI.MixAudioPara();
        mix.setInputSecondaryFile(music);
        mix.setVolumeLevel(1);
        mix.setMixAudioVolumeLevel(1);
        // Passes its own `MixAudioPara` with a 0.5 s tone under a 2 s video; only the presence of
        // audio in the output is checked.
        assertEquals(0, api.VODProcess(job.input, job.waterMark, new TranscodingAPI.ChartletPara(), job.crop, job.scale,
                job.cut, mix, job.colour, job.transcode, job.output, RuntimeEnvironment.getApplication()));
        assertEquals(1, info(job.output.getOutputFile()).iHaveAudio);
    }

    @Test
    public void brightnessWithAScaleDarkensTheScaledFrames() throws Exception {
        // The 200x150 grey source is scaled to 120x90 with brightness -0.3, and both must apply
        // together.
        Job job = new Job(video("a.mp4", "gray", 200, 150, 1));
        job.scale.setScaleTargetWidth(120);
        job.scale.setScaleTargetHeight(90);
        job.colour.setBrightness(-0.3f);
        assertEquals(0, job.run());
        TranscodingImpl.SInputFileInfo out = info(job.output.getOutputFile());
        assertEquals(120, out.iVideoWidth);
        assertEquals(90, out.iVideoHeight);
        assertEquals(1, out.iHaveAudio);
        // This is the red byte of the input's top-left pixel; for grey, all three channels are
        // about equal.
        int before = firstFrame(job.input.getInputMainFileArray()[0])[0] & 0xff;
        byte[] frames = ffmpeg("-i", job.output.getOutputFile(), "-f", "rawvideo", "-pix_fmt", "gray", "-");
        // Gray output is one byte per pixel across all frames, so the last byte is the last
        // frame's bottom-right pixel, which must be more than 50 levels darker.
        int last = frames[frames.length - 1] & 0xff;
        assertTrue(before + " -> " + last, last < before - 50);
    }

    @Test
    public void snapshotSeriesIsSpacedByItsIntervalAtTheAskedSize() throws Exception {
        // the grey level rises a step with each frame, ten frames a second
        String clip = new File(folder.getRoot(), "steps.mp4").getPath();
        // `geq` sets frame N's luma to N * 5 at 10 fps, so second t shows luma 50t. `qp 0` encodes
        // losslessly, so each level stays distinct.
        ffmpeg("-f", "lavfi", "-i", "nullsrc=s=160x120:r=10:d=5,geq=lum='N*5':cb=128:cr=128",
                "-c:v", "libx264", "-qp", "0", "-pix_fmt", "yuv420p", clip);
        TranscodingAPI.SnapshotPara para = new TranscodingAPI.SnapshotPara();
        para.setInputFile(clip);
        para.setOutputFile(out("shots/shot.jpg"));
        para.setOffset(1);
        para.setInterval(1);
        // Offset 1, interval 1 and duration 3 ask for three 80x60 shots, taken at 1 s, 2 s and 3
        // s.
        para.setDuration(3);
        para.setPicWidth(80);
        para.setPicHeight(60);
        assertEquals(0, api.snapShot(para));
        File[] shots = new File(out("shots")).listFiles();
        // `listFiles` gives no order; sorting by path puts the shots in name order, which the loop
        // takes as time order.
        Arrays.sort(shots);
        assertEquals(3, shots.length);
        assertEquals(80, info(shots[0].getPath()).iVideoWidth);
        for (int i = 0; i < 3; i++) {
            int level = ffmpeg("-i", shots[i].getPath(), "-f", "rawvideo", "-pix_fmt", "gray", "-")[0] & 0xff;
            int atItsTime = ffmpeg("-ss", String.valueOf(i + 1), "-i", clip, "-frames:v", "1",
                    "-f", "rawvideo", "-pix_fmt", "gray", "-")[0] & 0xff;
            // Each shot is compared with the source frame that `ffmpeg` seeks to at the same
            // second, allowing 8 levels for JPEG loss.
            assertEquals(atItsTime, level, 8);
        }

        para.setPicWidth(320);
        // The test expects 31 when the asked width of 320 exceeds the 160-pixel source.
        assertEquals(31, api.snapShot(para));
    }

    @Test
    public void cropOutsideTheFrameReturns15AndLeavesNoFile() throws Exception {
        Job job = new Job(video("a.mp4", "gray", 64, 48, 1));
        // x = 40 plus width 32 reaches 72, past the 64-pixel frame, while the height of 32 fits
        // within 48.
        job.crop.setxPos(40);
        job.crop.setCropTargetWidth(32);
        job.crop.setCropTargetHeight(32);
        assertEquals(15, job.run());
        assertFalse(new File(job.output.getOutputFile()).exists());
    }

    @Test
    public void aJobThatThrowsLeavesTheNextOneFree() throws Exception {
        Job job = new Job(video("a.mp4", "gray", 64, 48, 1));
        try {
            // A null input throws out of `VODProcess`. The job that follows must still return 0
            // rather than the 1 a busy API gives.
            api.VODProcess(null, job.waterMark, new TranscodingAPI.ChartletPara(), job.crop, job.scale, job.cut,
                    new TranscodingAPI.MixAudioPara(), job.colour, job.transcode, job.output, RuntimeEnvironment.getApplication());
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(0, job.run());
    }

    @Test
    public void aSecondCallWhileRunningReturns1AndStopRemovesTheOutput() throws Exception {
        // A 60 s 640x480 input keeps the first job running long enough for the second call and the
        // stop.
        Job job = new Job(video("long.mp4", "gray", 640, 480, 60));
        List<int[]> progress = new ArrayList<>();
        job.transcode.setCallBack((current, total) -> progress.add(new int[]{current, total}));
        // The one-element array lets the thread hand back its result; `join` below makes the write
        // visible before `result[0]` is read.
        int[] result = new int[1];
        Thread first = new Thread(() -> result[0] = job.run());
        first.start();
        long deadline = System.currentTimeMillis() + 20000;
        while (progress.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The first progress report's total is 60 for the 60 s input.
        assertEquals(60, progress.get(0)[1]);
        // A second job started while the first runs returns 1 at once.
        assertEquals(1, new Job(job.input.getInputMainFileArray()).run());
        api.stopVODProcess();
        first.join();
        // The stopped job returns 11 and leaves no output file.
        assertEquals(11, result[0]);
        assertFalse(new File(job.output.getOutputFile()).exists());
    }
}
