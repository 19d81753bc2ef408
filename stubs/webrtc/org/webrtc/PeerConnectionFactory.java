// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls calls, doing plain in-process work.
package org.webrtc;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(android.content.Context context) { return new Builder(); }
    public static class Builder {
      public Builder setEnableInternalTracer(boolean enable) { return this; }
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }
  /**
   * These setters ignore their arguments.
   */
  public static class Builder {
    public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }
  private int tracks;

  /**
   * Does nothing here; the library loads its native code at this point.
   */
  public static void initialize(InitializationOptions options) {}
  public static Builder builder() { return new Builder(); }
  /**
   * The configuration is ignored, so ICE servers and SDP semantics have no effect.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) { return new PeerConnection(observer); }
  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean screencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { VideoTrack track = new VideoTrack(id); source.tracks.add(track); return track; }
  public void dispose() {}
}
