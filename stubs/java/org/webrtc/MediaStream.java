// Stand-in for WebRTC's org.webrtc.MediaStream: a labelled set of audio and video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  private final String id;

  MediaStream(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public boolean addTrack(AudioTrack track) {
    if (track == null || audioTracks.contains(track)) return false;
    return audioTracks.add(track);
  }

  public boolean addTrack(VideoTrack track) {
    if (track == null || videoTracks.contains(track)) return false;
    return videoTracks.add(track);
  }

  public boolean removeTrack(AudioTrack track) {
    return audioTracks.remove(track);
  }

  public boolean removeTrack(VideoTrack track) {
    return videoTracks.remove(track);
  }

  /**
   * Only disposes and drops the tracks; there is no native stream to release, as WebRTC's
   * MediaStream does.
   */
  public void dispose() {
    for (AudioTrack track : audioTracks) track.dispose();
    for (VideoTrack track : videoTracks) track.dispose();
    audioTracks.clear();
    videoTracks.clear();
  }

  @Override
  public String toString() {
    return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}
