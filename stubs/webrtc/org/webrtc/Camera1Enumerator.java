// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public class Camera1Enumerator extends Camera2Enumerator {
  public Camera1Enumerator(boolean captureToTexture) { super(null); }
}
