// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public class VideoFrame {
  private final int width, height;
  private final long timestampNs;
  public VideoFrame(int width, int height, long timestampNs) { this.width = width; this.height = height; this.timestampNs = timestampNs; }
  public int getRotatedWidth() { return width; }
  public int getRotatedHeight() { return height; }
  public long getTimestampNs() { return timestampNs; }
}
