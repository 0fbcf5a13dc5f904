// Stand-in for WebRTC's capturer observer (see PeerConnection).
package org.webrtc;

public interface CapturerObserver {
}
