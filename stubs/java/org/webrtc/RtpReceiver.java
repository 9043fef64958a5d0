// Stand-in for WebRTC's org.webrtc.RtpReceiver: used only as a parameter type of
// PeerConnection.Observer.onAddTrack; no track is ever received here.
package org.webrtc;

public class RtpReceiver {
}
