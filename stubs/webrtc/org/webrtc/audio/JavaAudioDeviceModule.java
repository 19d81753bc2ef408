// Stand-in for the WebRTC media engine (org.webrtc), whose native code cannot load here: only the
// members that NativeCalls calls.
package org.webrtc.audio;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static Builder builder(android.content.Context context) { return new Builder(); }
  public static class Builder { public AudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); } }
  @Override public void release() {}
}
