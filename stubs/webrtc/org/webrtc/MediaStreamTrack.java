// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

public class MediaStreamTrack {
  private final String id, kind;
  private boolean enabled = true;
  MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
  public String id() { return id; }
  public String kind() { return kind; }
  public synchronized boolean enabled() { return enabled; }
  public synchronized boolean setEnabled(boolean value) { enabled = value; return true; }
  public void dispose() {}
}
