// Stand-in for WebRTC's org.webrtc.Camera1Enumerator: no camera device is reachable here, so it
// enumerates none.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
  private final boolean captureToTexture;

  public Camera1Enumerator(boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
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
