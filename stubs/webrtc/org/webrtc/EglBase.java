// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public class EglBase {
  public interface Context {}
  private final Context context = new Context() {};
  public static EglBase create() { return new EglBase(); }
  public Context getEglBaseContext() { return context; }
  public void release() {}
}
