// Stand-in for WebRTC's camera enumerator (see PeerConnection).
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();
    boolean isFrontFacing(String deviceName);
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events);
}
