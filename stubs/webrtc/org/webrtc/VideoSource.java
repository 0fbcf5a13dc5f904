// Stand-in for a WebRTC video source (see PeerConnection).
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() { };

    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() { }
}
