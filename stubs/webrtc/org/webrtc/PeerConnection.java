// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls calls. Offers and answers are SDP text with an a=ice-ufrag line, local
// candidates follow setLocalDescription, and the connection reports CONNECTED once both
// descriptions and a remote candidate are set. No media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public static class IceServer {
    public final String url, username, password;
    IceServer(String url, String username, String password) { this.url = url; this.username = username; this.password = password; }
    public static Builder builder(String url) { return new Builder(url); }
    public static class Builder {
      private final String url; private String username = "", password = "";
      Builder(String url) { this.url = url; }
      public Builder setUsername(String value) { username = value; return this; }
      public Builder setPassword(String value) { password = value; return this; }
      public IceServer createIceServer() { return new IceServer(url, username, password); }
    }
  }

  public static class RTCConfiguration {
    public final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState state);
    default void onConnectionChange(PeerConnectionState state) {}
    void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel channel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** Callbacks run in order on one thread, as the engine's signalling thread does. */
  private static final ExecutorService SIGNAL = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "webrtc-stand-in"); thread.setDaemon(true); return thread;
  });
  private final Observer observer;
  private final List<MediaStreamTrack> tracks = new ArrayList<>();
  private SessionDescription local, remote;
  private int remoteCandidates;
  private PeerConnectionState state = PeerConnectionState.NEW;
  private boolean closed;

  PeerConnection(Observer observer) { this.observer = observer; }

  /**
   * The streamIds argument is ignored and true is returned, unlike the library, where addTrack
   * gives back an RtpSender.
   */
  public synchronized boolean addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); return true; }

  /**
   * The constraints argument is ignored, so offer and answer options have no effect in this stub.
   */
  private synchronized String sdp(String type, MediaConstraints constraints) {
    StringBuilder out = new StringBuilder("v=0\r\no=- ").append(Math.abs(UUID.randomUUID().getMostSignificantBits()))
        .append(" 2 IN IP4 stand-in.invalid\r\ns=-\r\nt=0 0\r\na=stand-in:").append(type).append("\r\n");
    for (MediaStreamTrack track : tracks) out.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 0\r\n");
    return out.append("a=ice-ufrag:").append(UUID.randomUUID().toString().substring(0, 8)).append("\r\n").toString();
  }

  public void createOffer(SdpObserver callback, MediaConstraints constraints) {
    SIGNAL.execute(() -> callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("offer", constraints))));
  }

  public void createAnswer(SdpObserver callback, MediaConstraints constraints) {
    SIGNAL.execute(() -> {
      if (getRemoteDescription() == null) callback.onCreateFailure("no remote offer");
      else callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("answer", constraints)));
    });
  }

  public void setLocalDescription(SdpObserver callback, SessionDescription description) {
    SIGNAL.execute(() -> {
      String ufrag;
      synchronized (this) {
        if (closed) { callback.onSetFailure("closed"); return; }
        local = description;
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("a=ice-ufrag:(\\S+)").matcher(description.description);
        ufrag = matcher.find() ? matcher.group(1) : "";
      }
      callback.onSetSuccess();
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      // A single host candidate built from the local ufrag is reported at once, instead of
      // candidates gathered from network interfaces and ICE servers.
      observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 " + ufrag + ".local 9 typ host generation 0 ufrag " + ufrag));
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      connectIfReady();
    });
  }

  public void setRemoteDescription(SdpObserver callback, SessionDescription description) {
    SIGNAL.execute(() -> {
      synchronized (this) {
        if (closed) { callback.onSetFailure("closed"); return; }
        remote = description;
      }
      callback.onSetSuccess();
      for (String line : description.description.split("\r\n")) {
        // Only the m= lines of the remote text are read: each video or audio line yields a new
        // remote track through onTrack.
        if (line.startsWith("m=video")) observer.onTrack(new RtpTransceiver(new RtpReceiver(new VideoTrack("remote-video"))));
        if (line.startsWith("m=audio")) observer.onTrack(new RtpTransceiver(new RtpReceiver(new AudioTrack("remote-audio"))));
      }
      connectIfReady();
    });
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    synchronized (this) {
      if (closed || remote == null || candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
      remoteCandidates++;
    }
    SIGNAL.execute(this::connectIfReady);
    return true;
  }

  private void connectIfReady() {
    synchronized (this) {
      // No connectivity checks run and CHECKING is never reported; the connection and ICE states
      // are fired together in one burst.
      if (closed || local == null || remote == null || remoteCandidates == 0 || state == PeerConnectionState.CONNECTED) return;
      state = PeerConnectionState.CONNECTED;
    }
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  public synchronized SessionDescription getLocalDescription() { return local; }
  public synchronized SessionDescription getRemoteDescription() { return remote; }
  public synchronized PeerConnectionState connectionState() { return state; }

  public void getStats(RTCStatsCollectorCallback callback) {
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    Map<String, Object> members = new LinkedHashMap<>();
    // The report holds one stat of type transport with these three members, unlike the library's
    // full set of stats.
    synchronized (this) { members.put("state", state.name()); members.put("remoteCandidates", remoteCandidates); members.put("tracks", tracks.size()); }
    stats.put("transport", new RTCStats("transport", "transport", members));
    long now = System.currentTimeMillis() * 1000;
    SIGNAL.execute(() -> callback.onStatsDelivered(new RTCStatsReport(now, stats)));
  }

  public synchronized void close() { closed = true; state = PeerConnectionState.CLOSED; }
  public void dispose() { close(); }
}
