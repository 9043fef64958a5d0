// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.Player: playback states, repeat
// modes, the listener and the controls the project uses.
package com.google.android.exoplayer2;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  int REPEAT_MODE_OFF = 0;
  int REPEAT_MODE_ONE = 1;
  int REPEAT_MODE_ALL = 2;

  interface EventListener {
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }
  }

  void addListener(EventListener listener);

  void removeListener(EventListener listener);

  int getPlaybackState();

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void setRepeatMode(int repeatMode);

  int getRepeatMode();

  void seekTo(long positionMs);

  long getCurrentPosition();

  long getDuration();

  void release();
}
