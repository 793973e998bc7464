/*
 * Sets up a Robolectric device with two cameras and an AAC encoder, and records each message given
 * to `handler` as a code and payload pair. The pairs sit in two parallel lists, both guarded by
 * the lock on `codes`, so a test thread can poll them while another thread reports.
 */
package com.netease.LSMediaRecord;

import android.hardware.Camera;
import android.media.MediaFormat;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.List;

/** A device with two cameras and an AAC encoder, and the app's side of the messages. */
final class RecordingSupport {
    final List<Integer> codes = new ArrayList<>();
    final List<Object> payloads = new ArrayList<>();
    final lsMessageHandler handler = (msg, object) -> {
        synchronized (codes) {
            codes.add(msg);
            payloads.add(object);
        }
    };

    RecordingSupport() {
        // Ids 0 and 1 become facing values 0 and 1, which `Camera.CameraInfo` defines as back and
        // front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Input and output buffers are 8192 bytes each, and the codec copies its input to its
        // output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    boolean received(int code) {
        synchronized (codes) {
            return codes.contains(code);
        }
    }

    Object payload(int code) {
        synchronized (codes) {
            // This is the payload of the latest message with this code; a code that never arrived
            // gives index -1, and `get` then throws.
            return payloads.get(codes.lastIndexOf(code));
        }
    }
}
