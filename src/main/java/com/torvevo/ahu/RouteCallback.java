/*
 * Forwards every audio device added or removed event to its WebRtcCallAudio owner, which
 * re-applies the call's audio route with the current speaker choice.
 */
package com.torvevo.ahu;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

final class RouteCallback extends AudioDeviceCallback {
    private final WebRtcCallAudio owner;

    RouteCallback(WebRtcCallAudio owner) {
        this.owner = owner;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
        owner.refreshAudioRoute();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
        owner.refreshAudioRoute();
    }
}
