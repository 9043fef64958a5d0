// Stand-in for WebRTC's org.webrtc.EglBase: an EGL context holder. No EGL/GL work is done here; the
// context is only handed to renderers.
package org.webrtc;

public class EglBase {
  public interface Context {
  }

  private Context eglBaseContext = new Context() {};

  private EglBase() {
  }

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return eglBaseContext;
  }

  public void release() {
    eglBaseContext = null;
  }
}
