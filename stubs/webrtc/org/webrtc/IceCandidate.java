// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;
  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) { this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp; }
}
