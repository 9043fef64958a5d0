/*
 * Marks HimabuConfig.Country.JP as case 1 in a table indexed by Country ordinal; every other
 * country reads 0 and matches no case.
 */
package com.zalvaza.himabu.setting.activity;

import com.zalvaza.himabu.HimabuConfig;

/**
 * Switch lookup table for countries.
 */
public final class LanguageSettingMap {
    public static final int[] $SwitchMap$com$zalvaza$himabu$AppLocale$Country = new int[HimabuConfig.Country.values().length];

    static {
        $SwitchMap$com$zalvaza$himabu$AppLocale$Country[HimabuConfig.Country.JP.ordinal()] = 1;
    }
}
