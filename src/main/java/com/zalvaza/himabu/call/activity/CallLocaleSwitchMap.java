/*
 * Maps ServerType constants to case numbers by ordinal: THAI gives 1, JP gives 2, and any other
 * constant reads the default 0.
 */
package com.zalvaza.himabu.call.activity;

import com.zalvaza.himabu.HimabuConfig;

public final class CallLocaleSwitchMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$RegionConfig$Region = new int[HimabuConfig.ServerType.values().length];

    static{
        $SwitchMap$com$zalvaza$himabu$RegionConfig$Region[HimabuConfig.ServerType.THAI.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$RegionConfig$Region[HimabuConfig.ServerType.JP.ordinal()] = 2;
    }

}
