// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public class RtpTransceiver {
  private final RtpReceiver receiver;
  RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }
  public RtpReceiver getReceiver() { return receiver; }
}
