// Stand-in for the LINE SDK's com.linecorp.linesdk.LineApiResponseCode (not served by any Maven registry).
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR
}
