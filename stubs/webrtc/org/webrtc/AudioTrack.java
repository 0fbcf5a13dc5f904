// Stand-in for a WebRTC audio track (see PeerConnection).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}
