/*
 * Stand-in for the org.webrtc library (WebRTC): the served one needs Android's native media engine
 * and EGL, which do not load on the JVM here. Plain Java, no media and no network.
 */
package org.webrtc;

/** Lists no cameras, so no capturer is ever made. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(android.content.Context context) {}

    public static boolean isSupported(android.content.Context context) {
        return false;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return false;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return null;
    }
}
