// Stand-in for WebRTC's org.webrtc.AudioTrack: an audio track fed by an AudioSource (nothing is recorded here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }
}
