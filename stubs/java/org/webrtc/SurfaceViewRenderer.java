// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer: a SurfaceView that video tracks render into.
// No frames arrive here (no camera, no decoder), so it only keeps its settings.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private EglBase.Context sharedContext;
  private boolean mirror;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    this.sharedContext = sharedContext;
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  public void release() {
    sharedContext = null;
  }
}
