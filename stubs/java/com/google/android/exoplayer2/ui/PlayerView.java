// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.ui.PlayerView: a view holding a
// player and its controller. Nothing is decoded here, so it shows no video; the controller is shown
// or hidden by a touch, as in the real view, while useController is on and a player is set.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
  private final PlayerControlView controller;
  private Player player;
  private boolean useController = true;

  public PlayerView(Context context) {
    this(context, null);
  }

  public PlayerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    controller = new PlayerControlView(context);
    controller.setVisibility(GONE);
    addView(controller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  public Player getPlayer() {
    return player;
  }

  public void setPlayer(Player player) {
    this.player = player;
  }

  public boolean getUseController() {
    return useController;
  }

  public void setUseController(boolean useController) {
    this.useController = useController;
    if (!useController) {
      controller.hide();
    }
  }

  public boolean isControllerVisible() {
    return controller.isVisible();
  }

  public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
    controller.setVisibilityListener(listener);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
      return false;
    }
    return performClick();
  }

  @Override
  public boolean performClick() {
    super.performClick();
    if (!useController || player == null) return false;
    if (controller.isVisible()) {
      controller.hide();
    } else {
      controller.show();
    }
    return true;
  }
}
