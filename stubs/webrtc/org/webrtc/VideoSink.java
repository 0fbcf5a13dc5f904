// Stand-in for WebRTC's video sink (see PeerConnection): no frames are produced.
package org.webrtc;

public interface VideoSink {
}
