// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
