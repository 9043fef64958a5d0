package com.zalvaza.himabu.call.activity;

import com.zalvaza.himabu.RegionConfig;

/**
 * THAI is 1 and JP is 2; any other region reads 0.
 */
public final class CallLocaleSwitchMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$RegionConfig$Region = new int[RegionConfig.Region.values().length];

    static{
        $SwitchMap$com$zalvaza$himabu$RegionConfig$Region[RegionConfig.Region.THAI.ordinal()] = 1;
        $SwitchMap$com$zalvaza$himabu$RegionConfig$Region[RegionConfig.Region.JP.ordinal()] = 2;
    }

}
