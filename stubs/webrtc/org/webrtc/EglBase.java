/*
 * Stand-in for the org.webrtc library (WebRTC): the served one needs Android's native media engine
 * and EGL, which do not load on the JVM here. Plain Java, no media and no network.
 */
package org.webrtc;

/** Holds an inert rendering context; nothing is drawn. */
public class EglBase {
    public interface Context {}

    private final Context eglBaseContext = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }
}
