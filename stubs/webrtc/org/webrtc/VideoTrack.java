// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  VideoTrack(String id) { super(id, "video"); }
  public void addSink(VideoSink sink) { sinks.add(sink); }
  public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
