// Stand-in for WebRTC's org.webrtc.PeerConnection (no WebRTC native library here). It does the
// signalling part for real: it keeps the local and remote descriptions and the signalling state,
// answers createOffer/createAnswer through the SdpObserver with a plain SDP built from the added
// streams (or from the remote offer), with an "a=msid:<stream> <track>" line per local track, and
// has one RtpSender per local track. A remote description's msid lines ("a=msid:" or
// "a=ssrc:<n> msid:") become remote streams, reported through onAddStream/onAddTrack and, when they
// disappear, onRemoveStream. There is no network and no media, so no ICE candidate is gathered;
// ICE reports CHECKING then CONNECTED once both descriptions are set (nothing to check), remote
// tracks carry no frames and stats hold no reports.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    public IceServer(String uri) {
      this(uri, "", "");
    }

    public IceServer(String uri, String username, String password) {
      this.urls = Collections.singletonList(uri);
      this.username = username;
      this.password = password;
    }

    @Override
    public String toString() {
      return urls + " [" + username + ":" + password + "]";
    }
  }

  private static final String CRLF = "\r\n";
  private static long nextSessionId = 1;

  private final List<IceServer> iceServers;
  private final Observer observer;
  private final long sessionId;
  private int sessionVersion = 1;
  private final List<MediaStream> localStreams = new ArrayList<>();
  private final Map<MediaStreamTrack, RtpSender> senders = new LinkedHashMap<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;

  PeerConnection(List<IceServer> iceServers, Observer observer) {
    this.iceServers = new ArrayList<>(iceServers);
    this.observer = observer;
    synchronized (PeerConnection.class) {
      this.sessionId = nextSessionId++;
    }
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  /**
   * Here and in the other create and set calls, the SdpObserver and Observer run on the caller's
   * thread before the call returns, and the constraints are ignored; WebRTC calls back later from
   * its own signalling thread.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String sdp;
    synchronized (this) {
      if (signalingState == SignalingState.CLOSED) {
        sdp = null;
      } else {
        sdp = buildSdp(hasLocalTrack(MediaStreamTrack.AUDIO_TRACK_KIND),
            hasLocalTrack(MediaStreamTrack.VIDEO_TRACK_KIND));
      }
    }
    if (sdp == null) {
      sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
    } else {
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String sdp;
    synchronized (this) {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER || remoteDescription == null) {
        sdp = null;
      } else {
        // The answer carries the same media sections as the offer, in the same order.
        String offer = remoteDescription.description;
        sdp = buildSdp(offer.contains("m=audio "), offer.contains("m=video "));
      }
    }
    if (sdp == null) {
      sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
    } else {
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String error = null;
    SignalingState changed = null;
    synchronized (this) {
      if (sdp == null) {
        error = "SessionDescription is NULL.";
      } else if (signalingState == SignalingState.CLOSED) {
        error = "Called in wrong state: CLOSED";
      } else if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
        changed = SignalingState.HAVE_LOCAL_OFFER;
      } else if (sdp.type != SessionDescription.Type.OFFER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
        changed = sdp.type == SessionDescription.Type.ANSWER
            ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_PRANSWER;
      } else if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
        changed = SignalingState.HAVE_LOCAL_OFFER;
      } else {
        error = "Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState;
      }
      if (error == null) {
        localDescription = sdp;
        signalingState = changed;
      }
    }
    finishSet(sdpObserver, error, changed);
    connectIceOnceNegotiated();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String error = null;
    SignalingState changed = null;
    synchronized (this) {
      if (sdp == null) {
        error = "SessionDescription is NULL.";
      } else if (signalingState == SignalingState.CLOSED) {
        error = "Called in wrong state: CLOSED";
      } else if (sdp.type == SessionDescription.Type.OFFER
          && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
        changed = SignalingState.HAVE_REMOTE_OFFER;
      } else if (sdp.type != SessionDescription.Type.OFFER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
        changed = sdp.type == SessionDescription.Type.ANSWER
            ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_PRANSWER;
      } else {
        error = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState;
      }
      if (error == null) {
        remoteDescription = sdp;
        signalingState = changed;
      }
    }
    finishSet(sdpObserver, error, changed);
    if (error == null) {
      updateRemoteStreams(sdp.description);
    }
    connectIceOnceNegotiated();
  }

  /** Both descriptions set and the offer answered: ICE checks and connects (there is no network to wait for). */
  private void connectIceOnceNegotiated() {
    synchronized (this) {
      if (iceConnectionState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
          || signalingState != SignalingState.STABLE) {
        return;
      }
      iceConnectionState = IceConnectionState.CONNECTED;
    }
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
  }

  // Streams and tracks named by the remote description's msid lines.
  private void updateRemoteStreams(String description) {
    Map<String, Map<String, String>> described = new LinkedHashMap<>();
    String kind = null;
    for (String line : description.split("\r?\n")) {
      if (line.startsWith("m=")) {
        kind = line.startsWith("m=audio") ? MediaStreamTrack.AUDIO_TRACK_KIND
            : line.startsWith("m=video") ? MediaStreamTrack.VIDEO_TRACK_KIND : null;
        continue;
      }
      String msid = null;
      if (line.startsWith("a=msid:")) {
        msid = line.substring("a=msid:".length());
      } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
        msid = line.substring(line.indexOf(" msid:") + " msid:".length());
      }
      if (kind == null || msid == null) continue;
      String[] ids = msid.trim().split("\\s+");
      if (ids.length < 2 || ids[0].isEmpty() || "-".equals(ids[0])) continue;
      Map<String, String> tracks = described.get(ids[0]);
      if (tracks == null) {
        tracks = new LinkedHashMap<>();
        described.put(ids[0], tracks);
      }
      tracks.put(ids[1], kind);
    }
    List<MediaStream> added = new ArrayList<>();
    List<MediaStream> removed = new ArrayList<>();
    synchronized (this) {
      for (String id : new ArrayList<>(remoteStreams.keySet())) {
        if (!described.containsKey(id)) removed.add(remoteStreams.remove(id));
      }
      for (Map.Entry<String, Map<String, String>> entry : described.entrySet()) {
        if (remoteStreams.containsKey(entry.getKey())) continue;
        MediaStream stream = new MediaStream(entry.getKey());
        for (Map.Entry<String, String> track : entry.getValue().entrySet()) {
          if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.getValue())) {
            stream.addTrack(new AudioTrack(track.getKey()));
          } else {
            stream.addTrack(new VideoTrack(track.getKey()));
          }
        }
        remoteStreams.put(entry.getKey(), stream);
        added.add(stream);
      }
    }
    for (MediaStream stream : removed) {
      observer.onRemoveStream(stream);
    }
    for (MediaStream stream : added) {
      observer.onAddStream(stream);
      int tracks = stream.audioTracks.size() + stream.videoTracks.size();
      for (int i = 0; i < tracks; i++) {
        // Each call gets a new, empty RtpReceiver that is tied to no track; WebRTC's receiver
        // gives the track it carries.
        observer.onAddTrack(new RtpReceiver(), new MediaStream[] {stream});
      }
    }
  }

  private void finishSet(SdpObserver sdpObserver, String error, SignalingState changed) {
    if (error != null) {
      sdpObserver.onSetFailure(error);
      return;
    }
    observer.onSignalingChange(changed);
    sdpObserver.onSetSuccess();
  }

  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (candidate == null || remoteDescription == null || signalingState == SignalingState.CLOSED) {
      return false;
    }
    return remoteCandidates.add(candidate);
  }

  /**
   * No onRenegotiationNeeded follows, although WebRTC sends one after a stream is added; nothing
   * here prompts a new offer.
   */
  public synchronized boolean addStream(MediaStream stream) {
    if (stream == null || localStreams.contains(stream) || signalingState == SignalingState.CLOSED) {
      return false;
    }
    localStreams.add(stream);
    return true;
  }

  public synchronized void removeStream(MediaStream stream) {
    localStreams.remove(stream);
  }

  /** One sender per track of the added streams, kept for as long as the track is in them. */
  public synchronized List<RtpSender> getSenders() {
    List<MediaStreamTrack> tracks = localTracks();
    senders.keySet().retainAll(tracks);
    for (MediaStreamTrack track : tracks) {
      if (!senders.containsKey(track)) senders.put(track, new RtpSender(track));
    }
    return new ArrayList<>(senders.values());
  }

  private List<MediaStreamTrack> localTracks() {
    List<MediaStreamTrack> tracks = new ArrayList<>();
    for (MediaStream stream : localStreams) {
      tracks.addAll(stream.audioTracks);
      tracks.addAll(stream.videoTracks);
    }
    return tracks;
  }

  /**
   * The observer is called before this returns and the track argument is ignored; WebRTC reports
   * asynchronously.
   */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    // No media flows, so there is nothing to report.
    statsObserver.onComplete(new StatsReport[0]);
    return true;
  }

  public synchronized void close() {
    signalingState = SignalingState.CLOSED;
    iceConnectionState = IceConnectionState.CLOSED;
    localStreams.clear();
    senders.clear();
    remoteStreams.clear();
  }

  /**
   * Unlike WebRTC, which also disposes the added local streams and their tracks, this only closes,
   * so those streams are dropped undisposed.
   */
  public void dispose() {
    close();
  }

  private void appendMsidLines(StringBuilder sdp, String kind) {
    for (MediaStream stream : localStreams) {
      List<? extends MediaStreamTrack> tracks = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)
          ? stream.audioTracks : stream.videoTracks;
      for (MediaStreamTrack track : tracks) {
        sdp.append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append(CRLF);
      }
    }
  }

  private boolean hasLocalTrack(String kind) {
    for (MediaStreamTrack track : localTracks()) {
      if (kind.equals(track.kind())) return true;
    }
    return false;
  }

  private String buildSdp(boolean audio, boolean video) {
    StringBuilder sdp = new StringBuilder()
        .append("v=0").append(CRLF)
        .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1").append(CRLF)
        .append("s=-").append(CRLF)
        .append("t=0 0").append(CRLF);
    if (audio) {
      sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8").append(CRLF)
          .append("c=IN IP4 0.0.0.0").append(CRLF)
          .append("a=mid:audio").append(CRLF)
          .append("a=sendrecv").append(CRLF)
          .append("a=rtpmap:111 opus/48000/2").append(CRLF)
          .append("a=rtpmap:0 PCMU/8000").append(CRLF)
          .append("a=rtpmap:8 PCMA/8000").append(CRLF);
      appendMsidLines(sdp, MediaStreamTrack.AUDIO_TRACK_KIND);
    }
    if (video) {
      sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96").append(CRLF)
          .append("c=IN IP4 0.0.0.0").append(CRLF)
          .append("a=mid:video").append(CRLF)
          .append("a=sendrecv").append(CRLF)
          .append("a=rtpmap:96 VP8/90000").append(CRLF);
      appendMsidLines(sdp, MediaStreamTrack.VIDEO_TRACK_KIND);
    }
    return sdp.toString();
  }
}
