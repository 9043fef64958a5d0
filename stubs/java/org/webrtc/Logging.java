// Stand-in for WebRTC's org.webrtc.Logging: only the debug-output switch the project calls. There is
// no native library to log, so the chosen severity is just kept.
package org.webrtc;

public class Logging {
  public enum Severity {
    LS_VERBOSE,
    LS_INFO,
    LS_WARNING,
    LS_ERROR,
    LS_NONE
  }

  private static volatile Severity debugOutputSeverity = Severity.LS_NONE;

  public static void enableLogToDebugOutput(Severity severity) {
    debugOutputSeverity = severity;
  }
}
