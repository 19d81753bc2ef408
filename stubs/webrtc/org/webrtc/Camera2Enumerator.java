// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

/** One front camera whose capturer sends a blank frame each time capture starts. */
public class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(android.content.Context context) {}
  public static boolean isSupported(android.content.Context context) { return true; }
  @Override public String[] getDeviceNames() { return new String[] {"front"}; }
  @Override public boolean isFrontFacing(String name) { return "front".equals(name); }
  @Override public boolean isBackFacing(String name) { return false; }
  @Override public VideoCapturer createCapturer(String name, Object events) {
    return new VideoCapturer() {
      CapturerObserver observer;
      @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver value) { observer = value; }
      @Override public void startCapture(int width, int height, int framerate) { observer.onCapturerStarted(true); observer.onFrameCaptured(new VideoFrame(width, height, System.nanoTime())); }
      @Override public void stopCapture() { observer.onCapturerStopped(); }
      @Override public void dispose() {}
      @Override public boolean isScreencast() { return false; }
    };
  }
}
