/*
 * Runs one WebRTC voice or video call at a time. It creates the audio module, factory, peer
 * connection and local tracks, trades offers, answers and ICE candidates as JSON through a
 * Listener, and routes call audio through AudioManager. Public methods snapshot their arguments
 * and queue work on one daemon worker thread, so session state changes in submission order on that
 * thread. Each start bumps a generation counter, and WebRTC callbacks re-enter through
 * postSession, which drops them unless both the generation and the call id still match. stop, or
 * the next start, tears down through cleanupResources and restores the saved audio mode and
 * speaker state.
 */
package com.torvevo.ahu;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class WebRtcCallAudio {
    /**
     * sendSignal, onConnected, onFailed and onLocalVideoTrack are invoked on the worker thread;
     * onRemoteVideoTrack and onDiagnostic can also arrive directly on WebRTC or camera callback
     * threads.
     */
    public interface Listener {
        void sendSignal(JSONObject message);

        void onConnected();

        void onFailed(String reason);

        void onLocalVideoTrack(VideoTrack track);

        void onRemoteVideoTrack(VideoTrack track);

        void onDiagnostic(String stage, String detail);
    }

    /**
     * Process-wide guard, so PeerConnectionFactory.initialize runs once however many instances are
     * created; initialized is read and written only while holding this lock.
     */
    private static final Object INITIALIZE_LOCK = new Object();
    private static boolean initialized;

    private final Context context;
    private final Listener listener;
    /**
     * The single worker thread runs the steps of a call in submission order and holds every
     * PeerConnection, track and capturer change; the thread is a daemon, so queued work does not
     * keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "dl-webrtc-audio");
                    thread.setDaemon(true);
                    return thread;
                }
            }
    );
    /**
     * Remote candidates that arrive before a remote description is applied; setRemote's success
     * path flushes them in arrival order and clears the list, and cleanupResources clears it too.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    /**
     * These flags are atomic because the toggle methods and isConnected read and write them on
     * caller threads while the worker also uses them; compareAndSet in markConnected lets
     * onConnected fire once per call.
     */
    private final AtomicBoolean connected = new AtomicBoolean();
    /**
     * Set once by fail, so onFailed fires at most once per call even when ICE and peer-connection
     * states both report failure.
     */
    private final AtomicBoolean failureNotified = new AtomicBoolean();
    private final AtomicBoolean muted = new AtomicBoolean();
    private final AtomicBoolean speaker = new AtomicBoolean();
    /**
     * Starts true, so the first toggleCamera call disables the local video track.
     */
    private final AtomicBoolean cameraEnabled = new AtomicBoolean(true);

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudio;
    private VideoSource videoSource;
    private VideoTrack localVideo;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private EglBase.Context eglContext;
    private JavaAudioDeviceModule audioDeviceModule;
    private AudioDeviceCallback routeCallback;

    /**
     * An empty id means no live call: isCurrent rejects every callback while it is empty, and
     * cleanupResources resets it to empty.
     */
    private String callId = "";
    /**
     * Incremented only on the worker, by startInternal and by stop; callbacks capture the value
     * current when they were created and are ignored once it moves on.
     */
    private long generation;
    /**
     * Tells handleSignalInternal whether an incoming candidate can be applied at once or must wait
     * in pendingCandidates.
     */
    private boolean remoteDescriptionSet;
    private boolean videoCall;
    /**
     * Saved by setCommunicationMode and restored by cleanupResources; before any save they hold
     * MODE_NORMAL and speaker off, which is what a cleanup then restores.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private boolean previousSpeakerOn;
    /**
     * True only when the focus request was granted, so cleanupResources abandons focus only when
     * it holds it.
     */
    private boolean audioFocusHeld;

    public WebRtcCallAudio(Context context, Listener listener) {
        // The application context is kept, since system services and camera enumerators use it
        // long after the caller returns.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Voice-only shortcut: no video and no shared EGL context.
     */
    public void start(String callId, boolean isCaller, JSONArray iceServers) {
        start(callId, isCaller, iceServers, false, null);
    }

    public void start(
            String callId,
            boolean isCaller,
            JSONArray iceServers,
            boolean isVideoCall,
            EglBase.Context sharedEglContext
    ) {
        // A null call id becomes empty, which startInternal reports as a failure; the ICE servers
        // are turned into a string here, so the worker parses its own copy instead of sharing the
        // caller's JSONArray.
        final String finalCallId = callId == null ? "" : callId;
        final String serializedIceServers = iceServers == null ? "[]" : iceServers.toString();
        worker.execute(
                () -> startInternal(
                        finalCallId,
                        isCaller,
                        serializedIceServers,
                        isVideoCall,
                        sharedEglContext
                )
        );
    }

    private void startInternal(
            String callId,
            boolean isCaller,
            String serializedIceServers,
            boolean isVideoCall,
            EglBase.Context sharedEglContext
    ) {
        // The generation is bumped before the old session is released, so callbacks still queued
        // from the previous call fail isCurrent and are dropped.
        final long callGeneration = ++generation;
        // Besides releasing WebRTC objects, this clears callId and pending candidates and restores
        // the audio mode and route of the previous call.
        cleanupResources();
        connected.set(false);
        failureNotified.set(false);
        muted.set(false);
        speaker.set(true);
        cameraEnabled.set(true);
        videoCall = isVideoCall;
        eglContext = sharedEglContext;
        this.callId = callId;
        // This check comes after the cleanup and generation bump, so an empty id still ends the
        // previous call and reports exactly one failure for the new generation.
        if (callId.isEmpty()) {
            fail(callGeneration, "通话编号无效");
            return;
        }

        try {
            // Must run before any factory is built; after the first call it returns at once.
            ensureInitialized();
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // The hardware echo canceller and noise suppressor are enabled only when the device
            // reports them; the voice-communication source and attributes tie capture and playout
            // to call audio.
            audioDeviceModule = JavaAudioDeviceModule.builder(context)
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setUseHardwareAcousticEchoCanceler(
                            JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()
                    )
                    .setUseHardwareNoiseSuppressor(
                            JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()
                    )
                    .setUseLowLatency(true)
                    .setAudioAttributes(attributes)
                    .createAudioDeviceModule();

            PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory
                    .builder()
                    .setAudioDeviceModule(audioDeviceModule);
            // Hardware video codecs need the shared EGL context; for voice calls, or when no
            // context was given, the factory is built without explicit video codec factories.
            if (videoCall && eglContext != null) {
                factoryBuilder
                        .setVideoEncoderFactory(
                                new DefaultVideoEncoderFactory(eglContext, true, true)
                        )
                        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext));
            }
            factory = factoryBuilder.createPeerConnectionFactory();

            // Malformed JSON falls back to an empty list, which parseIceServers replaces with
            // public STUN servers.
            JSONArray servers;
            try {
                servers = new JSONArray(serializedIceServers);
            } catch (Exception ignored) {
                servers = new JSONArray();
            }
            PeerConnection.RTCConfiguration configuration =
                    new PeerConnection.RTCConfiguration(parseIceServers(servers));
            // Unified Plan semantics match the addTrack and addTransceiver calls used below;
            // continual gathering keeps sending new candidates as networks change, and a pool of 2
            // gathers candidates ahead of the first offer.
            configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            configuration.continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            configuration.audioJitterBufferFastAccelerate = true;
            configuration.enableDscp = true;
            configuration.iceCandidatePoolSize = 2;

            // The observer captures this call's generation and id, so every state change it posts
            // is checked against them later.
            peerConnection = factory.createPeerConnection(
                    configuration,
                    createObserver(callGeneration, callId)
            );
            if (peerConnection == null) {
                throw new IllegalStateException("Unable to create WebRTC connection");
            }
            diagnostic("peer_created", videoCall ? "video" : "voice");

            // Optional legacy constraints that ask the audio source for software echo
            // cancellation, gain control and noise suppression.
            MediaConstraints constraints = new MediaConstraints();
            constraints.optional.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "true")
            );
            constraints.optional.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "true")
            );
            constraints.optional.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "true")
            );
            audioSource = factory.createAudioSource(constraints);
            localAudio = factory.createAudioTrack("DL_AUDIO", audioSource);
            localAudio.setEnabled(true);
            // Audio and video are added under the same stream id, so the remote side can group
            // them into one stream.
            peerConnection.addTrack(localAudio, Collections.singletonList("DL_STREAM"));

            // A video call with no EGL context throws and the whole start fails; camera failures
            // instead fall back to receive-only video inside createLocalVideo.
            if (videoCall) {
                createLocalVideo(callGeneration);
            }

            // The audio mode is switched only after the tracks exist; applySpeaker(true) matches
            // the speaker flag that was reset to true above.
            setCommunicationMode();
            applySpeaker(true);

            // Only the caller creates an offer; the callee waits for an offer in
            // handleSignalInternal and answers from setRemote's success path.
            if (isCaller) {
                createOffer(callGeneration, callId);
            }
        } catch (Throwable error) {
            diagnostic(
                    "start_failed",
                    error.getClass().getSimpleName() + ":" + error.getMessage()
            );
            fail(
                    callGeneration,
                    videoCall ? "无法启动视频通话" : "无法启动通话音频"
            );
        }
    }

    /**
     * Probes Camera2 first and falls back to Camera1, treating any exception from either probe as
     * no camera.
     */
    private boolean hasUsableCameraDevice() {
        try {
            if (Camera2Enumerator.isSupported(context)) {
                Camera2Enumerator enumerator = new Camera2Enumerator(context);
                if (enumerator.getDeviceNames().length > 0) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Camera1Enumerator enumerator = new Camera1Enumerator(true);
            return enumerator.getDeviceNames().length > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries each camera of each enumerator in turn, front-facing ones first, and keeps the first
     * camera whose capture starts; if none does, it adds a receive-only video transceiver so the
     * peer's video can still arrive. It throws when no EGL context was supplied, or when setup
     * outside the per-camera try fails.
     */
    private void createLocalVideo(long callGeneration) throws Exception {
        EglBase.Context sharedContext = eglContext;
        if (sharedContext == null) {
            throw new IllegalStateException("Missing EGL context");
        }
        // false marks the source as camera video rather than a screencast.
        videoSource = factory.createVideoSource(false);
        List<CameraEnumerator> enumerators = new ArrayList<>();
        if (Camera2Enumerator.isSupported(context)) {
            enumerators.add(new Camera2Enumerator(context));
        }
        // Camera1 is always added after Camera2, so every device name gets a second chance through
        // the older API; true asks it to capture to textures.
        enumerators.add(new Camera1Enumerator(true));

        Throwable lastFailure = null;
        for (CameraEnumerator enumerator : enumerators) {
            // Front-facing cameras first, then the remaining ones
            List<String> deviceNames = new ArrayList<>();
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name)) deviceNames.add(name);
            }
            // The contains check keeps front-facing cameras from being listed twice.
            for (String name : enumerator.getDeviceNames()) {
                if (!deviceNames.contains(name)) deviceNames.add(name);
            }

            for (String cameraName : deviceNames) {
                CameraVideoCapturer capturer = null;
                SurfaceTextureHelper textureHelper = null;
                try {
                    capturer = enumerator.createCapturer(
                            cameraName,
                            new CameraVideoCapturer.CameraEventsHandler() {
                                @Override
                                public void onCameraError(String error) {
                                    diagnostic("camera_error", cameraName + ": " + error);
                                    // Camera events arrive on a camera thread, so the track change
                                    // is posted to the worker, which owns localVideo; the track
                                    // may still be null if the error comes before it is created.
                                    worker.execute(() -> {
                                        if (localVideo != null) localVideo.setEnabled(false);
                                    });
                                }
                                @Override
                                public void onCameraDisconnected() {
                                    diagnostic("camera_disconnected", cameraName);
                                    worker.execute(() -> {
                                        if (localVideo != null) localVideo.setEnabled(false);
                                    });
                                }
                                // A frozen camera is only reported; the track stays enabled.
                                @Override
                                public void onCameraFreezed(String error) {
                                    diagnostic("camera_frozen", cameraName + ": " + error);
                                }
                                @Override public void onCameraOpening(String cameraName) {
                                    diagnostic("camera_opening", cameraName);
                                }
                                @Override public void onFirstFrameAvailable() {
                                    diagnostic("camera_first_frame", cameraName);
                                }
                                @Override public void onCameraClosed() {
                                    diagnostic("camera_closed", cameraName);
                                }
                            }
                    );
                    // A null capturer skips that name without recording a failure, so lastFailure
                    // can stay null and the later diagnostic reads no_camera_reported.
                    if (capturer == null) continue;

                    // Each attempt gets its own texture helper on the shared EGL context, released
                    // in the catch block if that attempt fails.
                    textureHelper = SurfaceTextureHelper.create("dl-camera", sharedContext);
                    capturer.initialize(
                            textureHelper,
                            context,
                            videoSource.getCapturerObserver()
                    );
                    // Capture is requested at 640x360 and 20 frames per second; problems that
                    // appear after this call returns arrive through the events handler above, not
                    // through the catch block.
                    capturer.startCapture(640, 360, 20);
                    // Stored only after capture has started, so cleanupResources stops and
                    // releases exactly the capturer and helper that are in use.
                    videoCapturer = capturer;
                    surfaceTextureHelper = textureHelper;
                    diagnostic(
                            "camera_started",
                            enumerator.getClass().getSimpleName() + ":" + cameraName
                                    + ":640x360@20"
                    );

                    localVideo = factory.createVideoTrack("DL_VIDEO", videoSource);
                    localVideo.setEnabled(true);
                    peerConnection.addTrack(
                            localVideo,
                            Collections.singletonList("DL_STREAM")
                    );
                    // Hands the local track to the listener for preview; the return stops the
                    // search at the first working camera.
                    listener.onLocalVideoTrack(localVideo);
                    return;
                } catch (Throwable error) {
                    // The error of the most recent failed attempt is kept for the
                    // camera_unavailable diagnostic, and this attempt's capturer and helper are
                    // released before the next name is tried.
                    lastFailure = error;
                    diagnostic(
                            "camera_attempt_failed",
                            enumerator.getClass().getSimpleName() + ":" + cameraName
                                    + ":" + error.getClass().getSimpleName()
                    );
                    if (capturer != null) {
                        try { capturer.stopCapture(); } catch (Throwable ignored) {}
                        try { capturer.dispose(); } catch (Throwable ignored) {}
                    }
                    if (textureHelper != null) {
                        try { textureHelper.dispose(); } catch (Throwable ignored) {}
                    }
                }
            }
        }

        diagnostic(
                "camera_unavailable",
                lastFailure == null
                        ? "no_camera_reported"
                        : lastFailure.getClass().getSimpleName() + ":" + lastFailure.getMessage()
        );
        // The unused source is released and nulled, so cleanupResources does not release it a
        // second time.
        if (videoSource != null) {
            try { videoSource.dispose(); } catch (Throwable ignored) {}
            videoSource = null;
        }
        // No camera: still receive the peer's video while audio stays two-way
        peerConnection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                        Collections.singletonList("DL_STREAM")
                )
        );
        diagnostic("camera_fallback", "recv_only_video_with_two_way_audio");
    }

    /**
     * Reads entries shaped like {urls, username, credential}, where urls is an array or a single
     * string; non-object entries and entries with no non-empty URL are skipped. Example:
     * [{"urls":"turn:a","username":"u","credential":"p"}, 5] yields one server with credentials,
     * and the 5 is ignored.
     */
    private List<PeerConnection.IceServer> parseIceServers(JSONArray servers) {
        List<PeerConnection.IceServer> result = new ArrayList<>();
        if (servers != null) {
            for (int index = 0; index < servers.length(); index += 1) {
                JSONObject item = servers.optJSONObject(index);
                if (item == null) continue;
                JSONArray urlArray = item.optJSONArray("urls");
                List<String> urls = new ArrayList<>();
                if (urlArray != null) {
                    for (int urlIndex = 0; urlIndex < urlArray.length(); urlIndex += 1) {
                        // Empty strings are dropped; optString turns a non-string element into its
                        // text form.
                        if (!urlArray.optString(urlIndex).isEmpty()) {
                            urls.add(urlArray.optString(urlIndex));
                        }
                    }
                } else if (!item.optString("urls").isEmpty()) {
                    urls.add(item.optString("urls"));
                }
                if (urls.isEmpty()) continue;

                PeerConnection.IceServer.Builder builder =
                        PeerConnection.IceServer.builder(urls);
                // Username and credential are set only when non-empty, so servers without
                // credentials stay unauthenticated.
                if (!item.optString("username").isEmpty()) {
                    builder.setUsername(item.optString("username"));
                }
                if (!item.optString("credential").isEmpty()) {
                    builder.setPassword(item.optString("credential"));
                }
                result.add(builder.createIceServer());
            }
        }
        // When nothing usable remains, including null or empty input, two public STUN servers are
        // used so server-reflexive candidates can still be gathered.
        if (result.isEmpty()) {
            result.add(
                    PeerConnection.IceServer
                            .builder("stun:stun.l.google.com:19302")
                            .createIceServer()
            );
            result.add(
                    PeerConnection.IceServer
                            .builder("stun:stun1.l.google.com:19302")
                            .createIceServer()
            );
        }
        return result;
    }

    /**
     * The message is turned into a string so the worker parses a private copy; malformed input and
     * any exception during handling are dropped silently.
     */
    public void handleSignal(JSONObject message) {
        if (message == null) return;
        final String serialized = message.toString();
        worker.execute(
                () -> {
                    try {
                        handleSignalInternal(new JSONObject(serialized));
                    } catch (Exception ignored) {
                    }
                }
        );
    }

    private void handleSignalInternal(JSONObject message) {
        PeerConnection connection = peerConnection;
        // Signals for another call id, or signals arriving while no connection exists, are
        // ignored.
        if (connection == null || !callId.equals(message.optString("callId"))) return;
        // Read on the worker, so the SDP observers created below belong to the generation that is
        // live now.
        long callGeneration = generation;
        String sessionCallId = callId;
        String signalType = message.optString("signalType");
        if ("offer".equals(signalType)) {
            setRemote(
                    callGeneration,
                    sessionCallId,
                    new SessionDescription(
                            SessionDescription.Type.OFFER,
                            message.optString("sdp")
                    ),
                    true
            );
            return;
        }
        if ("answer".equals(signalType)) {
            setRemote(
                    callGeneration,
                    sessionCallId,
                    new SessionDescription(
                            SessionDescription.Type.ANSWER,
                            message.optString("sdp")
                    ),
                    false
            );
            return;
        }
        if ("candidate".equals(signalType)) {
            // A missing sdpMid stays null and a missing sdpMLineIndex becomes 0 through optInt's
            // default.
            IceCandidate candidate = new IceCandidate(
                    message.optString("sdpMid", null),
                    message.optInt("sdpMLineIndex"),
                    message.optString("candidate")
            );
            // Candidates cannot be applied before a remote description, so they are queued until
            // setRemote succeeds.
            if (remoteDescriptionSet) {
                connection.addIceCandidate(candidate);
            } else {
                pendingCandidates.add(candidate);
            }
        }
    }

    /**
     * Success hops back to the worker to set the offer locally and send it; failure is reported
     * through postFailure; both are dropped if the call has moved on.
     */
    private void createOffer(long callGeneration, String expectedCallId) {
        PeerConnection connection = peerConnection;
        if (!isCurrent(callGeneration, expectedCallId) || connection == null) return;
        connection.createOffer(
                new SimpleSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription description) {
                        postSession(
                                callGeneration,
                                expectedCallId,
                                () -> setLocalAndSend(
                                        callGeneration,
                                        expectedCallId,
                                        description,
                                        "offer"
                                )
                        );
                    }

                    @Override
                    public void onCreateFailure(String error) {
                        postFailure(
                                callGeneration,
                                expectedCallId,
                                "创建通话邀请失败: " + error
                        );
                    }
                },
                offerConstraints()
        );
    }

    /**
     * Called only from setRemote after a remote offer has been applied; same success and failure
     * path as createOffer, sending an answer.
     */
    private void createAnswer(long callGeneration, String expectedCallId) {
        PeerConnection connection = peerConnection;
        if (!isCurrent(callGeneration, expectedCallId) || connection == null) return;
        connection.createAnswer(
                new SimpleSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription description) {
                        postSession(
                                callGeneration,
                                expectedCallId,
                                () -> setLocalAndSend(
                                        callGeneration,
                                        expectedCallId,
                                        description,
                                        "answer"
                                )
                        );
                    }

                    @Override
                    public void onCreateFailure(String error) {
                        postFailure(
                                callGeneration,
                                expectedCallId,
                                "创建通话应答失败: " + error
                        );
                    }
                },
                offerConstraints()
        );
    }

    /**
     * Used for both offers and answers: audio is always requested, video only for video calls.
     */
    private MediaConstraints offerConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
        );
        constraints.mandatory.add(
                new MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo",
                        videoCall ? "true" : "false"
                )
        );
        return constraints;
    }

    /**
     * The SDP is sent only after setLocalDescription succeeds, as a call_signal message whose
     * signalType is offer or answer; a JSON or listener exception turns into a call failure.
     */
    private void setLocalAndSend(
            long callGeneration,
            String expectedCallId,
            SessionDescription description,
            String type
    ) {
        PeerConnection connection = peerConnection;
        if (!isCurrent(callGeneration, expectedCallId) || connection == null) return;
        connection.setLocalDescription(
                new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        postSession(
                                callGeneration,
                                expectedCallId,
                                () -> {
                                    try {
                                        listener.sendSignal(
                                                new JSONObject()
                                                        .put("type", "call_signal")
                                                        .put("callId", expectedCallId)
                                                        .put("signalType", type)
                                                        .put("sdp", description.description)
                                        );
                                    } catch (Exception ignored) {
                                        fail(callGeneration, "发送通话协商失败");
                                    }
                                }
                        );
                    }

                    @Override
                    public void onSetFailure(String error) {
                        postFailure(
                                callGeneration,
                                expectedCallId,
                                "设置本地通话信息失败: " + error
                        );
                    }
                },
                description
        );
    }

    /**
     * A missing or empty SDP is ignored without any failure. On success the order matters: the
     * flag is set, queued candidates are applied in arrival order, and only then is an answer
     * created for an offer.
     */
    private void setRemote(
            long callGeneration,
            String expectedCallId,
            SessionDescription description,
            boolean shouldAnswer
    ) {
        PeerConnection connection = peerConnection;
        if (!isCurrent(callGeneration, expectedCallId)
                || connection == null
                || description.description == null
                || description.description.isEmpty()) {
            return;
        }
        connection.setRemoteDescription(
                new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        postSession(
                                callGeneration,
                                expectedCallId,
                                () -> {
                                    remoteDescriptionSet = true;
                                    // peerConnection is re-read here because this runs later on
                                    // the worker, after the connection field may have changed.
                                    for (IceCandidate candidate : pendingCandidates) {
                                        if (peerConnection != null) {
                                            peerConnection.addIceCandidate(candidate);
                                        }
                                    }
                                    pendingCandidates.clear();
                                    if (shouldAnswer) {
                                        createAnswer(callGeneration, expectedCallId);
                                    }
                                }
                        );
                    }

                    @Override
                    public void onSetFailure(String error) {
                        postFailure(
                                callGeneration,
                                expectedCallId,
                                "设置远端通话信息失败: " + error
                        );
                    }
                },
                description
        );
    }

    /**
     * Callbacks arrive on WebRTC threads; state changes are posted to the worker through
     * postSession with the generation and call id this observer was created for.
     */
    private PeerConnection.Observer createObserver(long callGeneration, String expectedCallId) {
        return new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState state) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                diagnostic("ice_state", state.name());
                // Either the ICE state or the peer-connection state may report a connection first;
                // compareAndSet in markConnected lets onConnected fire only once.
                if (state == PeerConnection.IceConnectionState.CONNECTED
                        || state == PeerConnection.IceConnectionState.COMPLETED) {
                    postSession(
                            callGeneration,
                            expectedCallId,
                            () -> markConnected(callGeneration)
                    );
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    postFailure(
                            callGeneration,
                            expectedCallId,
                            videoCall ? "视频连接失败" : "网络无法建立语音通道"
                    );
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // Each local candidate is sent to the peer as its own candidate signal as soon as
                // it is gathered.
                postSession(
                        callGeneration,
                        expectedCallId,
                        () -> {
                            try {
                                listener.sendSignal(
                                        new JSONObject()
                                                .put("type", "call_signal")
                                                .put("callId", expectedCallId)
                                                .put("signalType", "candidate")
                                                .put("sdpMid", candidate.sdpMid)
                                                .put("sdpMLineIndex", candidate.sdpMLineIndex)
                                                .put("candidate", candidate.sdp)
                                );
                            } catch (Exception ignored) {
                                fail(callGeneration, "发送网络候选地址失败");
                            }
                        }
                );
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            @Override
            public void onAddStream(MediaStream stream) {
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
            }

            @Override
            public void onDataChannel(DataChannel channel) {
            }

            @Override
            public void onRenegotiationNeeded() {
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                diagnostic("peer_state", state.name());
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    postSession(
                            callGeneration,
                            expectedCallId,
                            () -> markConnected(callGeneration)
                    );
                } else if (state == PeerConnection.PeerConnectionState.FAILED) {
                    postFailure(
                            callGeneration,
                            expectedCallId,
                            videoCall ? "视频连接失败" : "语音连接失败"
                    );
                }
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                // Remote audio is enabled for playout; remote video is enabled and handed to the
                // listener directly on this callback thread.
                if (receiver == null || receiver.track() == null) return;
                MediaStreamTrack track = receiver.track();
                if (track instanceof AudioTrack) {
                    ((AudioTrack) track).setEnabled(true);
                } else if (track instanceof VideoTrack) {
                    diagnostic("remote_video_track", track.id());
                    VideoTrack remoteTrack = (VideoTrack) track;
                    remoteTrack.setEnabled(true);
                    listener.onRemoteVideoTrack(remoteTrack);
                }
            }
        };
    }

    /**
     * The isCurrent check runs on the worker when the task executes, not when it is posted, so
     * anything queued before a stop or a restart is discarded.
     */
    private void postSession(long callGeneration, String expectedCallId, Runnable action) {
        worker.execute(() -> {
            if (isCurrent(callGeneration, expectedCallId)) action.run();
        });
    }

    private void postFailure(long callGeneration, String expectedCallId, String reason) {
        postSession(callGeneration, expectedCallId, () -> fail(callGeneration, reason));
    }

    /**
     * Example: a callback created with generation 3 for call "a" is rejected once stop raises
     * generation to 4, or once cleanupResources empties callId.
     */
    private boolean isCurrent(long callGeneration, String expectedCallId) {
        return callGeneration == generation
                && !callId.isEmpty()
                && callId.equals(expectedCallId);
    }

    /**
     * Only the generation is checked here; the call id check already happened in postSession.
     */
    private void markConnected(long callGeneration) {
        if (callGeneration != generation) return;
        if (connected.compareAndSet(false, true)) {
            diagnostic("connected", videoCall ? "video" : "voice");
            listener.onConnected();
        }
    }

    /**
     * Only the generation is checked, so startInternal can report an empty call id, which
     * isCurrent would reject.
     */
    private void fail(long callGeneration, String reason) {
        if (callGeneration != generation) return;
        if (failureNotified.compareAndSet(false, true)) {
            diagnostic("failed", reason);
            listener.onFailed(reason);
        }
    }

    /**
     * Null stage and detail become empty strings, and listener exceptions are swallowed so
     * diagnostics cannot break the WebRTC or camera callbacks that send them.
     */
    private void diagnostic(String stage, String detail) {
        try {
            listener.onDiagnostic(stage == null ? "" : stage, detail == null ? "" : detail);
        } catch (Throwable ignored) {
        }
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Flips the flag at once and returns the new value; the worker then disables the track and
     * mutes the device microphone. Without a call the flag still flips, but startInternal resets
     * it, so it does not carry into the next call.
     */
    public boolean toggleMute() {
        boolean nextValue = !muted.get();
        muted.set(nextValue);
        worker.execute(() -> {
            if (localAudio != null) localAudio.setEnabled(!nextValue);
            if (audioDeviceModule != null) audioDeviceModule.setMicrophoneMute(nextValue);
        });
        return nextValue;
    }

    /**
     * The new route is applied on the worker through applySpeaker, where an attached headset or
     * external device still wins over this choice.
     */
    public boolean toggleSpeaker() {
        boolean nextValue = !speaker.get();
        speaker.set(nextValue);
        worker.execute(() -> applySpeaker(nextValue));
        return nextValue;
    }

    /**
     * Only the local track is disabled; the capturer keeps running, so enabling the track again
     * resumes video without reopening the camera.
     */
    public boolean toggleCamera() {
        boolean nextValue = !cameraEnabled.get();
        cameraEnabled.set(nextValue);
        worker.execute(() -> {
            if (localVideo != null) localVideo.setEnabled(nextValue);
        });
        return nextValue;
    }

    /**
     * Does nothing when no camera capturer is active; the switch result is not reported because no
     * handler is passed.
     */
    public void switchCamera() {
        worker.execute(() -> {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        });
    }

    /**
     * The flags reset immediately on the caller's thread. Tasks already queued still run against
     * the old call until the queued generation bump and cleanup run, so connected is cleared again
     * after the bump.
     */
    public void stop() {
        connected.set(false);
        failureNotified.set(false);
        muted.set(false);
        speaker.set(true);
        cameraEnabled.set(true);
        worker.execute(() -> {
            generation += 1;
            connected.set(false);
            cleanupResources();
        });
    }

    /**
     * Each step is null-checked and wrapped, so one release failure does not stop the rest, and
     * calling it with nothing allocated is harmless. The connection is closed before the tracks
     * and sources it sends, the capturer is stopped before its track, source and texture helper
     * are released, and the factory goes before the audio module it was built with.
     */
    private void cleanupResources() {
        remoteDescriptionSet = false;
        pendingCandidates.clear();
        callId = "";

        if (peerConnection != null) {
            try {
                peerConnection.close();
                peerConnection.dispose();
            } catch (Throwable ignored) {
            }
        }
        if (localAudio != null) {
            try {
                localAudio.dispose();
            } catch (Throwable ignored) {
            }
        }
        if (videoCapturer != null) {
            try { videoCapturer.stopCapture(); } catch (Throwable ignored) {}
            try { videoCapturer.dispose(); } catch (Throwable ignored) {}
        }
        if (localVideo != null) {
            try { localVideo.dispose(); } catch (Throwable ignored) {}
        }
        if (videoSource != null) {
            try { videoSource.dispose(); } catch (Throwable ignored) {}
        }
        if (surfaceTextureHelper != null) {
            try { surfaceTextureHelper.dispose(); } catch (Throwable ignored) {}
        }
        if (audioSource != null) {
            try {
                audioSource.dispose();
            } catch (Throwable ignored) {
            }
        }
        if (factory != null) {
            try {
                factory.dispose();
            } catch (Throwable ignored) {
            }
        }
        if (audioDeviceModule != null) {
            try {
                audioDeviceModule.release();
            } catch (Throwable ignored) {
            }
        }

        peerConnection = null;
        localAudio = null;
        videoCapturer = null;
        localVideo = null;
        videoSource = null;
        surfaceTextureHelper = null;
        videoCall = false;
        eglContext = null;
        audioSource = null;
        factory = null;
        audioDeviceModule = null;

        // Audio focus is abandoned only if it was granted, the route listener is removed so device
        // events stop re-routing, any forced device is cleared, and the saved speaker state and
        // mode are put back.
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            try {
                if (audioFocusHeld) audioManager.abandonAudioFocus(null);
                if (routeCallback != null) {
                    audioManager.unregisterAudioDeviceCallback(routeCallback);
                    routeCallback = null;
                }
                // Android 12 and later select the communication device through
                // clearCommunicationDevice; older releases undo the route with the Bluetooth SCO
                // calls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice();
                } else {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
                audioManager.setSpeakerphoneOn(previousSpeakerOn);
                audioManager.setMode(previousAudioMode);
            } catch (Throwable ignored) {
            }
        }
        audioFocusHeld = false;
    }

    /**
     * On Android 12 and later, the first available headset, USB, Bluetooth or hearing-aid device
     * that accepts selection wins; otherwise the built-in speaker or earpiece is chosen from
     * enabled, and if that fails the choice is cleared and setSpeakerphoneOn is used. Example:
     * enabled true with a Bluetooth SCO headset selects the headset and turns the speakerphone
     * off. Errors leave the route unchanged.
     */
    @SuppressWarnings("deprecation")
    private void applySpeaker(boolean enabled) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // An attached headset or external device takes priority over the built-in route
                for (AudioDeviceInfo device :
                        audioManager.getAvailableCommunicationDevices()) {
                    int type = device.getType();
                    if ((type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || type == AudioDeviceInfo.TYPE_USB_DEVICE
                            || type == AudioDeviceInfo.TYPE_USB_ACCESSORY
                            || type == AudioDeviceInfo.TYPE_USB_HEADSET
                            || type == AudioDeviceInfo.TYPE_HEARING_AID
                            || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                            || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
                            && audioManager.setCommunicationDevice(device)) {
                        audioManager.setSpeakerphoneOn(false);
                        return;
                    }
                }
                int targetType = enabled
                        ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                for (AudioDeviceInfo device :
                        audioManager.getAvailableCommunicationDevices()) {
                    if (device.getType() == targetType) {
                        if (audioManager.setCommunicationDevice(device)) {
                            return;
                        }
                        // Only the first device of the target type is tried before the fallback
                        // below.
                        break;
                    }
                }
                audioManager.clearCommunicationDevice();
                audioManager.setSpeakerphoneOn(enabled);
                return;
            }
            // Before Android 12, a wired or SCO headset turns the speakerphone off whatever the
            // speaker flag says.
            if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn()) {
                audioManager.setSpeakerphoneOn(false);
            } else if (audioManager.isBluetoothA2dpOn()) {
                // A headset that only reports A2DP is moved to SCO, the profile that carries call
                // audio in both directions.
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setSpeakerphoneOn(enabled);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Saves the current mode and speaker state before changing them; since cleanupResources runs
     * first on each start, the saved values are the ones it just restored. Requests transient
     * voice-call focus, switches to MODE_IN_COMMUNICATION, registers the route listener once and
     * applies the speaker flag.
     */
    @SuppressWarnings("deprecation")
    private void setCommunicationMode() {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        try {
            previousAudioMode = audioManager.getMode();
            previousSpeakerOn = audioManager.isSpeakerphoneOn();
            audioFocusHeld = audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (routeCallback == null) {
                routeCallback = new RouteCallback(this);
                // With a null handler the device callbacks run on the main looper, so
                // refreshAudioRoute re-routes there rather than on the worker.
                audioManager.registerAudioDeviceCallback(routeCallback, null);
            }
            applySpeaker(speaker.get());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Public so RouteCallback can call it; it re-applies the current speaker choice on the
     * caller's thread.
     */
    public void refreshAudioRoute() {
        applySpeaker(speaker.get());
    }

    private void ensureInitialized() {
        synchronized (INITIALIZE_LOCK) {
            if (initialized) return;
            // The field trial asks WebRTC to minimise audio resampling on mobile devices.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions
                            .builder(context)
                            .setFieldTrials("WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/")
                            .createInitializationOptions()
            );
            initialized = true;
        }
    }

    /**
     * No-op defaults, so each SDP callback site overrides only the success and failure methods it
     * needs.
     */
    private abstract static class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
