// Stand-in for WebRTC's Camera1 enumerator (see PeerConnection): a front and a back camera.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) { }

    @Override public String[] getDeviceNames() { return new String[] {"front", "back"}; }

    @Override public boolean isFrontFacing(String deviceName) { return "front".equals(deviceName); }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraVideoCapturer.Camera(deviceName, events);
    }
}
