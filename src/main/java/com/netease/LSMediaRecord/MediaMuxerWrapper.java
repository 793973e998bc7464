/*
 * Wraps an MP4 MediaMuxer shared by several encoder tracks. Each track adds its format, calls
 * start(), writes samples and later calls stop(). The muxer itself starts only once every expected
 * track has called start(), and it is released at the last stop(). Sample timestamps come from the
 * monotonic clock at write time minus the total time spent paused, so pause() and resume() cut the
 * gap out of the file.
 */
package com.netease.LSMediaRecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 多媒体muxer
 */
public final class MediaMuxerWrapper {
    private String outputPath;
    private final MediaMuxer muxer;
    private int expectedTrackCount;
    private int startedCount;
    private boolean started;

    // pause bookkeeping
    private long pauseStartUs = 0L;
    private long resumeStartUs = 0L;
    private long totalPauseUs = 0L;
    private boolean paused = false;
    private boolean resumed = false;
    private long lastPresentationUs = 0L;


    /**
     * Any existing file at the path is deleted first, and a failure to create the muxer is
     * rethrown unchecked.
     */
    public MediaMuxerWrapper(final String output_path, int tracks) {
        final File file = new File(output_path);
        if (file.exists()) {
            file.delete();
        }

        outputPath = output_path;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (final IOException e) {
            throw new RuntimeException("MediaMuxer creation failed", e);
        }
        expectedTrackCount = tracks;
        startedCount = 0;
        started = false;

        // reset pause marks
        pauseStartUs = 0L;
        resumeStartUs = 0L;
        totalPauseUs = 0L;
        paused = false;
        resumed = false;
    }


    public int addTrack(final MediaFormat format) {
        if (started)
            throw new IllegalStateException("muxer already started");
        final int trackIx = muxer.addTrack(format);
        lsLogUtil.instance().i("MediaMuxerWrapper", "addTrack:trackNum=" + expectedTrackCount
                + ",trackIx=" + trackIx + ",format=" + format);
        return trackIx;
    }
    public void writeSampleData(final int trackIndex, final ByteBuffer byteBuf,
                                final MediaCodec.BufferInfo bufferInfo) {
        // Samples are dropped until at least one track has called start().
        if (startedCount > 0) {
            long presentationUs = System.nanoTime() / 1000L;
            // A clock reading below the last written time is raised to equal it before the pause
            // total is subtracted; for example, 5,000 after 5,200 becomes 5,200.
            if (presentationUs < lastPresentationUs) {
                presentationUs += lastPresentationUs - presentationUs;
            }

            bufferInfo.presentationTimeUs = presentationUs - totalPauseUs;
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
            lastPresentationUs = bufferInfo.presentationTimeUs;
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }
    public boolean start() {
        lsLogUtil.instance().d("MediaMuxerWrapper", "start:");
        startedCount++;

        // With two tracks, the first call only counts and returns false, and the second starts the
        // muxer and returns true.
        if ((expectedTrackCount > 0) && (startedCount == expectedTrackCount)) {
            muxer.start();
            started = true;
            lsLogUtil.instance().v("MediaMuxerWrapper", "MediaMuxer started:");
        }
        return started;
    }

    public void stop() {
        lsLogUtil.instance().v("MediaMuxerWrapper", "stop:mStatredCount=" + startedCount);
        startedCount--;

        // The last stop() releases the muxer. One that never started (fewer start() calls than
        // tracks) has nothing to stop and is only released.
        if ((expectedTrackCount > 0) && (startedCount <= 0)) {

            if (started) {
                muxer.stop();
            }
            muxer.release();
            started = false;
            lsLogUtil.instance().v("MediaMuxerWrapper", "MediaMuxer stopped:");
        }
    }

    public void pause() {

        // A repeated pause() keeps the first mark, so the gap is measured from when pausing began.
        if (!paused) {
            pauseStartUs = System.nanoTime() / 1000L;
            paused = true;
            resumed = false;
            lsLogUtil.instance().i("MediaMuxerWrapper", "media muxer pause:pause time=" + pauseStartUs);
        }
    }

    public void resume() {

        if (paused && !resumed) {
            resumeStartUs = System.nanoTime() / 1000L;
            // Pausing at 1,000,000 µs and resuming at 3,500,000 µs adds 2,500,000 µs, which is
            // then taken off every later sample's timestamp.
            totalPauseUs += resumeStartUs - pauseStartUs;
            resumed = true;
            paused = false;
            lsLogUtil.instance().i("MediaMuxerWrapper", "media muxer resume:resume time=" + resumeStartUs
                    + ", total pause time=" + totalPauseUs);
        }
    }
}
