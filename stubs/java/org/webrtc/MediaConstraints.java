// Stand-in for WebRTC's org.webrtc.MediaConstraints: the project passes only empty constraints.
package org.webrtc;

public class MediaConstraints {
  public MediaConstraints() {
  }
}
