// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer);
  void startCapture(int width, int height, int framerate);
  void stopCapture() throws InterruptedException;
  void dispose();
  boolean isScreencast();
}
