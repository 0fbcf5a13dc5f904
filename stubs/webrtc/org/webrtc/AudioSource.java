// Stand-in for a WebRTC audio source (see PeerConnection).
package org.webrtc;

public class AudioSource {
    public void dispose() { }
}
