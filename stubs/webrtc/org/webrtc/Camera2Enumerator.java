// Stand-in for WebRTC's Camera2 enumerator (see PeerConnection): reported unsupported, so the
// Camera1 stand-in serves.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) { super(true); }

    public static boolean isSupported(Context context) { return false; }
}
