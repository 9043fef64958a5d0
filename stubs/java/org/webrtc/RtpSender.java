// Stand-in for WebRTC's org.webrtc.RtpSender: sends one local track to the peer and keeps its
// parameters (one encoding).
package org.webrtc;

public class RtpSender {
  private final MediaStreamTrack track;
  private RtpParameters parameters = new RtpParameters();

  RtpSender(MediaStreamTrack track) {
    this.track = track;
    parameters.encodings.add(new RtpParameters.Encoding());
  }

  public MediaStreamTrack track() {
    return track;
  }

  /** Returns a copy; changes take effect through setParameters. */
  public RtpParameters getParameters() {
    RtpParameters copy = new RtpParameters();
    for (RtpParameters.Encoding encoding : parameters.encodings) {
      RtpParameters.Encoding e = new RtpParameters.Encoding();
      e.maxBitrateBps = encoding.maxBitrateBps;
      copy.encodings.add(e);
    }
    return copy;
  }

  public boolean setParameters(RtpParameters parameters) {
    if (parameters == null) return false;
    this.parameters = parameters;
    return true;
  }
}
