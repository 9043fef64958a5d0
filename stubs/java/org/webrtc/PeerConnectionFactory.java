// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (no WebRTC native library here): creates
// the stand-in connections, streams, sources and tracks. As with the real library, initialize must
// run before a factory is built.
package org.webrtc;

import android.content.Context;
import java.util.List;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    final Context applicationContext;
    final boolean enableVideoHwAcceleration;

    private InitializationOptions(Context applicationContext, boolean enableVideoHwAcceleration) {
      this.applicationContext = applicationContext;
      this.enableVideoHwAcceleration = enableVideoHwAcceleration;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;
      private boolean enableVideoHwAcceleration = true;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public Builder setEnableVideoHwAcceleration(boolean enableVideoHwAcceleration) {
        this.enableVideoHwAcceleration = enableVideoHwAcceleration;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext, enableVideoHwAcceleration);
      }
    }
  }

  public static class Builder {
    private Builder() {
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (initializationOptions == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  private static volatile InitializationOptions initializationOptions;

  private boolean disposed;

  private PeerConnectionFactory() {
  }

  public static void initialize(InitializationOptions options) {
    // Only keeps the options; WebRTC also loads and initializes its native library here.
    initializationOptions = options;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
    checkNotDisposed();
    return new PeerConnection(iceServers, observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    checkNotDisposed();
    return new MediaStream(label);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    checkNotDisposed();
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    checkNotDisposed();
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(VideoCapturer capturer) {
    checkNotDisposed();
    // The capturer is ignored and so are the sources given to createAudioTrack and
    // createVideoTrack; WebRTC's factory attaches the capturer to the new source and builds each
    // track from its source.
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    checkNotDisposed();
    return new VideoTrack(id);
  }

  public void dispose() {
    disposed = true;
  }

  private void checkNotDisposed() {
    if (disposed) {
      throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
  }
}
