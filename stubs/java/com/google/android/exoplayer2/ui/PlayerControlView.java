// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.ui.PlayerControlView: the playback
// controller of a PlayerView, shown and hidden on touch, telling its VisibilityListener. It draws
// no buttons of its own.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlayerControlView extends FrameLayout {
  public interface VisibilityListener {
    void onVisibilityChange(int visibility);
  }

  private VisibilityListener visibilityListener;

  public PlayerControlView(Context context) {
    this(context, null);
  }

  public PlayerControlView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setVisibilityListener(VisibilityListener listener) {
    this.visibilityListener = listener;
  }

  public void show() {
    if (!isVisible()) {
      setVisibility(VISIBLE);
      if (visibilityListener != null) visibilityListener.onVisibilityChange(getVisibility());
    }
  }

  public void hide() {
    if (isVisible()) {
      setVisibility(GONE);
      if (visibilityListener != null) visibilityListener.onVisibilityChange(getVisibility());
    }
  }

  public boolean isVisible() {
    return getVisibility() == VISIBLE;
  }
}
