// Stand-in for Bravobit FFmpeg-Android's nl.bravobit.ffmpeg.ResponseHandler: start and finish of a command.
package nl.bravobit.ffmpeg;

public interface ResponseHandler {
  void onStart();

  void onFinish();
}
