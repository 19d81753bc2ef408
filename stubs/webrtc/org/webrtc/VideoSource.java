// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

/** Hands each captured frame to the sinks of the tracks made from it. */
public class VideoSource {
  final java.util.List<VideoTrack> tracks = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
    @Override public void onFrameCaptured(VideoFrame frame) {
      for (VideoTrack track : tracks) if (track.enabled()) for (VideoSink sink : track.sinks) sink.onFrame(frame);
    }
  };
  public CapturerObserver getCapturerObserver() { return observer; }
  public void dispose() { tracks.clear(); }
}
