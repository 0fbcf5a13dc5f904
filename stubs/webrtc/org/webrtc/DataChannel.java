// Stand-in for a WebRTC data channel (see PeerConnection).
package org.webrtc;

public class DataChannel {
}
