package com.netease.LSMediaRecord;

/**
 * While the preview is hidden, feeds the last preview frame back through onPreviewFrame at about
 * the target rate, so encoding goes on.
 */
final class BackgroundPreviewThread extends Thread {
    VideoCameraManager cameraManager;
    volatile boolean running = false;

    @Override
    public void run() {
        while (running) {
            // Read again on each loop, so a newer frame is picked up. A null frame skips the call.
            byte[] frame = cameraManager.lastFrame;
            if (frame != null) {
                cameraManager.onPreviewFrame(frame, cameraManager.camera);
            }
            try {
                // Integer division with a floor of 1 fps: fpsTarget 15 sleeps 66 ms, 0 sleeps 1000
                // ms. Processing time adds to each period.
                Thread.sleep(1000 / Math.max(1, cameraManager.fpsTarget));
            } catch (InterruptedException e) {
                // An interrupt ends the thread, just as clearing running does.
                return;
            }
        }
    }
}
