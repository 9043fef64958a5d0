// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.exception.AdException, used by the SDK's
// movie classes in src.
package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

public class AdException extends Exception {
    public final ErrorCode errorCode;

    public AdException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
        this.errorCode = errorCode;
    }
}
