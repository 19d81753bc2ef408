// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls calls.
package org.webrtc.audio;

public interface AudioDeviceModule { void release(); }
