// Stand-in for Bravobit FFmpeg-Android's nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler: the
// outcome and progress of an ffmpeg command.
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler extends ResponseHandler {
  void onSuccess(String message);

  void onProgress(String message);

  void onFailure(String message);
}
