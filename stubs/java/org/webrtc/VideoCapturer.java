// Stand-in for WebRTC's org.webrtc.VideoCapturer: the capture calls the project makes. There is no
// camera here, so capturers deliver no frames.
package org.webrtc;

public interface VideoCapturer {
  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void changeCaptureFormat(int width, int height, int framerate);

  void dispose();
}
