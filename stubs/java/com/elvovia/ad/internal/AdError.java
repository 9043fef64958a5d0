// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.AdError, used by the SDK's movie classes
// in src.
package com.elvovia.ad.internal;

public final class AdError {
    public final ErrorCode errorCode;
    public final String message;
    public final Throwable cause;

    public AdError(ErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public AdError(ErrorCode errorCode, String message, Throwable cause) {
        this.errorCode = errorCode;
        this.message = message;
        this.cause = cause;
    }
}
