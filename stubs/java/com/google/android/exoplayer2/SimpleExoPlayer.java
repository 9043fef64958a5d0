// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.SimpleExoPlayer. Media decoding cannot
// run here, so nothing is rendered or heard; the player keeps its state as the real one does and
// tells its listeners: prepare goes to STATE_BUFFERING and then (on the player's looper) to
// STATE_READY, with the duration and video size read from the file's metadata where the platform
// can (local file/content URIs only, never the network); playWhenReady, seekTo/currentPosition,
// repeat mode, volume and scaling mode are kept; release returns to STATE_IDLE. Playback never
// advances, so no frame is rendered and STATE_ENDED is not reached.
package com.google.android.exoplayer2;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.video.VideoListener;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {
  private final Context context;
  private final Handler handler;
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
  /**
   * Kept but never called here; ExoPlayer reports playback and analytics events to these
   * listeners.
   */
  private final CopyOnWriteArraySet<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<VideoListener> videoListeners = new CopyOnWriteArraySet<>();

  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private int repeatMode = REPEAT_MODE_OFF;
  private int videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
  private float volume = 1f;
  private long positionMs;
  private long durationMs = C.TIME_UNSET;
  private Format videoFormat;
  private MediaSource mediaSource;
  private SurfaceView videoSurfaceView;
  private Runnable pendingReady;

  SimpleExoPlayer(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    Looper looper = Looper.myLooper();
    this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  public void addAnalyticsListener(AnalyticsListener listener) {
    analyticsListeners.add(listener);
  }

  public void removeAnalyticsListener(AnalyticsListener listener) {
    analyticsListeners.remove(listener);
  }

  public void addVideoListener(VideoListener listener) {
    videoListeners.add(listener);
  }

  public void removeVideoListener(VideoListener listener) {
    videoListeners.remove(listener);
  }

  public void prepare(MediaSource mediaSource) {
    cancelPendingReady();
    this.mediaSource = mediaSource;
    positionMs = 0;
    durationMs = C.TIME_UNSET;
    videoFormat = null;
    setPlaybackState(STATE_BUFFERING);
    final MediaSource prepared = mediaSource;
    pendingReady = new Runnable() {
      @Override
      public void run() {
        pendingReady = null;
        if (SimpleExoPlayer.this.mediaSource != prepared) return;
        readMetadata(prepared);
        if (videoFormat != null) {
          for (VideoListener listener : videoListeners) {
            // The pixel aspect ratio is always passed as 1 here, while ExoPlayer passes the
            // stream's own ratio.
            listener.onVideoSizeChanged(videoFormat.width, videoFormat.height, 0, 1f);
          }
        }
        setPlaybackState(STATE_READY);
      }
    };
    handler.post(pendingReady);
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady == playWhenReady) return;
    this.playWhenReady = playWhenReady;
    notifyStateChanged();
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void setRepeatMode(int repeatMode) {
    // No listener hears of the change here, whereas ExoPlayer calls onRepeatModeChanged on its
    // listeners.
    this.repeatMode = repeatMode;
  }

  @Override
  public int getRepeatMode() {
    return repeatMode;
  }

  /**
   * The seek takes effect at once with no callback, whereas ExoPlayer reports it through
   * onPositionDiscontinuity and onSeekProcessed.
   */
  @Override
  public void seekTo(long positionMs) {
    long position = Math.max(0, positionMs);
    if (durationMs != C.TIME_UNSET) position = Math.min(position, durationMs);
    this.positionMs = position;
  }

  @Override
  public long getCurrentPosition() {
    return positionMs;
  }

  @Override
  public long getDuration() {
    return durationMs;
  }

  public void setVideoScalingMode(int videoScalingMode) {
    this.videoScalingMode = videoScalingMode;
  }

  public int getVideoScalingMode() {
    return videoScalingMode;
  }

  public void setVideoSurfaceView(SurfaceView surfaceView) {
    this.videoSurfaceView = surfaceView;
  }

  public Format getVideoFormat() {
    return videoFormat;
  }

  public void setVolume(float volume) {
    this.volume = Math.max(0f, Math.min(1f, volume));
  }

  public float getVolume() {
    return volume;
  }

  @Override
  public void release() {
    cancelPendingReady();
    mediaSource = null;
    videoSurfaceView = null;
    playbackState = STATE_IDLE;
  }

  private void cancelPendingReady() {
    if (pendingReady != null) {
      handler.removeCallbacks(pendingReady);
      pendingReady = null;
    }
  }

  private void setPlaybackState(int state) {
    if (playbackState == state) return;
    playbackState = state;
    notifyStateChanged();
  }

  private void notifyStateChanged() {
    for (EventListener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, playbackState);
    }
  }

  // Duration and video size from the container's metadata, for local media only.
  private void readMetadata(MediaSource source) {
    if (!(source instanceof ProgressiveMediaSource)) return;
    Uri uri = ((ProgressiveMediaSource) source).getUri();
    String scheme = uri == null ? null : uri.getScheme();
    boolean local = scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)
        || ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme);
    if (!local) return;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (scheme == null) {
        retriever.setDataSource(uri.getPath());
      } else {
        retriever.setDataSource(context, uri);
      }
      Long duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      if (duration != null) durationMs = duration;
      Long width = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      Long height = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      Long rotation = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
      if (width != null && height != null && width > 0 && height > 0) {
        boolean swapped = rotation != null && (rotation == 90 || rotation == 270);
        videoFormat = swapped
            ? new Format(height.intValue(), width.intValue())
            : new Format(width.intValue(), height.intValue());
      }
    } catch (RuntimeException e) {
      // Unreadable media: duration and size stay unknown.
    } finally {
      try {
        retriever.release();
      } catch (Exception ignored) {
        // Nothing to free.
      }
    }
  }

  private static Long parseLong(String value) {
    if (value == null) return null;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
