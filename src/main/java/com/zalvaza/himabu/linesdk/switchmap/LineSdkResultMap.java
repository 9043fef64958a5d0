package com.zalvaza.himabu.linesdk.switchmap;

import com.linecorp.linesdk.d_2;

/**
 * Switch lookup table for LINE SDK result codes.
 */
public final class LineSdkResultMap {
    public static final int[] $SwitchMap$com$linecorp$linesdk$d_2 = new int[d_2.values().length];

    static {
        // Only SUCCESS gets a case; every other d_2 value reads 0.
        $SwitchMap$com$linecorp$linesdk$d_2[d_2.SUCCESS.ordinal()] = 1;
    }
}
