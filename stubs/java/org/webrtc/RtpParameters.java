// Stand-in for WebRTC's org.webrtc.RtpParameters: the send encodings of an RtpSender, with the
// bitrate cap the project sets.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public static class Encoding {
    public Integer maxBitrateBps;

    Encoding() {
    }
  }

  public final List<Encoding> encodings = new ArrayList<>();

  RtpParameters() {
  }
}
