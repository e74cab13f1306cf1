/*
 * Stand-in for the org.webrtc library (WebRTC): the served one needs Android's native media engine
 * and EGL, which do not load on the JVM here. Plain Java, no media and no network.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
