// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

/** Counts the frames it is handed; nothing is drawn. */
public class SurfaceViewRenderer extends android.view.SurfaceView implements VideoSink {
  public volatile int frames;
  public SurfaceViewRenderer(android.content.Context context) { super(context); }
  public void init(EglBase.Context context, Object events) {}
  public void setMirror(boolean mirror) {}
  public void release() {}
  @Override public void onFrame(VideoFrame frame) { frames++; }
}
