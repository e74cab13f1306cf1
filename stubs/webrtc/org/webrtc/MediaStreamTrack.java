/*
 * Stand-in for the org.webrtc library (WebRTC): the served one needs Android's native media engine
 * and EGL, which do not load on the JVM here. Plain Java, no media and no network.
 */
package org.webrtc;

/** An inert track: it carries no media. */
public class MediaStreamTrack {
    public boolean setEnabled(boolean enable) {
        return true;
    }

    public void dispose() {}
}
