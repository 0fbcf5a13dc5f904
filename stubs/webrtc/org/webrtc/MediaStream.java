// Stand-in for a WebRTC media stream (see PeerConnection).
package org.webrtc;

public class MediaStream {
}
