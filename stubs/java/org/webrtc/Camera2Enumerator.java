// Stand-in for WebRTC's org.webrtc.Camera2Enumerator: no camera device is reachable here, so
// Camera2 is reported unsupported and no camera is enumerated.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
  private final Context context;

  public Camera2Enumerator(Context context) {
    this.context = context;
  }

  public static boolean isSupported(Context context) {
    return false;
  }

  @Override
  public String[] getDeviceNames() {
    return new String[0];
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return false;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new NoCameraCapturer(deviceName);
  }
}
