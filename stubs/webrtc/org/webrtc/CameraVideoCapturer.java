// Stand-in for WebRTC's camera capturer (see PeerConnection): the device's front and back camera.
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String error);
        void onCameraDisconnected();
        void onCameraFreezed(String error);
        void onCameraOpening(String cameraName);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String error);
    }

    void switchCamera(CameraSwitchHandler handler);

    class Camera implements CameraVideoCapturer {
        private String name;
        private final CameraEventsHandler events;
        private boolean capturing;

        Camera(String name, CameraEventsHandler events) {
            this.name = name;
            this.events = events;
        }

        /**
         * initialize ignores the helper, context and observer in this stub, so no frames ever
         * reach the observer, whereas WebRTC's camera capturers hand captured frames to the
         * observer given here.
         */
        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { }

        @Override public void startCapture(int width, int height, int framerate) {
            capturing = true;
            if (events != null) {
                events.onCameraOpening(name);
                events.onFirstFrameAvailable();
            }
        }

        @Override public void stopCapture() {
            if (capturing && events != null) events.onCameraClosed();
            capturing = false;
        }

        @Override public void switchCamera(CameraSwitchHandler handler) {
            name = "front".equals(name) ? "back" : "front";
            if (handler != null) handler.onCameraSwitchDone("front".equals(name));
        }

        @Override public void dispose() { capturing = false; }
    }
}
