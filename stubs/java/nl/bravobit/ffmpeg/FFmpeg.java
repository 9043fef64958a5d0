// Stand-in for Bravobit FFmpeg-Android's nl.bravobit.ffmpeg.FFmpeg (not served; it runs a bundled
// native ffmpeg binary). There is no binary here, as on a device without one: isSupported() is false
// and every command fails through its handler.
package nl.bravobit.ffmpeg;

import android.content.Context;

public class FFmpeg {
  private static FFmpeg instance;

  private FFmpeg() {
  }

  public static synchronized FFmpeg getInstance(Context context) {
    if (instance == null) {
      instance = new FFmpeg();
    }
    return instance;
  }

  public boolean isSupported() {
    return false;
  }

  public void execute(String[] cmd, FFcommandExecuteResponseHandler handler) {
    if (handler == null) return;
    handler.onStart();
    handler.onFailure("FFmpeg is not supported on this device");
    handler.onFinish();
  }
}
