// Stand-in for the WebRTC engine (its native code cannot load on the JVM): a peer connection that
// negotiates through real offer, answer and candidate exchange and reports connected once both
// descriptions and a remote candidate are in; no media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState state) { }
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            List<String> urls = new ArrayList<>();
            urls.add(url);
            return new Builder(urls);
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }
            public Builder setUsername(String value) { username = value; return this; }
            public Builder setPassword(String value) { password = value; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public boolean audioJitterBufferFastAccelerate;
        public boolean enableDscp;
        public int iceCandidatePoolSize;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final String sessionId = UUID.randomUUID().toString();
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-stand-in-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private boolean receiveVideo;
    private SessionDescription local;
    private SessionDescription remote;
    private int remoteCandidates;
    private PeerConnectionState state = PeerConnectionState.NEW;

    /**
     * The configuration is ignored here, so ICE servers and the other settings have no effect,
     * unlike WebRTC, which builds its ICE transport from them.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    /**
     * This stub returns nothing, while WebRTC's addTrack returns the RtpSender that carries the
     * track.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) receiveVideo = true;
        return new RtpTransceiver(init.direction);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (remote == null) sdpObserver.onCreateFailure("no remote offer");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            local = description;
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag " + sessionId));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            updateConnection();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            // Any text not starting with "v=0" fails here, and the rest is scanned only for
            // "m=audio" and "m=video" lines, each giving one onAddTrack with an empty stream
            // array.
            if (description.description == null || !description.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("invalid session description");
                return;
            }
            remote = description;
            sdpObserver.onSetSuccess();
            for (String line : description.description.split("\r\n")) {
                MediaStreamTrack track = line.startsWith("m=audio") ? new AudioTrack("remote-audio")
                        : line.startsWith("m=video") ? new VideoTrack("remote-video") : null;
                if (track != null) observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
            updateConnection();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
        signaling.execute(() -> {
            remoteCandidates++;
            updateConnection();
        });
        return true;
    }

    private String sdp() {
        StringBuilder text = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\n");
        text.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        boolean video = receiveVideo;
        for (MediaStreamTrack track : localTracks) video |= track instanceof VideoTrack;
        if (video) text.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
        return text.toString();
    }

    private void updateConnection() {
        // The state jumps straight from NEW to CONNECTED once both descriptions and at least one
        // remote candidate are set, with no checking stage, unlike WebRTC, which runs ICE
        // connectivity checks first.
        if (state != PeerConnectionState.NEW || local == null || remote == null || remoteCandidates == 0) return;
        state = PeerConnectionState.CONNECTED;
        observer.onSignalingChange(SignalingState.STABLE);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    public PeerConnectionState connectionState() { return state; }

    public void close() {
        signaling.execute(() -> {
            if (state == PeerConnectionState.CLOSED) return;
            state = PeerConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    /**
     * dispose only stops the signaling thread here and does not close the connection, unlike
     * WebRTC's dispose, which closes it first.
     */
    public void dispose() {
        signaling.shutdown();
    }
}
