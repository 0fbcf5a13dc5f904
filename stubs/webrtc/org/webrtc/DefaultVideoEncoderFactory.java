// Stand-in for WebRTC's video encoder factory (see PeerConnection).
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8, boolean enableH264HighProfile) { }
}
