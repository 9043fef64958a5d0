// Part of the WebRTC stand-in (not a WebRTC class): the capturer the enumerators hand out. No camera
// can be opened here, so it captures nothing and every camera switch fails.
package org.webrtc;

class NoCameraCapturer implements CameraVideoCapturer {
  private final String deviceName;

  NoCameraCapturer(String deviceName) {
    this.deviceName = deviceName;
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
  }

  @Override
  public void stopCapture() {
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
  }

  @Override
  public void dispose() {
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    if (switchEventsHandler != null) {
      switchEventsHandler.onCameraSwitchError("No camera to switch to from " + deviceName);
    }
  }
}
