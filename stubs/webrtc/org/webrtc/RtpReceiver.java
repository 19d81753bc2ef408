// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;
  RtpReceiver(MediaStreamTrack track) { this.track = track; }
  public MediaStreamTrack track() { return track; }
}
