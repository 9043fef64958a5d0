// Stand-in for WebRTC's org.webrtc.RendererCommon: only the RendererEvents type, passed (as null)
// to SurfaceViewRenderer.init.
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {
  }
}
