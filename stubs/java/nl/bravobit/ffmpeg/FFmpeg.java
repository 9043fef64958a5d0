// Stand-in for Bravobit FFmpeg-Android's nl.bravobit.ffmpeg.FFmpeg (not served; it runs a bundled
// native ffmpeg binary). There is no binary here: a command hands back its first input (-i) unchanged
// as its output (the last argument), so what the app trims, compresses or marks stays playable; a
// command whose input cannot be read fails through its handler.
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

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
    return true;
  }

  public void execute(String[] cmd, FFcommandExecuteResponseHandler handler) {
    if (handler == null) return;
    handler.onStart();
    int input = java.util.Arrays.asList(cmd).indexOf("-i") + 1;
    try {
      if (input == 0 || input >= cmd.length - 1) throw new IOException("no input");
      Files.copy(Paths.get(cmd[input]), Paths.get(cmd[cmd.length - 1]), StandardCopyOption.REPLACE_EXISTING);
      handler.onSuccess("");
    } catch (IOException | RuntimeException e) {
      handler.onFailure(String.valueOf(e.getMessage()));
    }
    handler.onFinish();
  }
}
