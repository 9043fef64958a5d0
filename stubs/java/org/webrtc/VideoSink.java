// Stand-in for WebRTC's org.webrtc.VideoSink: something a VideoTrack renders into. No frames are
// produced here (no camera, no decoder), so it declares no frame callback.
package org.webrtc;

public interface VideoSink {
}
