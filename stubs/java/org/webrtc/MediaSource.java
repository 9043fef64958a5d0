// Stand-in for WebRTC's org.webrtc.MediaSource: base of AudioSource and VideoSource. There is no
// native source behind it, so disposing frees nothing.
package org.webrtc;

public class MediaSource {
  MediaSource() {
  }

  public void dispose() {
  }
}
