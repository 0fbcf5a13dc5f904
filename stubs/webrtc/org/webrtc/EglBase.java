// Stand-in for WebRTC's EGL wrapper (see PeerConnection): nothing is rendered.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() { };
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() { }
        };
    }

    Context getEglBaseContext();

    void release();
}
