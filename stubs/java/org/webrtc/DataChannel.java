// Stand-in for WebRTC's org.webrtc.DataChannel: used only as a parameter type of
// PeerConnection.Observer.onDataChannel; no data channel is ever opened here.
package org.webrtc;

public class DataChannel {
}
