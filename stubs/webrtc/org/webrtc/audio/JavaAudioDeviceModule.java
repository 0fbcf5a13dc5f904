// Stand-in for WebRTC's audio device module (see org.webrtc.PeerConnection): keeps the mute state.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

public class JavaAudioDeviceModule {
    public static Builder builder(Context context) { return new Builder(); }

    /**
     * Both checks always report unsupported here, and the builder setters ignore their arguments,
     * while WebRTC queries the device and applies them.
     */
    public static boolean isBuiltInAcousticEchoCancelerSupported() { return false; }

    public static boolean isBuiltInNoiseSuppressorSupported() { return false; }

    public static class Builder {
        public Builder setAudioSource(int source) { return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setUseLowLatency(boolean use) { return this; }
        public Builder setAudioAttributes(AudioAttributes attributes) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    private boolean microphoneMute;

    public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }

    public boolean isMicrophoneMuted() { return microphoneMute; }

    public void release() { }
}
