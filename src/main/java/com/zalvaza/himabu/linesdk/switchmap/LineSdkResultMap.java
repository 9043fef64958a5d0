package com.zalvaza.himabu.linesdk.switchmap;

import com.linecorp.linesdk.LineApiResponseCode;

/**
 * Switch lookup table for LINE SDK result codes.
 */
public final class LineSdkResultMap {
    public static final int[] $SwitchMap$com$linecorp$linesdk$LineApiResponseCode = new int[LineApiResponseCode.values().length];

    static {
        // Only SUCCESS gets a case; every other LineApiResponseCode value reads 0.
        $SwitchMap$com$linecorp$linesdk$LineApiResponseCode[LineApiResponseCode.SUCCESS.ordinal()] = 1;
    }
}
