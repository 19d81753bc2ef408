// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls and NativeCallPanel call, doing plain in-process work.
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final String id, type;
  private final Map<String, Object> members;
  RTCStats(String id, String type, Map<String, Object> members) { this.id = id; this.type = type; this.members = members; }
  public String getId() { return id; }
  public String getType() { return type; }
  public Map<String, Object> getMembers() { return members; }
}
