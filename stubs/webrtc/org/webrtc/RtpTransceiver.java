// Stand-in for a WebRTC RTP transceiver (see PeerConnection).
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }
    }

    private final RtpTransceiverDirection direction;

    /**
     * The direction never changes here, since this stub has no setDirection, unlike WebRTC's
     * transceiver.
     */
    RtpTransceiver(RtpTransceiverDirection direction) { this.direction = direction; }

    public RtpTransceiverDirection getDirection() { return direction; }
}
