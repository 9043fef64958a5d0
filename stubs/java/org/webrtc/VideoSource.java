// Stand-in for WebRTC's org.webrtc.VideoSource: the source a VideoCapturer would feed (capturers do nothing here).
package org.webrtc;

public class VideoSource extends MediaSource {
  VideoSource() {
  }
}
