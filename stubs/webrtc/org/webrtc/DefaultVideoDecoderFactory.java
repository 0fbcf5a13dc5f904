// Stand-in for WebRTC's video decoder factory (see PeerConnection).
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) { }
}
