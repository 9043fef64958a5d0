/*
 * Maps ServerType ordinals to case numbers with just THAI set to 1; JP and every remaining
 * constant keep 0.
 */
package com.zalvaza.himabu.share;

import com.zalvaza.himabu.HimabuConfig;

public final class LocaleSwitchMapTwo {
    public static final int[] $SwitchMap$com$zalvaza$himabu$RegionConfig$Region = new int[HimabuConfig.ServerType.values().length];

    static{
        $SwitchMap$com$zalvaza$himabu$RegionConfig$Region[HimabuConfig.ServerType.THAI.ordinal()] = 1;
    }

}
