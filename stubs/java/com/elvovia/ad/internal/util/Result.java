// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.util.Result, used by the SDK's movie
// classes in src: either a value or an AdError.
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdError;

public final class Result<T> {
    public final T value;
    public final AdError error;

    private Result(T value, AdError error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> failure(AdError error) {
        return new Result<>(null, error);
    }
}
